// Stand-in for Bukkit's org.bukkit.plugin.Plugin: only the members GlobalMarketplace calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
