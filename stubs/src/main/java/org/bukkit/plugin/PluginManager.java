// Stand-in for Bukkit's org.bukkit.plugin.PluginManager: only the members GlobalMarketplace calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** The plug-in with this name (ignoring case), or null. */
    Plugin getPlugin(String name);

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls onDisable, drops the plug-in's listeners and cancels its tasks. */
    void disablePlugin(Plugin plugin);
}
