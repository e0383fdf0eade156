/*
 * Supplies tab-completion suggestions for the marketplace subcommands. The first argument is
 * completed from a fixed subcommand list, trimmed according to the sender's permissions. Later
 * arguments are chosen by a switch on the lower-cased first argument and the argument's position,
 * offering sample prices, durations, slot counts, online player UUIDs or a literal hint. Each list
 * of real options is passed through prefixFilter, which compares it case-insensitively with what
 * has been typed so far.
 */
package org.braretec.globalMarketplace.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class GMarketTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> base = new ArrayList<>(Arrays.asList(
                    "help", "sell", "auction", "bid", "directsell", "directbuy", "payout", "claim", "cancel", "admin"
            ));
            // "admin" stays if any one of the three admin permissions is held, and "cancel" needs
            // its own permission. Every other entry is offered with no permission check at all.
            if (!sender.hasPermission("globalmarketplace.admin.remove") &&
                    !sender.hasPermission("globalmarketplace.admin.reload") &&
                    !sender.hasPermission("globalmarketplace.admin.rollback")) base.remove("admin");
            if (!sender.hasPermission("globalmarketplace.cancel")) base.remove("cancel");
            return prefixFilter(base, args[0]);
        }

        // The first argument is lower-cased with Locale.ROOT, so "SELL" selects the sell case. An
        // unknown subcommand falls out of the switch and gets an empty list.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "help":
                return Collections.emptyList();
            case "sell":
                // The numbers are only sample suggestions. They do not limit what the player can
                // type.
                if (args.length == 2) return prefixFilter(Arrays.asList("100", "99.99", "250"), args[1]);
                return Collections.emptyList();
            case "auction":
                if (args.length == 2) return prefixFilter(Arrays.asList("100", "1000"), args[1]);
                if (args.length == 3) return prefixFilter(Arrays.asList("60", "120", "180", "1440"), args[2]);
                return Collections.emptyList();
            case "bid":
                // Hint strings like this one are returned without prefix filtering, so they keep
                // showing after the player starts typing.
                if (args.length == 2) return Collections.singletonList("<listingUuid>");
                if (args.length == 3) return prefixFilter(Arrays.asList("100", "250", "500"), args[2]);
                return Collections.emptyList();
            case "directsell":
                if (args.length == 2) return prefixFilter(Arrays.asList("100", "250"), args[1]);
                if (args.length == 3) {
                    // This slot completes to online players' UUID strings, not names. For example,
                    // typing "3f" narrows the list to UUIDs that begin with 3f.
                    List<String> uuids = Bukkit.getOnlinePlayers().stream()
                            .map(OfflinePlayer::getUniqueId).map(UUID::toString).collect(Collectors.toList());
                    return prefixFilter(uuids, args[2]);
                }
                return Collections.emptyList();
            case "directbuy":
                if (args.length == 2) return Collections.singletonList("<listingUuid>");
                return Collections.emptyList();
            case "payout":
                if (args.length == 2) return prefixFilter(Arrays.asList("all"), args[1]);
                return Collections.emptyList();
            case "claim":
                if (args.length == 2) return prefixFilter(Arrays.asList("36", "27", "18", "9"), args[1]);
                return Collections.emptyList();
            case "cancel":
                if (args.length == 2) return Collections.singletonList("<listingUuid>");
                return Collections.emptyList();
            case "admin":
                if (args.length == 2) return prefixFilter(Arrays.asList("remove", "reload", "rollback"), args[1]);
                // Only remove and rollback offer a third-argument hint. reload, or any other
                // second word, gets nothing.
                if (args.length == 3 && (args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("rollback"))) {
                    return Collections.singletonList("<listingUuid>");
                }
                return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * A null or empty prefix returns the same options list that was passed in, which is fixed-size
     * when it came from Arrays.asList. Otherwise a new filtered list is built. Both sides are
     * lower-cased with Locale.ROOT, so the prefix "AU" matches "auction".
     */
    private List<String> prefixFilter(List<String> options, String prefix) {
        if (prefix == null || prefix.isEmpty()) return options;
        String p = prefix.toLowerCase(Locale.ROOT);
        return options.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(p)).collect(Collectors.toList());
    }
}
