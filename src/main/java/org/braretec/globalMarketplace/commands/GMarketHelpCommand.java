/*
 * Prints the marketplace help text to a player, either as the result of its own command or through
 * the static sendHelp that other code can call directly. onCommand refuses non-player senders and
 * players without globalmarketplace.use, each with a message looked up through the plugin
 * singleton's msg, and only then calls sendHelp. sendHelp sends a fixed series of message keys in
 * browse, search, listing, buying and post sections, with a one-space line between sections. Lines
 * that show a command get the label the player typed as their "label" value.
 */
package org.braretec.globalMarketplace.commands;

import java.util.Collections;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;

public class GMarketHelpCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.only-players"));
            return true;
        }
        if (!sender.hasPermission("globalmarketplace.use")) {
            sender.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.no-permission"));
            return true;
        }
        // The cast depends on the instanceof check above having returned early for non-players.
        sendHelp((Player) sender, label);
        return true;
    }

    /**
     * No permission check happens here, so a caller that comes in directly skips the
     * globalmarketplace.use test in onCommand. Passing the label the player actually typed means
     * that if an alias was used, the usage lines echo that alias.
     */
    public static void sendHelp(Player p, String label) {
        GlobalMarketplacePlugin plugin = GlobalMarketplacePlugin.getInstance();
        p.sendMessage(plugin.msg("help.market.title"));
        p.sendMessage(plugin.msg("help.market.browse-title"));
        p.sendMessage(plugin.msg("help.market.browse-open", Collections.singletonMap("label", label)));
        p.sendMessage(plugin.msg("help.market.browse-paging"));
        p.sendMessage(plugin.msg("help.market.browse-search"));
        // A single space, not an empty string, is sent as the separator line. The same line is
        // repeated before each later section.
        p.sendMessage(" ");
        p.sendMessage(plugin.msg("help.market.search-title"));
        p.sendMessage(plugin.msg("help.market.search-free"));
        p.sendMessage(plugin.msg("help.market.search-seller"));
        p.sendMessage(plugin.msg("help.market.search-type"));
        p.sendMessage(plugin.msg("help.market.search-price"));
        p.sendMessage(plugin.msg("help.market.search-combine"));
        p.sendMessage(" ");
        p.sendMessage(plugin.msg("help.market.listing-title"));
        p.sendMessage(plugin.msg("help.market.listing-fixed", Collections.singletonMap("label", label)));
        p.sendMessage(plugin.msg("help.market.listing-auction", Collections.singletonMap("label", label)));
        p.sendMessage(plugin.msg("help.market.listing-direct", Collections.singletonMap("label", label)));
        p.sendMessage(" ");
        p.sendMessage(plugin.msg("help.market.buying-title"));
        p.sendMessage(plugin.msg("help.market.buying-fixed"));
        p.sendMessage(plugin.msg("help.market.buying-auction"));
        p.sendMessage(plugin.msg("help.market.buying-directbuy", Collections.singletonMap("label", label)));
        p.sendMessage(" ");
        p.sendMessage(plugin.msg("help.market.post-title"));
        p.sendMessage(plugin.msg("help.market.post-claim", Collections.singletonMap("label", label)));
        p.sendMessage(plugin.msg("help.market.post-payout", Collections.singletonMap("label", label)));
        p.sendMessage(plugin.msg("help.market.post-cancel", Collections.singletonMap("label", label)));
        p.sendMessage(" ");
        p.sendMessage(plugin.msg("help.market.tip"));
    }
}
