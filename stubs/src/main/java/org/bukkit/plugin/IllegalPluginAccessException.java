// Stand-in for Bukkit's org.bukkit.plugin.IllegalPluginAccessException: a disabled plug-in tried
// to register a listener or a task.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
