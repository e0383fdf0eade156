// Stand-in for Bukkit's org.bukkit.command.Command: a command and its usage line.
package org.bukkit.command;

public abstract class Command {
    private String usageMessage = "";

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }
}
