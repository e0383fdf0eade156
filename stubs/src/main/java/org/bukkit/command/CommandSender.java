// Stand-in for Bukkit's org.bukkit.command.CommandSender: only the members GlobalMarketplace calls.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    /** Multi-line messages are split at newlines, as in Bukkit. */
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
