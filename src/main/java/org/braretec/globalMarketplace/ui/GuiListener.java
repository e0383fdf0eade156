/*
 * Routes inventory clicks, drags and closes from the plugin's chest menus to marketplace, trade
 * and Discord-webhook actions, telling each menu apart by its view title, either by exact match or
 * by a title prefix. Most menu branches cancel the event, read the clicked item's persistent-data
 * tags (action, listing UUID, page, query), then call MarketplaceService, TradeService or a
 * session manager, or open the next menu. Creating a listing stamps one random UUID on both the
 * held item and its serialized copy, and the held item is removed only if it still carries that
 * UUID after the service accepts. Closing a trade, price or auction-settings menu schedules a
 * check one tick later that cancels the trade or discards stored selections, unless the player
 * reopened that menu or is awaiting typed input. Trade menus leave the player's own inventory
 * usable and let each trader place items only into their own sixteen slots of the top inventory.
 */
package org.braretec.globalMarketplace.ui;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.integrations.BedrockMenuAdapter;
import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.model.ListingType;
import org.braretec.globalMarketplace.model.TradeSession;
import org.braretec.globalMarketplace.service.MarketplaceService;
import org.braretec.globalMarketplace.service.TradeService;
import org.braretec.globalMarketplace.session.MoneyInputSessionManager;
import org.braretec.globalMarketplace.session.SearchSessionManager;
import org.braretec.globalMarketplace.util.ItemSerializer;

/**
 * Bukkit listener with no fields of its own: every handler builds its NamespacedKeys and menu
 * objects fresh per event, and per-player menu state is reached through calls that take the
 * player's UUID.
 */
public class GuiListener implements Listener {
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Views without a view object are skipped before the title is read.
        if (event.getView() == null) return;
        String title = event.getView().getTitle();

        if (MainMenu.getTitle().equals(title)) {
            // Cancelled before any filtering, so ignored clicks still move nothing in or out of
            // the menu.
            event.setCancelled(true);
            // Disallow any inventory interactions that can mess with storage
            if (event.isShiftClick()
                    || event.getClick().isKeyboardClick()
                    || event.getClick().isCreativeAction()
                    || event.getClick() == ClickType.DOUBLE_CLICK
                    || event.getHotbarButton() >= 0) {
                // These click kinds stay cancelled and trigger no marketplace action at all.
                return;
            }
            // Non-player clickers are dropped only after the cancel, so they cannot take items
            // either.
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            ItemStack item = event.getCurrentItem();
            // Clicks on empty slots, or on items without meta, end here and so have no persistent
            // tags to read.
            if (item == null) return;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return;
            // Each tag is looked up by the plugin namespace plus a name; a button with no
            // gmarket_action tag falls through to the gmarket_listing lookup further down.
            NamespacedKey key = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_listing");
            NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            NamespacedKey keyPage = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_page");
            NamespacedKey keyQuery = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_query");
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            // Navigation actions
            String action = pdc.get(keyAction, PersistentDataType.STRING);
            if ("open_list_menu".equals(action)) {
                BedrockMenuAdapter.openListMenu(player);
                return;
            }
            // Page buttons carry their target page and the active search query. A missing page
            // becomes 0 and a negative one is clamped, so a stored -1 opens page 0; a null query
            // is passed on unchanged.
            if ("page_prev".equals(action) || "page_next".equals(action)) {
                Integer page = pdc.get(keyPage, PersistentDataType.INTEGER);
                String query = pdc.get(keyQuery, PersistentDataType.STRING);
                if (page == null) page = 0;
                BedrockMenuAdapter.openMainMenu(player, Math.max(0, page), query);
                return;
            }
            if ("open_search".equals(action)) {
                // The search session is started before the menu closes, and the player is then
                // prompted by the ui.search-prompt message, so the query is entered outside this
                // GUI.
                SearchSessionManager.get().start(player.getUniqueId());
                player.closeInventory();
                player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("ui.search-prompt"));
                return;
            }
            if ("open_servershop".equals(action)) {
                BedrockMenuAdapter.openServerShopMenu(player);
                return;
            }
            // Reached only by buttons whose action matched none of the navigation strings above;
            // without a listing tag, the click does nothing.
            String uuidStr = pdc.get(key, PersistentDataType.STRING);
            if (uuidStr == null) return;
            // UUID.fromString throws IllegalArgumentException on a malformed tag. The catch at the
            // end of this block swallows it, along with any IllegalArgumentException from the
            // service calls inside, leaving the click with no effect.
            try {
                UUID listingUuid = UUID.fromString(uuidStr);
                MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                // With no marketplace service available, the click is silently ignored; the event
                // is still cancelled.
                if (svc == null) {
                    return;
                }
                // First check if this is a server listing
                java.util.Optional<Listing> serverOpt = svc.getServerListing(listingUuid);
                // Server listings are checked before player listings, so a UUID found among server
                // listings never reaches getListing below.
                if (serverOpt.isPresent()) {
                    // A right-click on a server listing is a removal request. Players with
                    // admin.servershop get the result message and the main menu reopened whether
                    // or not removal worked; everyone else gets a permission message.
                    if (event.getClick() == ClickType.RIGHT) {
                        if (player.hasPermission("globalmarketplace.admin.servershop")) {
                            boolean removed = svc.removeServerListing(listingUuid);
                            if (removed) {
                                player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("servershop.removed-ok"));
                            } else {
                                player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("servershop.remove-failed"));
                            }
                            BedrockMenuAdapter.openMainMenu(player);
                            return;
                        }
                        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("servershop.remove-no-permission"));
                        return;
                    }
                    // Any click other than a right-click buys. After a successful buy,
                    // claimDeliveries tries to hand pending items over at once: a positive count
                    // picks the delivered message, zero picks the claim-later message. Every false
                    // result from the purchase is reported with the failed-funds message.
                    boolean ok = svc.purchaseServerListing(player.getUniqueId(), listingUuid);
                    if (ok) {
                        int delivered = svc.claimDeliveries(player, 36);
                        if (delivered > 0) player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-delivered"));
                        else player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-claim"));
                        player.closeInventory();
                    } else {
                        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.failed-funds"));
                    }
                    return;
                }
                java.util.Optional<Listing> opt = svc.getListing(listingUuid);
                // The listing may have sold or been removed after the menu was drawn, so a missing
                // listing gets a message instead of an error.
                if (opt.isEmpty()) {
                    player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.unavailable"));
                    return;
                }
                Listing l = opt.get();
                // Right-click: seller cancel or admin remove with return
                if (event.getClick() == ClickType.RIGHT) {
                    // The seller test runs first, so a seller's right-click always takes the
                    // cancel path, even when that seller also holds admin.remove.
                    if (l.getSellerUuid().equals(player.getUniqueId())) {
                        if (!player.hasPermission("globalmarketplace.cancel")) {
                            player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.cancel-no-permission"));
                            return;
                        }
                        // A successful cancel queues the item back to the seller; claimDeliveries
                        // then decides between the returned message and the claim-later message,
                        // in the same way as after a purchase.
                        boolean cancelled = svc.cancelListing(player.getUniqueId(), listingUuid);
                        if (cancelled) {
                            int delivered = svc.claimDeliveries(player, 36);
                            if (delivered > 0) player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.cancel-returned"));
                            else player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.cancel-claim"));
                            BedrockMenuAdapter.openMainMenu(player);
                        } else {
                            player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.cancel-failed"));
                        }
                        return;
                    }
                    // Not seller: admin only; delivery return
                    if (player.hasPermission("globalmarketplace.admin.remove")) {
                        // Admins remove someone else's listing with the item returned to its
                        // owner. The main menu is reopened whether removal succeeded or not.
                        boolean removed = svc.adminRemoveListingReturn(listingUuid);
                        if (removed) player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.admin-removed-returned"));
                        else player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.admin-remove-failed"));
                        BedrockMenuAdapter.openMainMenu(player);
                    } else {
                        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.remove-denied"));
                    }
                    return;
                }
                // Left-click: purchase fixed; open auction menu for auctions
                if (l.getType() == ListingType.FIXED) {
                    // Fixed-price listings are bought on a left-click with the same
                    // deliver-or-claim messaging as server listings.
                    boolean ok = svc.purchaseFixed(player.getUniqueId(), listingUuid);
                    if (ok) {
                        int delivered = svc.claimDeliveries(player, 36);
                        if (delivered > 0) player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-delivered"));
                        else player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-claim"));
                        player.closeInventory();
                    } else {
                        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.failed-funds"));
                    }
                } else if (l.getType() == ListingType.AUCTION) {
                    // Auctions are not bought here; the bid menu opens for the same listing UUID.
                    new AuctionMenu().open(player, listingUuid);
                } else {
                    // Any other listing type gets a message saying it cannot be bought from this
                    // menu.
                    player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.cannot-purchase-here"));
                }
            } catch (IllegalArgumentException ignored) { }
        }

        // Discord webhook diagnostics menu
        if (DiscordDiagnosticsMenu.getTitle().equals(title)) {
            // This menu has no shift, keyboard or double-click filter, so every click kind on a
            // tagged button runs its action.
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            ItemStack item = event.getCurrentItem();
            if (item == null) return; ItemMeta meta = item.getItemMeta(); if (meta == null) return;
            NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            String action = meta.getPersistentDataContainer().get(keyAction, PersistentDataType.STRING);
            if (action == null) return;
            GlobalMarketplacePlugin plugin = GlobalMarketplacePlugin.getInstance();
            // Entry actions have the form discord_entry:<name>, so discord_entry:alerts yields the
            // name alerts. A right-click sends a test ping to that webhook; any other click opens
            // its modify menu.
            if (action.startsWith("discord_entry:")) {
                String name = action.substring("discord_entry:".length());
                if (event.getClick() == ClickType.RIGHT) {
                    org.braretec.globalMarketplace.integrations.DiscordWebhookService svc = plugin.getDiscordService();
                    // A null Discord service means no webhooks are set up, so nothing can be
                    // pinged.
                    if (svc == null) { player.sendMessage("§cNo webhooks configured."); return; }
                    svc.ping(name, "Test ping from " + player.getName());
                    player.sendMessage("§aSent test ping to §f" + name);
                } else {
                    new DiscordWebhookModifyMenu().open(player, name);
                }
                return;
            }
            if ("discord_test_all".equals(action)) {
                org.braretec.globalMarketplace.integrations.DiscordWebhookService svc = plugin.getDiscordService();
                if (svc == null) { player.sendMessage("§cNo webhooks configured."); return; }
                // Passes null as the webhook name for this all-webhooks test ping.
                svc.ping(null, "Test ping (all) from " + player.getName());
                player.sendMessage("§aSent test pings to all configured webhooks.");
                return;
            }
            if ("discord_debug_toggle".equals(action)) {
                org.bukkit.configuration.file.FileConfiguration cfg = plugin.getConfig();
                // A missing key, or any Throwable while reading it, leaves cur false, so the first
                // toggle then writes true.
                boolean cur = false; try { cur = cfg.getBoolean("discord.debug", false); } catch (Throwable ignored) {}
                cfg.set("discord.debug", !cur);
                // A failed save is ignored: the in-memory config keeps the new value for this run,
                // but the file on disk may not have it.
                try { plugin.saveConfig(); } catch (Exception ignored) {}
                // Reports the new state, which is the negation of the value just read.
                player.sendMessage("§6Discord debug is now §e" + (!cur ? "ON" : "OFF"));
                // refresh menu
                new DiscordDiagnosticsMenu().open(player);
                return;
            }
            if ("discord_reload".equals(action)) {
                // Rebuilds the webhook service from the current in-memory config, then redraws the
                // diagnostics menu.
                plugin.rebuildDiscordServiceFromConfig();
                player.sendMessage("§eDiscord webhook service reloaded from config.");
                new DiscordDiagnosticsMenu().open(player);
                return;
            }
            if ("discord_add".equals(action)) {
                // Webhooks are added only through the command, so this button just closes the menu
                // and prints its usage.
                player.closeInventory();
                player.sendMessage("§bUse: §f/gmarket admin discord add <name> <url>");
                return;
            }
            if ("back_to_main".equals(action)) {
                BedrockMenuAdapter.openMainMenu(player);
                return;
            }
        }

        // Per-webhook modify menu
        if (title != null && title.startsWith(DiscordWebhookModifyMenu.TITLE_PREFIX)) {
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            ItemStack item = event.getCurrentItem();
            if (item == null) return; ItemMeta meta = item.getItemMeta(); if (meta == null) return;
            NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            String action = meta.getPersistentDataContainer().get(keyAction, PersistentDataType.STRING);
            if (action == null) return;
            GlobalMarketplacePlugin plugin = GlobalMarketplacePlugin.getInstance();
            if (action.startsWith("discord_mod_edit:")) {
                // Action form discord_mod_edit:<name>; everything after the prefix, colons
                // included, becomes the name.
                String name = action.substring("discord_mod_edit:".length());
                new DiscordEventsMenu().open(player, name);
                return;
            }
            // Rebuilds the webhook list without every map entry whose name equals the target,
            // ignoring case. Non-map entries and unnamed maps are kept. Example: [{name: A},
            // {name: b}] with target B becomes [{name: A}] and removed is true.
            if (action.startsWith("discord_mod_delete:")) {
                String name = action.substring("discord_mod_delete:".length());
                org.bukkit.configuration.file.FileConfiguration cfg = plugin.getConfig();
                java.util.List<?> list = cfg.getList("discord.webhooks");
                java.util.List<Object> newList = new java.util.ArrayList<>();
                boolean removed = false;
                if (list != null) {
                    for (Object o : list) {
                        if (o instanceof Map) {
                            Object nm = ((Map<?,?>) o).get("name");
                            if (nm != null && nm.toString().equalsIgnoreCase(name)) { removed = true; continue; }
                        }
                        newList.add(o);
                    }
                }
                // Written back even when nothing matched; if discord.webhooks was absent, this
                // stores an empty list.
                cfg.set("discord.webhooks", newList);
                try { plugin.saveConfig(); } catch (Exception ignored) {}
                // Saves, rebuilds the service so the deletion takes effect at once, reports the
                // outcome, then returns to the diagnostics menu.
                plugin.rebuildDiscordServiceFromConfig();
                player.sendMessage(removed ? ("§aRemoved webhook §f" + name) : ("§cWebhook not found: §f" + name));
                new DiscordDiagnosticsMenu().open(player);
                return;
            }
            if (action.equals("discord_mod_back")) {
                new DiscordDiagnosticsMenu().open(player);
                return;
            }
        }

        // Per-webhook events toggle menu
        if (title != null && title.startsWith(DiscordEventsMenu.TITLE_PREFIX)) {
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            ItemStack item = event.getCurrentItem();
            if (item == null) return; ItemMeta meta = item.getItemMeta(); if (meta == null) return;
            NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            String action = meta.getPersistentDataContainer().get(keyAction, PersistentDataType.STRING);
            if (action == null) return;
            GlobalMarketplacePlugin plugin = GlobalMarketplacePlugin.getInstance();
            if (action.startsWith("discord_ev_toggle:")) {
                // Action form discord_ev_toggle:<name>:<event>. With a split limit of 3,
                // discord_ev_toggle:alerts:SALE gives name alerts and event SALE; actions with
                // fewer than three parts are ignored.
                String[] parts = action.split(":", 3);
                if (parts.length == 3) {
                    String name = parts[1]; String ev = parts[2];
                    org.bukkit.configuration.file.FileConfiguration cfg = plugin.getConfig();
                    java.util.List<?> list = cfg.getList("discord.webhooks");
                    // Without a webhook list, there is nothing to toggle.
                    if (list == null) return;
                    for (int i=0;i<list.size();i++) {
                        Object o = list.get(i);
                        if (o instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String,Object> m = new java.util.LinkedHashMap<>((Map<String,Object>)o);
                            String nm = m.get("name") != null ? String.valueOf(m.get("name")) : null;
                            if (nm != null && nm.equalsIgnoreCase(name)) {
                                // The enabled set starts as every EventType name. A non-empty
                                // events list replaces it with its upper-cased entries, so a
                                // missing or empty list means all events are on.
                                java.util.Set<String> enabled = new java.util.LinkedHashSet<>();
                                java.util.List<?> evList = null; Object raw = m.get("events"); if (raw instanceof java.util.List) evList = (java.util.List<?>) raw;
                                for (org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType t : org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType.values()) enabled.add(t.name());
                                if (evList != null && !evList.isEmpty()) {
                                    enabled.clear(); for (Object e : evList) if (e != null) enabled.add(String.valueOf(e).toUpperCase(java.util.Locale.ROOT));
                                }
                                // Upper-casing matches how stored names were normalised above. The
                                // event is then flipped: removed if present, added if absent.
                                String key = ev.toUpperCase(java.util.Locale.ROOT);
                                if (enabled.contains(key)) enabled.remove(key); else enabled.add(key);
                                // Once every event is enabled again, it is stored as an empty
                                // list, the all-on form. Example: from an empty list, toggling one
                                // event off stores every other name explicitly; toggling it back
                                // on restores the empty list.
                                if (enabled.size() == org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType.values().length) {
                                    m.put("events", new java.util.ArrayList<String>());
                                } else {
                                    m.put("events", new java.util.ArrayList<String>(enabled));
                                }
                                // Only the matched index is replaced; every other webhook entry is
                                // kept as it was.
                                java.util.List<Object> newList = new java.util.ArrayList<>(list);
                                newList.set(i, m);
                                cfg.set("discord.webhooks", newList);
                                try { plugin.saveConfig(); } catch (Exception ignored) {}
                                // The service is rebuilt after saving so the new event filter is
                                // used at once, and the events menu is reopened to show it.
                                plugin.rebuildDiscordServiceFromConfig();
                                player.sendMessage("§7Updated events for §f"+name);
                                new DiscordEventsMenu().open(player, name);
                                return;
                            }
                        }
                    }
                }
                // Reached when no webhook matched the name, or when the action was malformed;
                // nothing changes.
                return;
            }
            if (action.startsWith("discord_ev_allon:")) {
                // Everything after the prefix is the webhook name, matched against stored names
                // ignoring case.
                String name = action.substring("discord_ev_allon:".length());
                org.bukkit.configuration.file.FileConfiguration cfg = plugin.getConfig();
                java.util.List<?> list = cfg.getList("discord.webhooks");
                if (list != null) {
                    for (int i=0;i<list.size();i++) {
                        Object o = list.get(i);
                        if (o instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String,Object> m = new java.util.LinkedHashMap<>((Map<String,Object>)o);
                            String nm = m.get("name") != null ? String.valueOf(m.get("name")) : null;
                            if (nm != null && nm.equalsIgnoreCase(name)) {
                                // set to empty list meaning all
                                m.put("events", new java.util.ArrayList<String>());
                                java.util.List<Object> newList = new java.util.ArrayList<>(list);
                                newList.set(i, m);
                                cfg.set("discord.webhooks", newList);
                                try { plugin.saveConfig(); } catch (Exception ignored) {}
                                plugin.rebuildDiscordServiceFromConfig();
                                player.sendMessage("§7Enabled all events for §f"+name);
                                new DiscordEventsMenu().open(player, name);
                                return;
                            }
                        }
                    }
                }
                return;
            }
            // Only the prefix is checked; the suffix is ignored and the diagnostics menu opens.
            if (action.startsWith("discord_ev_back:")) {
                new DiscordDiagnosticsMenu().open(player);
                return;
            }
        }

        // Auction menu logic
        if (title != null && title.startsWith(AuctionMenu.TITLE_PREFIX)) {
            // Bid buttons must carry both the listing tag and the action tag; anything missing
            // either is ignored.
            event.setCancelled(true);
            if (event.isShiftClick()
                    || event.getClick().isKeyboardClick()
                    || event.getClick().isCreativeAction()
                    || event.getClick() == ClickType.DOUBLE_CLICK
                    || event.getHotbarButton() >= 0) {
                return;
            }
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            ItemStack item = event.getCurrentItem();
            if (item == null) return;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return;
            NamespacedKey keyListing = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_listing");
            NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            String uuidStr = pdc.get(keyListing, PersistentDataType.STRING);
            String action = pdc.get(keyAction, PersistentDataType.STRING);
            if (uuidStr == null || action == null) return;
            try {
                UUID listingUuid = UUID.fromString(uuidStr);
                // Bid actions look like bid:+N. substring(5) drops the five-character prefix, so
                // bid:+50 gives 50. Other actions, or a non-number, leave inc at 0 and the click
                // is ignored.
                int inc = 0; if (action.startsWith("bid:+")) { try { inc = Integer.parseInt(action.substring(5)); } catch (NumberFormatException ignored) {} }
                if (inc <= 0) return;
                MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                if (svc == null) return;
                java.util.Optional<Listing> opt = svc.getListing(listingUuid);
                if (opt.isEmpty()) { player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.listing-not-found")); return; }
                Listing l = opt.get();
                // The bid builds on the current bid, or on the starting price when nobody has bid
                // yet. With price 100 and no bid, +50 offers 150; with a current bid of 150, +10
                // offers 160.
                BigDecimal base = (l.getCurrentBid() != null) ? l.getCurrentBid() : l.getPrice();
                BigDecimal amount = base.add(new BigDecimal(inc));
                // placeBid alone decides whether the offer is accepted. The menu is reopened
                // afterwards either way, so it shows the latest bid.
                boolean ok = svc.placeBid(listingUuid, player.getUniqueId(), amount);
                String currencySymbol = GuiConfig.getInstance().getCurrencySymbol();
                if (ok) player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("bid.placed-for", java.util.Collections.singletonMap("amount", currencySymbol + amount)));
                else player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("bid.rejected"));
                // Refresh
                new AuctionMenu().open(player, listingUuid);
            } catch (IllegalArgumentException ignored) { }
        }
        
        // List Menu logic
        if (ListMenu.getTitle().equals(title)) {
            event.setCancelled(true);
            if (event.isShiftClick()
                    || event.getClick().isKeyboardClick()
                    || event.getClick().isCreativeAction()
                    || event.getClick() == ClickType.DOUBLE_CLICK
                    || event.getHotbarButton() >= 0) {
                return;
            }
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            ItemStack item = event.getCurrentItem();
            if (item == null) return;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return;
            NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            String action = meta.getPersistentDataContainer().get(keyAction, PersistentDataType.STRING);
            if (action == null) return;
            
            // The held item is checked before the price menu opens; an empty hand closes the GUI
            // with a message. Actions other than the two listing buttons are ignored.
            if (action.equals("list_fixed")) {
                // Check if player is holding an item
                ItemStack inHand = player.getInventory().getItemInMainHand();
                if (inHand == null || inHand.getType() == org.bukkit.Material.AIR) {
                    player.closeInventory();
                    player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("sell.hold-item"));
                    return;
                }
                
                // Open price selection menu
                new PriceSelectionMenu().open(player);
                
            } else if (action.equals("list_auction")) {
                // Check if player is holding an item
                ItemStack inHand = player.getInventory().getItemInMainHand();
                if (inHand == null || inHand.getType() == org.bukkit.Material.AIR) {
                    player.closeInventory();
                    player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("auction.hold-item"));
                    return;
                }
                
                // Open auction duration menu
                new AuctionDurationMenu().open(player);
            }
        }
        
        // Server shop menu
        if (ServerShopMenu.getTitle().equals(title)) {
            event.setCancelled(true);
            if (event.isShiftClick()
                    || event.getClick().isKeyboardClick()
                    || event.getClick().isCreativeAction()
                    || event.getClick() == ClickType.DOUBLE_CLICK
                    || event.getHotbarButton() >= 0) {
                return;
            }
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            ItemStack item = event.getCurrentItem();
            if (item == null) return;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return;
            NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            NamespacedKey keyPage = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_page");
            NamespacedKey keyListing = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_listing");
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            String action = pdc.get(keyAction, PersistentDataType.STRING);
            // Same paging as the main menu: a missing page becomes 0 and a negative page is
            // clamped to 0.
            if ("servershop_prev".equals(action) || "servershop_next".equals(action)) {
                Integer page = pdc.get(keyPage, PersistentDataType.INTEGER);
                if (page == null) page = 0;
                BedrockMenuAdapter.openServerShopMenu(player, Math.max(0, page));
                return;
            }
            if ("back_to_main".equals(action)) {
                BedrockMenuAdapter.openMainMenu(player);
                return;
            }
            // Any button that is not navigation must carry a listing tag; otherwise the click does
            // nothing.
            String uuidStr = pdc.get(keyListing, PersistentDataType.STRING);
            if (uuidStr == null) return;
            try {
                UUID listingUuid = UUID.fromString(uuidStr);
                MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                if (svc == null) return;
                java.util.Optional<Listing> serverOpt = svc.getServerListing(listingUuid);
                // Unlike the main menu, this menu only sells server listings, so a UUID that is
                // not one gets the unavailable message.
                if (serverOpt.isEmpty()) { player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("servershop.unavailable")); return; }
                // An admin right-click removes the listing and reopens the shop at page 0, not at
                // the page the player was on.
                if (event.getClick() == ClickType.RIGHT) {
                    if (player.hasPermission("globalmarketplace.admin.servershop")) {
                        boolean removed = svc.removeServerListing(listingUuid);
                        if (removed) player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("servershop.removed-ok"));
                        else player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("servershop.remove-failed"));
                        new ServerShopMenu().open(player, 0);
                    } else {
                        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("servershop.remove-no-permission"));
                    }
                    return;
                }
                // The buy flow and its delivery messages match the server-listing branch of the
                // main menu.
                boolean ok = svc.purchaseServerListing(player.getUniqueId(), listingUuid);
                if (ok) {
                    int delivered = svc.claimDeliveries(player, 36);
                    if (delivered > 0) player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-delivered"));
                    else player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-claim"));
                    player.closeInventory();
                } else {
                    player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.failed-funds"));
                }
            } catch (IllegalArgumentException ignored) { }
        }
        
        // Price Selection Menu logic
        if (PriceSelectionMenu.getTitle().equals(title)) {
            event.setCancelled(true);
            if (event.isShiftClick()
                    || event.getClick().isKeyboardClick()
                    || event.getClick().isCreativeAction()
                    || event.getClick() == ClickType.DOUBLE_CLICK
                    || event.getHotbarButton() >= 0) {
                return;
            }
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            ItemStack item = event.getCurrentItem();
            if (item == null) return;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return;
            NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            String action = meta.getPersistentDataContainer().get(keyAction, PersistentDataType.STRING);
            if (action == null) return;
            
            if (action.equals("back")) {
                // Clear price and go back to list menu
                new PriceSelectionMenu().clearPrice(player.getUniqueId());
                new ListMenu().open(player);
                
            } else if (action.equals("confirm")) {
                // Create the fixed listing
                handlePriceConfirm(player);
                
            } else if (action.startsWith("adjust_price:")) {
                // Adjust price
                try {
                    // Action form adjust_price:<int>. Integer.parseInt accepts a sign, so
                    // adjust_price:-10 gives -10; a malformed number is ignored.
                    int adjustment = Integer.parseInt(action.substring("adjust_price:".length()));
                    new PriceSelectionMenu().adjustPrice(player, adjustment);
                } catch (NumberFormatException ignored) { }
            }
        }
        
        // Auction Duration Menu logic
        if (AuctionDurationMenu.getTitle().equals(title)) {
            event.setCancelled(true);
            if (event.isShiftClick()
                    || event.getClick().isKeyboardClick()
                    || event.getClick().isCreativeAction()
                    || event.getClick() == ClickType.DOUBLE_CLICK
                    || event.getHotbarButton() >= 0) {
                return;
            }
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            ItemStack item = event.getCurrentItem();
            if (item == null) return;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return;
            NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            String action = meta.getPersistentDataContainer().get(keyAction, PersistentDataType.STRING);
            if (action == null) return;
            
            if (action.equals("back")) {
                // Clear settings and go back to list menu
                new AuctionDurationMenu().clearSettings(player.getUniqueId());
                new ListMenu().open(player);
                
            } else if (action.equals("confirm")) {
                // Create the auction listing
                handleAuctionConfirm(player);
                
            } else if (action.startsWith("adjust_duration:")) {
                // Adjust duration
                try {
                    // Same parsing as the price buttons; adjust_duration:-30 passes -30, and any
                    // clamping is done by adjustDuration.
                    int adjustment = Integer.parseInt(action.substring("adjust_duration:".length()));
                    new AuctionDurationMenu().adjustDuration(player, adjustment);
                } catch (NumberFormatException ignored) { }
                
            } else if (action.startsWith("adjust_price:")) {
                // Adjust price
                try {
                    int adjustment = Integer.parseInt(action.substring("adjust_price:".length()));
                    new AuctionDurationMenu().adjustPrice(player, adjustment);
                } catch (NumberFormatException ignored) { }
            }
        }
        
        // Trade Menu logic
        if (title != null && title.startsWith(TradeMenu.TITLE_PREFIX)) {
            // Not cancelled up front, unlike the other menus: clicks in the player's own inventory
            // are allowed to go through.
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            // Raw slots below the top inventory's size belong to the trade inventory; higher ones
            // belong to the player's inventory.
            int topSize = event.getView().getTopInventory().getSize();
            // Disable interactions that would merge between inventories or hotbar
            if (event.isShiftClick()
                    || event.getClick().isKeyboardClick()
                    || event.getClick().isCreativeAction()
                    || event.getClick() == ClickType.DOUBLE_CLICK
                    || event.getHotbarButton() >= 0) {
                // Shift, number-key and double clicks are blocked anywhere in the view, because
                // they can move items between the two inventories.
                event.setCancelled(true);
                return;
            }
            // Only handle top-inventory interactions here
            if (event.getRawSlot() < topSize) {
                // Every top-inventory click is cancelled before handling, so items move only
                // through TradeService.
                event.setCancelled(true);
                handleTradeMenuClick(event, player);
                return;
            }
            // Let bottom inventory interactions be handled by default (player inventory usage is allowed)
        }
    }
    
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Mirrors the click handler: drags are cancelled outright in the listed fixed menus.
        if (event.getView() == null) return;
        String title = event.getView().getTitle();
        if (MainMenu.getTitle().equals(title)) {
            event.setCancelled(true);
        }
        if (title != null && title.startsWith(AuctionMenu.TITLE_PREFIX)) {
            event.setCancelled(true);
        }
        if (PriceSelectionMenu.getTitle().equals(title)) {
            event.setCancelled(true);
        }
        if (AuctionDurationMenu.getTitle().equals(title)) {
            event.setCancelled(true);
        }
        if (ListMenu.getTitle().equals(title)) {
            event.setCancelled(true);
        }
        // Trade drags are judged by where they land, not cancelled by title alone.
        if (title != null && title.startsWith(TradeMenu.TITLE_PREFIX)) {
            // Determine if drag targets the top inventory
            boolean targetsTop = false;
            int topSize = event.getView().getTopInventory().getSize();
            // A drag targets the top inventory if any single raw slot in it lies below the top
            // inventory's size.
            for (int raw : event.getRawSlots()) {
                if (raw < topSize) { targetsTop = true; break; }
            }
            if (!targetsTop) return; // Allow dragging purely within player inventories

            // Cancelled before the checks below, so a drag onto a forbidden slot leaves the items
            // on the cursor.
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            TradeService tradeService = GlobalMarketplacePlugin.getInstance().getTradeService();
            // Without a trade session, the drag is simply cancelled.
            TradeSession session = tradeService.getPlayerTradeSession(player.getUniqueId());
            if (session == null) return;

            // Valid player slots for this player
            int[] playerSlots = session.isPlayer1(player.getUniqueId()) ?
                new int[]{0,1,2,3,9,10,11,12,18,19,20,21,27,28,29,30} :
                new int[]{5,6,7,8,14,15,16,17,23,24,25,26,32,33,34,35};
            java.util.Set<Integer> allowed = new java.util.HashSet<>();
            for (int s : playerSlots) allowed.add(s);

            boolean valid = true;
            // Every dragged slot must be one of the dragger's own top slots; a single slot outside
            // them rejects the whole drag.
            for (int raw : event.getRawSlots()) {
                if (raw >= event.getView().getTopInventory().getSize()) { valid = false; break; }
                if (!allowed.contains(raw)) { valid = false; break; }
            }
            if (!valid) return;

            // The whole stack from before the drag is offered, however the drag would have spread
            // it. The cursor is cleared only if the service accepted the item; otherwise the
            // cancelled drag leaves it on the cursor. It is cleared before the menu is reopened,
            // and again on the next tick, since the server puts the old cursor back after a
            // cancelled drag.
            ItemStack cursor = event.getOldCursor();
            if (cursor != null && !cursor.getType().isAir()) {
                ItemStack toAdd = cursor.clone();
                // The service gets a clone; on refusal the cursor stays untouched, and because the
                // drag is cancelled the player keeps the stack.
                if (tradeService.addItemToTrade(player.getUniqueId(), toAdd)) {
                    event.getView().setCursor(null);
                    Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> player.setItemOnCursor(null));
                    // Both traders' menus are redrawn so each sees the new offer.
                    refreshTradeForBoth(session, player.getUniqueId());
                }
            }
            return;
        }
    }

    
    /**
     * Called only for cancelled top-inventory clicks. It either offers the cursor stack or runs
     * the trade_action tag of the clicked control item.
     */
    private void handleTradeMenuClick(InventoryClickEvent event, Player player) {
        TradeService tradeService = GlobalMarketplacePlugin.getInstance().getTradeService();
        TradeSession session = tradeService.getPlayerTradeSession(player.getUniqueId());
        if (session == null) return;

        // Allow placing items into own slots by cursor
        int[] playerSlots = session.isPlayer1(player.getUniqueId()) ?
            new int[]{0,1,2,3,9,10,11,12,18,19,20,21,27,28,29,30} :
            new int[]{5,6,7,8,14,15,16,17,23,24,25,26,32,33,34,35};
        java.util.Set<Integer> allowed = new java.util.HashSet<>();
        for (int s : playerSlots) allowed.add(s);
        int rawSlot = event.getRawSlot();
        // Placement needs an empty slot on the clicker's own side and a non-empty cursor. The
        // whole cursor stack is offered, so a right-click with 64 stones still offers all 64.
        if (rawSlot < event.getView().getTopInventory().getSize() && allowed.contains(rawSlot)) {
            ItemStack cursor = event.getCursor();
            ItemStack current = event.getCurrentItem();
            if ((current == null || current.getType().isAir()) && cursor != null && !cursor.getType().isAir()) {
                event.setCancelled(true); // prevent partial merge weirdness
                ItemStack toAdd = cursor.clone();
                // The cursor is cleared only when the service accepts the item; on refusal the
                // player keeps it.
                if (tradeService.addItemToTrade(player.getUniqueId(), toAdd)) {
                    event.getView().setCursor(null);
                    refreshTradeForBoth(session, player.getUniqueId());
                }
                return;
            }
        }

        // Otherwise, handle control item actions by metadata
        ItemStack item = event.getCurrentItem();
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // Trade controls use their own trade_action key, separate from gmarket_action.
        NamespacedKey actionKey = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "trade_action");
        String action = meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
        if (action == null) return;

        switch (action) {
            case "ready" -> {
                // Ready and unready go through the service, then both menus are redrawn so each
                // trader sees the other's status.
                tradeService.setPlayerReady(player.getUniqueId(), true);
                refreshTradeForBoth(session, player.getUniqueId());
            }
            case "unready" -> {
                tradeService.setPlayerReady(player.getUniqueId(), false);
                refreshTradeForBoth(session, player.getUniqueId());
            }
            case "confirm" -> {
                // Success sends the confirmation message and redraws both menus; a false result is
                // silent.
                if (tradeService.confirmTrade(player.getUniqueId())) {
                    player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.confirmed"));
                    refreshTradeForBoth(session, player.getUniqueId());
                }
            }
            case "unconfirm" -> {
                // Allow players to remove their confirmation
                if (session.isPlayer1(player.getUniqueId())) {
                    session.setPlayer1Confirmed(false);
                } else {
                    session.setPlayer2Confirmed(false);
                }
                refreshTradeForBoth(session, player.getUniqueId());
            }
            case "cancel" -> {
                // Delegates to cancelTrade; no menu refresh follows here.
                tradeService.cancelTrade(player.getUniqueId());
            }
            case "set_money" -> {
                // The money-input session starts before the menu closes, so the close handler's
                // check a tick later sees the player awaiting input and does not cancel the trade.
                MoneyInputSessionManager.get().start(player.getUniqueId(), session.getSessionId());
                player.closeInventory();
                player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.enter-money-prompt"));
            }
            default -> {
                if (action.startsWith("remove_item:")) {
                    try {
                        // Action form remove_item:<index>, for example remove_item:0 for the first
                        // offered item.
                        int index = Integer.parseInt(action.substring("remove_item:".length()));
                        // Fetch the item prior to removal so we can return it to the player
                        java.util.List<ItemStack> list = session.isPlayer1(player.getUniqueId()) ? session.getPlayer1Items() : session.getPlayer2Items();
                        // The item is copied before removal, since the list no longer holds it
                        // afterwards. An out-of-range index gives null, yet the service is still
                        // asked to remove it.
                        ItemStack toReturn = (index >= 0 && index < list.size()) ? list.get(index).clone() : null;
                        if (tradeService.removeItemFromTrade(player.getUniqueId(), index)) {
                            if (toReturn != null) {
                                // Add back directly if possible; otherwise drop
                                Map<Integer, ItemStack> leftovers = player.getInventory().addItem(toReturn);
                                for (ItemStack left : leftovers.values()) {
                                    player.getWorld().dropItemNaturally(player.getLocation(), left);
                                }
                            }
                            player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.item-removed"));
                            refreshTradeForBoth(session, player.getUniqueId());
                        }
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
    }

    /**
     * Redraws the trade menu for the other trader first, then for the actor, skipping anyone
     * offline or not found.
     */
    private void refreshTradeForBoth(TradeSession session, UUID actor) {
        // Refresh the other player first
        Player other = Bukkit.getPlayer(session.getOtherPlayer(actor));
        if (other != null && other.isOnline()) {
            // Opening a new trade menu closes the current one and fires the close handler. Its
            // check a tick later sees a trade title open again and so does not cancel.
            new TradeMenu().open(other, session.getSessionId());
        }
        Player self = Bukkit.getPlayer(actor);
        if (self != null && self.isOnline()) {
            new TradeMenu().open(self, session.getSessionId());
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // The title may be null; the prefix test below guards against that.
        String title = event.getView() == null ? null : event.getView().getTitle();
        // If a trade menu closed, treat as cancel unless awaiting typed input
        if (title != null && title.startsWith(TradeMenu.TITLE_PREFIX) && event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            // One tick later, determine whether another inventory is open
            GlobalMarketplacePlugin.getInstance().getServer().getScheduler()
                    .runTaskLater(GlobalMarketplacePlugin.getInstance(), () -> {
                        String current = player.getOpenInventory() != null ? player.getOpenInventory().getTitle() : null;
                        // If still in any trade menu, don't cancel
                        if (current != null && current.startsWith(TradeMenu.TITLE_PREFIX)) return;
                        // If waiting for money input, don't cancel
                        if (MoneyInputSessionManager.get().isInSession(player.getUniqueId())) return;
                        // Cancel the trade if the session is still active
                        TradeService tradeService = GlobalMarketplacePlugin.getInstance().getTradeService();
                        TradeSession session = tradeService.getPlayerTradeSession(player.getUniqueId());
                        // Only an active session is cancelled; a session in any other status is
                        // left alone.
                        if (session != null && session.getStatus() == TradeSession.TradeSessionStatus.ACTIVE) {
                            tradeService.cancelTrade(player.getUniqueId());
                        }
                    }, 1L);
        }
        
        // Clear price selection data if player closes price menu without confirming
        if (PriceSelectionMenu.getTitle().equals(title)) {
            // Adjusting the price reopens this same menu, which fires a close. The check one tick
            // later keeps the selection while the price menu is open again.
            if (event.getPlayer() instanceof Player) {
                Player player = (Player) event.getPlayer();
                // Wait one tick to see if they opened another GUI (like confirming)
                GlobalMarketplacePlugin.getInstance().getServer().getScheduler()
                        .runTaskLater(GlobalMarketplacePlugin.getInstance(), () -> {
                            // If the price menu is no longer open, discard the selection
                            String currentTitle = player.getOpenInventory() != null ? 
                                    player.getOpenInventory().getTitle() : null;
                            if (!PriceSelectionMenu.getTitle().equals(currentTitle)) {
                                new PriceSelectionMenu().clearPrice(player.getUniqueId());
                            }
                        }, 1L);
            }
        }
        
        // Clear auction settings if player closes auction duration menu without confirming
        if (AuctionDurationMenu.getTitle().equals(title)) {
            if (event.getPlayer() instanceof Player) {
                Player player = (Player) event.getPlayer();
                // Wait one tick to see if they opened another GUI (like confirming)
                GlobalMarketplacePlugin.getInstance().getServer().getScheduler()
                        .runTaskLater(GlobalMarketplacePlugin.getInstance(), () -> {
                            // If the auction menu is no longer open, discard the settings
                            String currentTitle = player.getOpenInventory() != null ? 
                                    player.getOpenInventory().getTitle() : null;
                            // The same one-tick test protects the duration and price settings
                            // while adjustments reopen the auction-settings menu.
                            if (!AuctionDurationMenu.getTitle().equals(currentTitle)) {
                                new AuctionDurationMenu().clearSettings(player.getUniqueId());
                            }
                        }, 1L);
            }
        }
    }
    
    /**
     * Validates the stored price and the held item, creates a fixed listing from a tagged copy of
     * the item, and empties the hand only if the held item still carries the listing's token.
     */
    private void handlePriceConfirm(Player player) {
        PriceSelectionMenu menu = new PriceSelectionMenu();
        BigDecimal price = menu.getCurrentPrice(player.getUniqueId());
        
        // Validate price
        if (price == null || price.compareTo(BigDecimal.ZERO) <= 0) {
            player.sendMessage("§cInvalid price. Please set a price greater than 0.");
            return;
        }
        
        // Check if player is holding an item
        ItemStack inHand = player.getInventory().getItemInMainHand();
        // An empty hand closes the menu and drops the stored price.
        if (inHand == null || inHand.getType() == org.bukkit.Material.AIR) {
            player.closeInventory();
            player.sendMessage("§cYou must hold an item in your main hand to list it.");
            menu.clearPrice(player.getUniqueId());
            return;
        }
        
        // Create the listing
        MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
        if (svc == null) {
            player.sendMessage("§cMarketplace unavailable.");
            player.closeInventory();
            menu.clearPrice(player.getUniqueId());
            return;
        }
        
        try {
            // The same random UUID becomes both the listing id and the token written into the copy
            // sent to storage and the live item in hand.
            NamespacedKey tokenKey = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_item_id");
            UUID listingId = UUID.randomUUID();
            // The clone is tagged separately so the serialized item carries the token
            // independently of the live stack.
            ItemStack toSerialize = inHand.clone();
            ItemMeta cloneMeta = toSerialize.getItemMeta();
            if (cloneMeta != null) {
                cloneMeta.getPersistentDataContainer().set(tokenKey, PersistentDataType.STRING, listingId.toString());
                toSerialize.setItemMeta(cloneMeta);
            }
            ItemMeta liveMeta = inHand.getItemMeta();
            if (liveMeta != null) {
                liveMeta.getPersistentDataContainer().set(tokenKey, PersistentDataType.STRING, listingId.toString());
                inHand.setItemMeta(liveMeta);
            }

            // Base64 of the tagged copy is the only form of the item passed to the service.
            String serialized = ItemSerializer.toBase64(toSerialize);

            java.util.Optional<UUID> created = svc.createFixedListing(listingId, player.getUniqueId(), serialized, price);
            if (created.isPresent()) {
                // The main hand is read again after creation. Its token must equal this listing's
                // UUID, which shows the held item is still the one that was listed.
                ItemStack current = player.getInventory().getItemInMainHand();
                boolean tokenOk = false;
                if (current != null) {
                    ItemMeta cm = current.getItemMeta();
                    if (cm != null) {
                        String val = cm.getPersistentDataContainer().get(tokenKey, PersistentDataType.STRING);
                        tokenOk = listingId.toString().equals(val);
                    }
                }
                // A mismatch stops here without emptying the hand.
                if (!tokenOk) {
                    player.sendMessage("§cListing aborted: held item changed during creation.");
                    player.closeInventory();
                    menu.clearPrice(player.getUniqueId());
                    return;
                }
                // The hand is set to air, because the item now exists only in the stored listing.
                player.getInventory().setItemInMainHand(new ItemStack(org.bukkit.Material.AIR));
                String currencySymbol = GuiConfig.getInstance().getCurrencySymbol();
                player.sendMessage("§aFixed listing created for " + currencySymbol + price + "!");
                player.closeInventory();
                menu.clearPrice(player.getUniqueId());
            } else {
                player.sendMessage("§cFailed to create listing. Please try again.");
                // On refusal the token is removed again, so the item in hand goes back to
                // untagged.
                ItemMeta lm = inHand.getItemMeta();
                if (lm != null) { lm.getPersistentDataContainer().remove(tokenKey); inHand.setItemMeta(lm); }
            }
        } catch (Exception e) {
            player.sendMessage("§cAn error occurred while creating the listing.");
            GlobalMarketplacePlugin.getInstance().getLogger().warning("Failed to create listing: " + e.getMessage());
            e.printStackTrace();
        }
        
        // Failed and thrown attempts also reach this line, so the stored price is dropped after
        // any confirm attempt that passed validation.
        menu.clearPrice(player.getUniqueId());
    }
    
    /**
     * Auction counterpart of handlePriceConfirm: it also checks the duration, sets an end time and
     * reports the duration in words.
     */
    private void handleAuctionConfirm(Player player) {
        AuctionDurationMenu menu = new AuctionDurationMenu();
        AuctionDurationMenu.AuctionSettings settings = menu.getCurrentSettings(player.getUniqueId());
        
        // Validate settings
        if (settings == null) {
            player.sendMessage("§cAuction settings not found. Please try again.");
            player.closeInventory();
            return;
        }
        
        // Price and duration failures keep the menu open and the settings stored, so they can be
        // adjusted.
        if (settings.price == null || settings.price.compareTo(BigDecimal.ZERO) <= 0) {
            player.sendMessage("§cInvalid starting price. Please set a price greater than 0.");
            return;
        }
        
        if (settings.durationMinutes <= 0) {
            player.sendMessage("§cInvalid duration. Please set a duration greater than 0 minutes.");
            return;
        }
        
        // Check if player is holding an item
        ItemStack inHand = player.getInventory().getItemInMainHand();
        if (inHand == null || inHand.getType() == org.bukkit.Material.AIR) {
            player.closeInventory();
            player.sendMessage("§cYou must hold an item in your main hand to auction it.");
            menu.clearSettings(player.getUniqueId());
            return;
        }
        
        // Create the auction listing
        MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
        if (svc == null) {
            player.sendMessage("§cMarketplace unavailable.");
            player.closeInventory();
            menu.clearSettings(player.getUniqueId());
            return;
        }
        
        try {
            NamespacedKey tokenKey = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_item_id");
            UUID listingId = UUID.randomUUID();
            ItemStack toSerialize = inHand.clone();
            ItemMeta cloneMeta = toSerialize.getItemMeta();
            if (cloneMeta != null) {
                cloneMeta.getPersistentDataContainer().set(tokenKey, PersistentDataType.STRING, listingId.toString());
                toSerialize.setItemMeta(cloneMeta);
            }
            ItemMeta liveMeta = inHand.getItemMeta();
            if (liveMeta != null) {
                liveMeta.getPersistentDataContainer().set(tokenKey, PersistentDataType.STRING, listingId.toString());
                inHand.setItemMeta(liveMeta);
            }

            // The end time is fixed at confirm time, so 90 minutes of settings ends the auction an
            // hour and a half after this line.
            Instant endTime = Instant.now().plus(Duration.ofMinutes(settings.durationMinutes));
            String serialized = ItemSerializer.toBase64(toSerialize);
            
            java.util.Optional<UUID> created = svc.createAuctionListing(listingId, player.getUniqueId(), serialized, settings.price, endTime);
            if (created.isPresent()) {
                ItemStack current = player.getInventory().getItemInMainHand();
                boolean tokenOk = false;
                if (current != null) {
                    ItemMeta cm = current.getItemMeta();
                    if (cm != null) {
                        String val = cm.getPersistentDataContainer().get(tokenKey, PersistentDataType.STRING);
                        tokenOk = listingId.toString().equals(val);
                    }
                }
                if (!tokenOk) {
                    player.sendMessage("§cAuction aborted: held item changed during creation.");
                    player.closeInventory();
                    menu.clearSettings(player.getUniqueId());
                    return;
                }
                player.getInventory().setItemInMainHand(new ItemStack(org.bukkit.Material.AIR));
                String durationStr;
                // Uses whole units with truncation: 1 gives "1 minute", 90 gives "1 hour", 2000
                // gives "1 day", and 2880 gives "2 days".
                if (settings.durationMinutes < 60) {
                    durationStr = settings.durationMinutes + " minute" + (settings.durationMinutes != 1 ? "s" : "");
                } else if (settings.durationMinutes < 1440) {
                    int hours = settings.durationMinutes / 60;
                    durationStr = hours + " hour" + (hours != 1 ? "s" : "");
                } else {
                    int days = settings.durationMinutes / 1440;
                    durationStr = days + " day" + (days != 1 ? "s" : "");
                }
                String currencySymbol = GuiConfig.getInstance().getCurrencySymbol();
                player.sendMessage("§aAuction created! Starting price: " + currencySymbol + settings.price + ", Duration: " + durationStr);
                player.closeInventory();
                menu.clearSettings(player.getUniqueId());
            } else {
                player.sendMessage("§cFailed to create auction. Please try again.");
                // On refusal the token is removed from the item in hand, just as for fixed
                // listings.
                ItemMeta lm = inHand.getItemMeta();
                if (lm != null) { lm.getPersistentDataContainer().remove(tokenKey); inHand.setItemMeta(lm); }
            }
        } catch (Exception e) {
            player.sendMessage("§cAn error occurred while creating the auction.");
            GlobalMarketplacePlugin.getInstance().getLogger().warning("Failed to create auction: " + e.getMessage());
            e.printStackTrace();
        }
        
        // Reached after failures and exceptions too, so the auction settings never outlast a
        // confirm attempt that passed validation.
        menu.clearSettings(player.getUniqueId());
    }

}
