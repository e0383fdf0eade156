/*
 * Routes the player-only market command: after the permission and service checks, the first
 * argument picks a trade, claim, payout or admin action. Each action parses its arguments with
 * parsePrice, parseCount and parseUuid and stops at the first bad one, since the parser has
 * already messaged the player. It then calls MarketplaceService and reports the result through
 * plugin messages. Selling and auctioning share listHeldItem, which tags the held stack with the
 * new listing id and clears the hand only if that tag is still present afterwards. Purchases and
 * cancellations try to hand out pending items at once through claimDeliveries.
 */
package org.braretec.globalMarketplace.commands;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.integrations.BedrockMenuAdapter;
import org.braretec.globalMarketplace.service.ItemValueService;
import org.braretec.globalMarketplace.service.MarketplaceService;
import org.braretec.globalMarketplace.ui.DiscordDiagnosticsMenu;
import org.braretec.globalMarketplace.ui.GuiConfig;
import org.braretec.globalMarketplace.util.ItemSerializer;

/**
 * Handles the market command; completion is handed to GMarketTabCompleter. Every path returns
 * true, so Bukkit never prints the usage line. Wrong input (a missing or unparsable number or
 * UUID, an empty hand, an unknown sub-command) is answered with a plugin message.
 */
public class GMarketCommand implements CommandExecutor, TabCompleter {
    /**
     * onTabComplete forwards every completion request to this one instance.
     */
    private final GMarketTabCompleter tabCompleter = new GMarketTabCompleter();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        GlobalMarketplacePlugin plugin = GlobalMarketplacePlugin.getInstance();
        // Every action reads the sender's inventory or UUID, so senders other than players, such
        // as the console, are refused here.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.msg("errors.only-players"));
            return true;
        }
        Player player = (Player) sender;
        // Lower-cased with the root locale so matching does not depend on the server's language;
        // "SELL" matches case "sell" below.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Admin sub-commands check their own permissions; everything else needs the use permission.
        if (!sub.equals("admin") && !player.hasPermission("globalmarketplace.use")) {
            player.sendMessage(plugin.msg("errors.no-permission"));
            return true;
        }
        // Help is answered before the service check, so it still works while the marketplace
        // service is missing.
        if (sub.equals("help")) {
            GMarketHelpCommand.sendHelp(player, label);
            return true;
        }
        MarketplaceService svc = plugin.getMarketplaceService();
        // The service can be null, and every branch below uses it, so nothing past this point runs
        // without it.
        if (svc == null) {
            player.sendMessage(plugin.msg("errors.market-unavailable"));
            return true;
        }
        // With no arguments sub is "" and no sub-command applies, so the player gets the main menu
        // instead.
        if (args.length == 0) {
            // The chest menu for Java players, a form for Bedrock players.
            BedrockMenuAdapter.openMainMenu(player);
            return true;
        }

        // The alias the player typed goes into usage and error messages, so they quote the same
        // command back.
        Map<String, String> lbl = Collections.singletonMap("label", label);
        switch (sub) {
            case "sell": {
                if (args.length < 2) { player.sendMessage(plugin.msg("sell.usage", lbl)); return true; }
                // A fixed-price listing is listHeldItem with minutes 0; any positive minutes would
                // make it an auction.
                BigDecimal price = parsePrice(player, args[1]);
                if (price == null) return true;
                listHeldItem(player, svc, price, 0);
                return true;
            }
            case "auction": {
                if (args.length < 3) { player.sendMessage(plugin.msg("auction.usage", lbl)); return true; }
                BigDecimal start = parsePrice(player, args[1]);
                if (start == null) return true;
                // parseCount returns 0 for bad input and has already sent the message, so the <= 0
                // check both catches that and stops quietly.
                int minutes = parseCount(player, args[2]);
                if (minutes <= 0) return true;
                listHeldItem(player, svc, start, minutes);
                return true;
            }
            case "bid": {
                if (args.length < 3) { player.sendMessage(plugin.msg("bid.usage", lbl)); return true; }
                UUID listingUuid = parseUuid(player, args[1]);
                if (listingUuid == null) return true;
                BigDecimal amount = parsePrice(player, args[2]);
                if (amount == null) return true;
                // The existence check gives a distinct not-found message; any other refusal by
                // placeBid ends in the generic bid.rejected.
                if (svc.getListing(listingUuid).isEmpty()) { player.sendMessage(plugin.msg("errors.listing-not-found")); return true; }
                if (svc.placeBid(listingUuid, player.getUniqueId(), amount)) {
                    player.sendMessage(plugin.msg("bid.placed-for", Collections.singletonMap("amount", money(amount))));
                } else {
                    player.sendMessage(plugin.msg("bid.rejected"));
                }
                return true;
            }
            case "directsell": {
                if (args.length < 3) { player.sendMessage(plugin.msg("directsell.usage", lbl)); return true; }
                BigDecimal price = parsePrice(player, args[1]);
                if (price == null) return true;
                UUID buyer = parseUuid(player, args[2]);
                if (buyer == null) return true;
                ItemStack inHand = player.getInventory().getItemInMainHand();
                // A null or AIR main hand means nothing is held; the listing is never created in
                // that case.
                if (inHand == null || inHand.getType() == Material.AIR) { player.sendMessage(plugin.msg("sell.hold-item")); return true; }
                // createDirectListing picks its own listing id, so the item carries no
                // gmarket_item_id token; the command runs on the main thread, so the hand cannot
                // change between serializing and clearing it.
                Optional<UUID> created = svc.createDirectListing(player.getUniqueId(), buyer, ItemSerializer.toBase64(inHand), price);
                if (created.isEmpty()) { player.sendMessage(plugin.msg("directsell.failed")); return true; }
                // The hand is cleared only after createDirectListing returned an id, so a failed
                // listing leaves the item with the player.
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
                OfflinePlayer op = Bukkit.getOfflinePlayer(buyer);
                Map<String, String> ph = new HashMap<>();
                ph.put("price", money(price));
                // getName can be null for a UUID the server has never seen; the raw UUID is shown
                // instead.
                ph.put("buyer", op.getName() != null ? op.getName() : buyer.toString());
                ph.put("id", created.get().toString());
                player.sendMessage(plugin.msg("directsell.created", ph));
                return true;
            }
            case "directbuy": {
                if (args.length < 2) { player.sendMessage(plugin.msg("directbuy.usage", lbl)); return true; }
                UUID listingUuid = parseUuid(player, args[1]);
                if (listingUuid == null) return true;
                if (svc.getListing(listingUuid).isEmpty()) { player.sendMessage(plugin.msg("errors.listing-not-found")); return true; }
                if (svc.purchaseDirect(player.getUniqueId(), listingUuid)) {
                    // The bought item is delivered right away if claimDeliveries hands out
                    // anything (at most 36 entries); a result of 0 means it waits for a later
                    // claim.
                    int delivered = svc.claimDeliveries(player, 36);
                    if (delivered > 0) player.sendMessage(plugin.msg("purchase.success-delivered"));
                    else player.sendMessage(plugin.msg("purchase.success-claim"));
                } else {
                    player.sendMessage(plugin.msg("purchase.failed"));
                }
                return true;
            }
            case "payout": {
                // A missing pending balance counts as zero, and a zero or negative balance stops
                // here before any argument is parsed.
                BigDecimal pending = svc.getPendingBalance(player.getUniqueId()).orElse(BigDecimal.ZERO);
                if (pending.compareTo(BigDecimal.ZERO) <= 0) { player.sendMessage(plugin.msg("payout.nothing")); return true; }
                BigDecimal amount = pending;
                // No argument or "all" pays the whole balance; otherwise the parsed amount is
                // used. With pending 50 and "payout 80", amount is 80 and paid is 50, so the
                // message says 50.
                if (args.length >= 2 && !args[1].equalsIgnoreCase("all")) {
                    amount = parsePrice(player, args[1]);
                    if (amount == null) return true;
                }
                // payout deducts at most the pending balance, so a larger request pays out the
                // whole balance.
                BigDecimal paid = amount.min(pending);
                if (svc.payout(player.getUniqueId(), amount)) {
                    player.sendMessage(plugin.msg("payout.success", Collections.singletonMap("amount", money(paid))));
                } else {
                    player.sendMessage(plugin.msg("payout.failed"));
                }
                return true;
            }
            case "claim": {
                // Without an argument up to 36 deliveries are handed out, the same count used
                // after purchases and cancellations.
                int max = 36;
                if (args.length >= 2) {
                    max = parseCount(player, args[1]);
                    if (max <= 0) return true;
                }
                int delivered = svc.claimDeliveries(player, max);
                if (delivered > 0) player.sendMessage(plugin.msg("claim.delivered", Collections.singletonMap("count", String.valueOf(delivered))));
                else player.sendMessage(plugin.msg("claim.none"));
                return true;
            }
            case "cancel": {
                // The cancel permission is checked before the arguments, so a player without it
                // never sees the usage message.
                if (!player.hasPermission("globalmarketplace.cancel")) { player.sendMessage(plugin.msg("listing.cancel-no-permission")); return true; }
                if (args.length < 2) { player.sendMessage(plugin.msg("cancel.usage", lbl)); return true; }
                UUID listingUuid = parseUuid(player, args[1]);
                if (listingUuid == null) return true;
                // The player's own id goes with the listing id; any false result ends in the same
                // cancel-failed message.
                if (svc.cancelListing(player.getUniqueId(), listingUuid)) {
                    // On success the returned item is delivered at once when possible; if nothing
                    // is delivered, the player is told to claim it.
                    int delivered = svc.claimDeliveries(player, 36);
                    if (delivered > 0) player.sendMessage(plugin.msg("listing.cancel-returned"));
                    else player.sendMessage(plugin.msg("listing.cancel-claim"));
                } else {
                    player.sendMessage(plugin.msg("listing.cancel-failed"));
                }
                return true;
            }
            case "admin":
                // Admin reaches here without the globalmarketplace.use check above; handleAdmin
                // checks its own nodes per action.
                handleAdmin(player, svc, label, args);
                return true;
            default:
                player.sendMessage(plugin.msg("errors.unknown-subcommand", lbl));
                return true;
        }
    }

    /**
     * Handles "admin <action>": each action checks its own permission node before reading any
     * further argument, so a player without it gets no usage hint. Remove and rollback share one
     * branch and build their node from the action name. Reload re-reads config, messages, menus,
     * Discord hooks, server listings, auto-payout and the item value cache, in that order, so
     * every step after the first sees the new config.
     */
    private void handleAdmin(Player player, MarketplaceService svc, String label, String[] args) {
        GlobalMarketplacePlugin plugin = GlobalMarketplacePlugin.getInstance();
        Map<String, String> lbl = Collections.singletonMap("label", label);
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (action) {
            case "remove":
            case "rollback": {
                // The node comes from the lower-cased action, e.g.
                // "globalmarketplace.admin.rollback" for rollback.
                if (!player.hasPermission("globalmarketplace.admin." + action)) { player.sendMessage(plugin.msg("errors.no-permission")); return; }
                if (args.length < 3) { player.sendMessage(plugin.msg("admin.usage", lbl)); return; }
                UUID listingUuid = parseUuid(player, args[2]);
                if (listingUuid == null) return;
                if (action.equals("remove")) {
                    if (svc.adminRemoveListing(listingUuid)) player.sendMessage(plugin.msg("listing.admin-removed"));
                    else player.sendMessage(plugin.msg("listing.admin-remove-failed"));
                } else {
                    if (svc.adminRollbackListing(listingUuid)) player.sendMessage(plugin.msg("listing.rollback-ok"));
                    else player.sendMessage(plugin.msg("listing.rollback-failed"));
                }
                return;
            }
            case "reload": {
                if (!player.hasPermission("globalmarketplace.admin.reload")) { player.sendMessage(plugin.msg("errors.no-permission")); return; }
                // The config is reloaded first because the Discord rebuild, server listings and
                // payout flag below all read plugin.getConfig().
                plugin.reloadConfig();
                plugin.reloadMessages();
                GuiConfig.getInstance().reload();
                plugin.rebuildDiscordServiceFromConfig();
                svc.loadServerListings(plugin.getConfig());
                svc.setAutoPayout(plugin.getConfig().getBoolean("payout.auto", false));
                ItemValueService values = plugin.getItemValueService();
                // The item value service may be absent; its cache is cleared only when it exists.
                if (values != null) values.clearCache();
                player.sendMessage(plugin.msg("admin.reloaded"));
                return;
            }
            case "discord": {
                if (!player.hasPermission("globalmarketplace.admin")) { player.sendMessage(plugin.msg("errors.no-permission")); return; }
                // Exactly "admin discord" opens the diagnostics menu; "admin discord add <name>
                // <url>" needs at least five arguments.
                if (args.length == 2) { new DiscordDiagnosticsMenu().open(player); return; }
                if (args.length < 5 || !args[2].equalsIgnoreCase("add")) { player.sendMessage(plugin.msg("admin.discord-usage", lbl)); return; }
                List<Object> hooks = new ArrayList<>();
                // getList returns null when no webhooks are configured yet; the new one then
                // becomes the only entry.
                List<?> existing = plugin.getConfig().getList("discord.webhooks");
                if (existing != null) hooks.addAll(existing);
                // A LinkedHashMap keeps name before url when the entry is written to the config
                // file.
                Map<String, Object> hook = new LinkedHashMap<>();
                hook.put("name", args[3]);
                hook.put("url", args[4]);
                hooks.add(hook);
                plugin.getConfig().set("discord.webhooks", hooks);
                // The config is saved first and the service rebuilt from it, so the new webhook
                // gets events without a reload.
                plugin.saveConfig();
                plugin.rebuildDiscordServiceFromConfig();
                player.sendMessage(plugin.msg("admin.discord-added", Collections.singletonMap("name", args[3])));
                return;
            }
            case "servershop": {
                if (!player.hasPermission("globalmarketplace.admin.servershop")) { player.sendMessage(plugin.msg("errors.no-permission")); return; }
                String op = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "";
                // "add" needs a price and uses the held item; "setprice" needs a listing UUID and
                // a price; anything else, including too few arguments, gets the usage message.
                if (op.equals("add") && args.length >= 4) {
                    BigDecimal price = parsePrice(player, args[3]);
                    if (price == null) return;
                    ItemStack inHand = player.getInventory().getItemInMainHand();
                    if (inHand == null || inHand.getType() == Material.AIR) { player.sendMessage(plugin.msg("sell.hold-item")); return; }
                    // The held item is the template the shop sells any number of times; it stays
                    // in the admin's hand.
                    Optional<UUID> added = svc.addServerListing(ItemSerializer.toBase64(inHand), price);
                    Map<String, String> ph = new HashMap<>();
                    ph.put("price", money(price));
                    ph.put("id", added.get().toString());
                    player.sendMessage(plugin.msg("servershop.added", ph));
                } else if (op.equals("setprice") && args.length >= 5) {
                    UUID listingUuid = parseUuid(player, args[3]);
                    if (listingUuid == null) return;
                    BigDecimal price = parsePrice(player, args[4]);
                    if (price == null) return;
                    // A false result from updateServerListingPrice is reported as unavailable.
                    if (svc.updateServerListingPrice(listingUuid, price)) {
                        player.sendMessage(plugin.msg("servershop.price-updated", Collections.singletonMap("price", money(price))));
                    } else {
                        player.sendMessage(plugin.msg("servershop.unavailable"));
                    }
                } else {
                    player.sendMessage(plugin.msg("servershop.usage", lbl));
                }
                return;
            }
            default:
                player.sendMessage(plugin.msg("admin.usage", lbl));
        }
    }

    /**
     * Takes the held stack into a fixed listing (minutes 0) or an auction ending minutes from
     * now. Like the menu's price confirm, the listing id is written as gmarket_item_id onto both
     * the serialized clone and the held stack, and the hand is cleared only if the held stack
     * still carries that id after the listing was created.
     */
    private void listHeldItem(Player player, MarketplaceService svc, BigDecimal price, int minutes) {
        GlobalMarketplacePlugin plugin = GlobalMarketplacePlugin.getInstance();
        // Any positive minutes selects an auction; 0 selects a fixed listing, and this also picks
        // which message keys are used.
        boolean auction = minutes > 0;
        ItemStack inHand = player.getInventory().getItemInMainHand();
        if (inHand == null || inHand.getType() == Material.AIR) {
            player.sendMessage(plugin.msg(auction ? "auction.hold-item" : "sell.hold-item"));
            return;
        }
        // The key is namespaced by the plugin, so the tag cannot clash with other plugins' data on
        // the item.
        NamespacedKey tokenKey = new NamespacedKey(plugin, "gmarket_item_id");
        // The id is made here, not by the service, so it can be written into the item before the
        // listing is stored.
        UUID listingId = UUID.randomUUID();
        try {
            ItemStack toSerialize = inHand.clone();
            ItemMeta cloneMeta = toSerialize.getItemMeta();
            // An item without meta gets no token on either copy.
            if (cloneMeta != null) {
                cloneMeta.getPersistentDataContainer().set(tokenKey, PersistentDataType.STRING, listingId.toString());
                toSerialize.setItemMeta(cloneMeta);
            }
            ItemMeta liveMeta = inHand.getItemMeta();
            if (liveMeta != null) {
                liveMeta.getPersistentDataContainer().set(tokenKey, PersistentDataType.STRING, listingId.toString());
                // Writing the meta back to the live stack is what makes the token visible on the
                // item in the hand.
                inHand.setItemMeta(liveMeta);
            }
            String serialized = ItemSerializer.toBase64(toSerialize);
            // The auction end is an absolute time; with minutes 30 it is now plus 30 minutes.
            Optional<UUID> created = auction
                    ? svc.createAuctionListing(listingId, player.getUniqueId(), serialized, price, Instant.now().plus(Duration.ofMinutes(minutes)))
                    : svc.createFixedListing(listingId, player.getUniqueId(), serialized, price);
            if (created.isEmpty()) {
                player.sendMessage(plugin.msg(auction ? "auction.failed" : "sell.failed"));
                ItemMeta lm = inHand.getItemMeta();
                // On failure the token is taken off the live stack, so the item in hand has the
                // same data as before.
                if (lm != null) { lm.getPersistentDataContainer().remove(tokenKey); inHand.setItemMeta(lm); }
                return;
            }
            // The hand is read again instead of reusing inHand, so the check below looks at what
            // the player holds now.
            ItemStack current = player.getInventory().getItemInMainHand();
            ItemMeta cm = current == null ? null : current.getItemMeta();
            String val = cm == null ? null : cm.getPersistentDataContainer().get(tokenKey, PersistentDataType.STRING);
            // If the held stack no longer carries this listing's token, it is left in place and
            // the player is told the item changed.
            if (!listingId.toString().equals(val)) {
                player.sendMessage(plugin.msg("errors.item-changed"));
                return;
            }
            // The whole held stack is removed, whatever its amount.
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            Map<String, String> ph = new HashMap<>();
            ph.put("price", money(price));
            ph.put("id", created.get().toString());
            ph.put("minutes", String.valueOf(minutes));
            player.sendMessage(plugin.msg(auction ? "auction.created" : "sell.created", ph));
        } catch (Exception e) {
            // Any exception during tagging, serializing or creating is reported as a failed
            // listing and logged with its message.
            player.sendMessage(plugin.msg(auction ? "auction.failed" : "sell.failed"));
            plugin.getLogger().warning("Failed to create listing: " + e.getMessage());
        }
    }

    /** A money amount above 0, e.g. "100" or "99.99"; otherwise messages the player and returns null. */
    private static BigDecimal parsePrice(Player player, String raw) {
        try {
            // BigDecimal accepts forms such as "1e2"; "0", negatives and text such as "abc" all
            // end in the invalid-price message.
            BigDecimal v = new BigDecimal(raw);
            if (v.compareTo(BigDecimal.ZERO) > 0) return v;
        } catch (NumberFormatException ignored) { }
        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.invalid-price", Collections.singletonMap("value", raw)));
        return null;
    }

    /** A whole number above 0; otherwise messages the player and returns 0. */
    private static int parseCount(Player player, String raw) {
        try {
            // "-5", "0", "abc" and values beyond int range, such as "99999999999", all lead to the
            // invalid-number message and 0.
            int v = Integer.parseInt(raw);
            if (v > 0) return v;
        } catch (NumberFormatException ignored) { }
        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.invalid-number", Collections.singletonMap("value", raw)));
        return 0;
    }

    /**
     * Returns the parsed UUID, or null after telling the player the value is invalid, whenever
     * UUID.fromString rejects it.
     */
    private static UUID parseUuid(Player player, String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.invalid-uuid", Collections.singletonMap("value", raw)));
            return null;
        }
    }

    /** The amount with the configured currency symbol, as the menus show it, e.g. "$100". */
    private static String money(BigDecimal amount) {
        // toPlainString avoids exponent notation, so a price typed as "1e2" is shown as "100" and
        // not "1E+2".
        return GuiConfig.getInstance().getCurrencySymbol() + amount.toPlainString();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion is wholly handled by GMarketTabCompleter.
        return tabCompleter.onTabComplete(sender, command, alias, args);
    }
}
