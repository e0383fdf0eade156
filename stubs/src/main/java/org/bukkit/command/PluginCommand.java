// Stand-in for Bukkit's org.bukkit.command.PluginCommand: a plugin.yml command with its executor
// and tab completer.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin owner) {
        this.owningPlugin = owner;
    }

    /** Runs the executor and, if it returns false, shows the usage. */
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Bukkit then checks the sender's permission and stops if it is missing; this stub skips
        // that check.
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("/" + commandLabel + ": " + owningPlugin.getName() + " is disabled");
        }
        boolean success;
        try {
            // A null executor fails here, while Bukkit uses the owning plugin as executor.
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("/" + commandLabel + " failed in " + owningPlugin.getName(), ex);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    /** The completer, else the executor if it completes, else online player names. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        try {
            if (completer != null) {
                completions = completer.onTabComplete(sender, this, alias, args);
            } else if (executor instanceof TabCompleter) {
                completions = ((TabCompleter) executor).onTabComplete(sender, this, alias, args);
            }
        } catch (Throwable ex) {
            throw new CommandException("/" + alias + " tab completion failed in " + owningPlugin.getName(), ex);
        }
        if (completions != null) return completions;
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        // Bukkit leaves out players the sending player cannot see; this stub lists all.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
