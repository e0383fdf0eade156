// Stand-in for Bukkit's org.bukkit.command.Command: a named command with aliases, permission and usage.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String permission;
    private String permissionMessage;
    private String usageMessage = "";

    protected Command(String name) {
        this.name = name;
    }

    /** Runs the command; returns false if it was not handled. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Completions for the last argument. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    /** Checks the command's permission; on failure tells the sender, as Bukkit does. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        String msg = permissionMessage != null ? permissionMessage
                : "I'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.";
        if (!msg.isEmpty()) {
            for (String line : msg.replace("<permission>", permission).split("\n")) target.sendMessage(line);
        }
        return false;
    }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) return true;
        }
        return false;
    }
}
