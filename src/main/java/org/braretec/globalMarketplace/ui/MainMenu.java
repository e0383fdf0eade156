/*
 * Builds and opens the marketplace browsing chest for a player. Every slot is first filled with a
 * filler item, listings from MarketplaceService are drawn into the area above the bottom row, and
 * then the configured buttons and an optional server-shop button are placed over the filler. In
 * integrated server-shop mode, server listings are merged before or after the page of player
 * listings. Each listing item is tagged with its listing id under the "gmarket_listing" key. Each
 * button is tagged under "gmarket_action" and, where needed, "gmarket_page" and "gmarket_query",
 * so a click handler can read back what was clicked and which page or search to open next.
 */
package org.braretec.globalMarketplace.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.model.ListingType;
import org.braretec.globalMarketplace.service.MarketplaceService;
import org.braretec.globalMarketplace.util.ItemSerializer;

public class MainMenu {
    /**
     * The "main_menu" section is looked up on every call rather than cached, so each open reads
     * whatever GuiConfig holds at that moment.
     */
    private static GuiConfig.GuiSection getConfig() {
        return GuiConfig.getInstance().getSection("main_menu");
    }
    
    public static String getTitle() {
        return getConfig().getTitle();
    }

    /**
     * Opens page 0 with no search filter.
     */
    public void open(Player player) { open(player, 0, null); }

    @SuppressWarnings("deprecation")
    public void open(Player player, int page, String query) {
        GuiConfig.GuiSection config = getConfig();
        int rows = config.getRows();
        // The size is the configured rows times 9, so 6 rows give 54 slots: 45 for listings and 9
        // for the button row.
        Inventory inv = Bukkit.createInventory(player, rows * 9, getTitle());

        // Filler
        GuiConfig.FillerConfig fillerCfg = config.getFiller();
        ItemStack filler = new ItemStack(fillerCfg.getMaterial());
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) { meta.setDisplayName(fillerCfg.getName()); filler.setItemMeta(meta); }
        // Filling every slot first means any slot not later given a listing or button still shows
        // the filler.
        for (int i=0;i<inv.getSize();i++) inv.setItem(i, filler);

        MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
        // With no service available, only the filler and the buttons are shown.
        if (svc != null) {
            int start = 0;
            List<Listing> listings = new ArrayList<>();
            boolean includeServer = GlobalMarketplacePlugin.getInstance().getConfig().getBoolean("server-shop.enabled", false);
            String menuMode = GlobalMarketplacePlugin.getInstance().getConfig().getString("server-shop.menu-mode", "separate");
            // Integrated mode needs both the server shop enabled and menu-mode "integrated". The
            // default mode "separate" instead adds a dedicated button further down.
            boolean integrated = includeServer && "integrated".equalsIgnoreCase(menuMode);
            String priority = GlobalMarketplacePlugin.getInstance().getConfig().getString("server-shop.integrated-priority", "first");
            // Any priority other than "first" (compared case-insensitively) moves the server
            // listings after the player listings, in the block below.
            if (integrated && "first".equalsIgnoreCase(priority)) {
                listings.addAll(svc.getServerListings());
            }
            // The page size is the listing area (size minus one row). Server listings are not
            // paged, so every page shows the full server list again; placed first, they take
            // their slots from the player listings of every page, so none is skipped.
            int perPage = Math.max(1, inv.getSize() - 9 - listings.size());
            // With 54 slots and 3 server listings placed first, perPage is 54 - 9 - 3 = 42. With
            // server listings placed last, the list is still empty here, so perPage is 45.
            List<Listing> playerListings = (query != null && !query.isEmpty())
                    ? svc.searchActiveListings(query, page, perPage)
                    : svc.getActiveListings(page, perPage);
            listings.addAll(playerListings);
            if (integrated && !"first".equalsIgnoreCase(priority)) {
                listings.addAll(svc.getServerListings());
            }
            for (Listing l : listings) {
                ItemStack display;
                try {
                    // If deserialization throws, returns null or yields air, a chest is shown
                    // instead. The listing then still appears and still receives its id tag below.
                    display = ItemSerializer.fromBase64(l.getItemSerialized());
                    if (display == null || display.getType() == Material.AIR) display = new ItemStack(Material.CHEST);
                } catch (Exception ex) { display = new ItemStack(Material.CHEST); }
                ItemMeta im = display.getItemMeta();
                if (im != null) {
                    GuiConfig guiCfg = GuiConfig.getInstance();
                    String currencySymbol = guiCfg.getCurrencySymbol();
                    // Title
                    String baseItemName = im.hasDisplayName() ? im.getDisplayName() : prettify(display.getType().name());
                    String title;
                    if (l.getType() == ListingType.AUCTION) {
                        title = guiCfg.getTooltip("titles.auction_prefix", "§bAuction: §f") + baseItemName;
                    } else if (l.getType() == ListingType.SERVER) {
                        // Server-shop strings are read raw from the GuiConfig file and have their
                        // & colour codes translated here. getTooltip values are used as returned,
                        // and their defaults already contain § codes.
                        String titlePrefix = guiCfg.getConfig().getString("server_shop.listing.title_prefix", "&6&lServer Shop: &f");
                        title = org.bukkit.ChatColor.translateAlternateColorCodes('&', titlePrefix) + baseItemName;
                    } else {
                        title = guiCfg.getTooltip("titles.fixed_prefix", "§aFixed: §f") + baseItemName;
                    }
                    im.setDisplayName(title);
                    // Lore
                    List<String> lore = new ArrayList<>();
                    // Type / pricing block
                    if (l.getType() == ListingType.SERVER) {
                        String typeLabel = guiCfg.getConfig().getString("server_shop.listing.labels.type", "&7Type: &6Server Listing");
                        String priceLabel = guiCfg.getConfig().getString("server_shop.listing.labels.price", "&7Price: ");
                        String stockLabel = guiCfg.getConfig().getString("server_shop.listing.labels.stock", "&7Stock: &e∞ Unlimited");
                        lore.add(org.bukkit.ChatColor.translateAlternateColorCodes('&', typeLabel));
                        lore.add(org.bukkit.ChatColor.translateAlternateColorCodes('&', priceLabel)
                                + guiCfg.getTooltip("colors.price_color", "§a")
                                + currencySymbol + l.getPrice());
                        lore.add(org.bukkit.ChatColor.translateAlternateColorCodes('&', stockLabel));
                    } else if (l.getType() == ListingType.AUCTION) {
                        // Before anyone bids, the starting price is shown as the current bid.
                        java.math.BigDecimal current = (l.getCurrentBid() != null) ? l.getCurrentBid() : l.getPrice();
                        lore.add(guiCfg.getTooltip("labels.type", "§7Type: ") + guiCfg.getTooltip("colors.type_auction", "§b") + "Auction");
                        lore.add(guiCfg.getTooltip("labels.current_bid", "§7Current Bid: ") + guiCfg.getTooltip("colors.price_color", "§a") + currencySymbol + current);
                        if (l.getExpiresAt() != null) {
                            String rem = remaining(l.getExpiresAt());
                            // remaining gives an empty string when less than a second is left, so
                            // the "Ends In" line is then left out.
                            if (!rem.isEmpty()) lore.add(guiCfg.getTooltip("labels.ends_in", "§7Ends In: ") + guiCfg.getTooltip("colors.time_color", "§f") + rem);
                        }
                    } else {
                        lore.add(guiCfg.getTooltip("labels.type", "§7Type: ") + guiCfg.getTooltip("colors.type_fixed", "§a") + "Fixed Price");
                        lore.add(guiCfg.getTooltip("labels.price", "§7Price: ") + guiCfg.getTooltip("colors.price_color", "§a") + currencySymbol + l.getPrice());
                        // The average covers only the listings gathered for this page, including
                        // this one. Every listing is deserialized again for each fixed-price item
                        // shown.
                        double avg = avgPriceForMaterial(listings, display.getType());
                        if (avg > 0) lore.add(guiCfg.getTooltip("labels.avg_price", "§7Avg Price: ") + guiCfg.getTooltip("colors.time_color", "§f") + currencySymbol + String.format(Locale.US, "%.2f", avg));
                    }
                    // Enchants
                    appendEnchantLore(display, im, lore, guiCfg);
                    // Seller
                    boolean isOwner;
                    // Server listings get no seller line, so their seller UUID is never read.
                    if (l.getType() != ListingType.SERVER) {
                        isOwner = l.getSellerUuid().equals(player.getUniqueId());
                        String seller = sellerName(l.getSellerUuid());
                        lore.add(guiCfg.getTooltip("labels.seller", "§7Seller: ") + (isOwner ? guiCfg.getTooltip("labels.seller_you", "§fYou") : ("§f" + seller)));
                    }
                    lore.add(" ");
                    lore.add(guiCfg.getTooltip("controls.header", "§8—— §7Controls §8——"));
                    
                    if (l.getType() == ListingType.SERVER) {
                        // SERVER listing controls
                        String buyControl = guiCfg.getConfig().getString("server_shop.listing.controls.buy", "&aLeft-click: &fBuy from server");
                        lore.add(org.bukkit.ChatColor.translateAlternateColorCodes('&', buyControl));
                        // The admin remove hint for server listings is shown only with the
                        // servershop admin permission.
                        if (player.hasPermission("globalmarketplace.admin.servershop")) {
                            String adminControl = guiCfg.getConfig().getString("server_shop.listing.controls.admin_remove", "&cRight-click: &fRemove (admin)");
                            lore.add(org.bukkit.ChatColor.translateAlternateColorCodes('&', adminControl));
                        }
                    } else if (l.getType() == ListingType.AUCTION) {
                        lore.add(guiCfg.getTooltip("controls.auction_details", "§aLeft-click: §fOpen auction details"));
                        isOwner = l.getSellerUuid().equals(player.getUniqueId());
                        // An owner sees the cancel hint only with the cancel permission. A
                        // non-owner sees the admin hint only with admin.remove. An owner without
                        // the cancel permission gets no right-click line.
                        if (isOwner && player.hasPermission("globalmarketplace.cancel")) {
                            lore.add(guiCfg.getTooltip("controls.cancel_own", "§6Right-click: §eCancel and return to you"));
                        } else if (!isOwner && player.hasPermission("globalmarketplace.admin.remove")) {
                            lore.add(guiCfg.getTooltip("controls.admin_remove", "§cRight-click: §fAdmin-remove and return to seller"));
                        }
                    } else {
                        lore.add(guiCfg.getTooltip("controls.buy_now", "§aLeft-click: §fBuy now"));
                        isOwner = l.getSellerUuid().equals(player.getUniqueId());
                        if (isOwner && player.hasPermission("globalmarketplace.cancel")) {
                            lore.add(guiCfg.getTooltip("controls.cancel_own", "§6Right-click: §eCancel and return to you"));
                        } else if (!isOwner && player.hasPermission("globalmarketplace.admin.remove")) {
                            lore.add(guiCfg.getTooltip("controls.admin_remove", "§cRight-click: §fAdmin-remove and return to seller"));
                        }
                    }
                    
                    lore.add(" ");
                    // The full listing UUID is printed at the bottom of the lore, and the same
                    // value is stored in the persistent tag.
                    lore.add(guiCfg.getTooltip("labels.listing_id", "§8ID: ") + l.getUuid());
                    im.setLore(lore);
                    // Enchant glow for own listings or server listings (not for player listings from others)
                    boolean shouldGlow = (l.getType() != ListingType.SERVER && l.getSellerUuid().equals(player.getUniqueId())) 
                            || l.getType() == ListingType.SERVER;
                    if (shouldGlow) {
                        // Any failure here only leaves the item without glow; the rest of the meta
                        // is still applied.
                        try {
                            im.addEnchant(Enchantment.UNBREAKING, 1, true);
                            im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                        } catch (Throwable ignored) {}
                    }
                    // Tag the item with its listing id
                    NamespacedKey key = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_listing");
                    PersistentDataContainer pdc = im.getPersistentDataContainer();
                    // The listing UUID string stored here is how a click on this item can be
                    // mapped back to its listing.
                    pdc.set(key, PersistentDataType.STRING, l.getUuid().toString());
                    display.setItemMeta(im);
                }
                // Listings fill slots 0 up to size-10 and the bottom row stays free for buttons;
                // once that area is full the loop stops, so in integrated mode server listings
                // placed after the player listings can fall off a full page.
                if (start < inv.getSize() - 9) { inv.setItem(start++, display);} else break;
            }
        }

        // Buttons
        NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
        NamespacedKey keyPage = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_page");
        NamespacedKey keyQuery = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_query");
        GuiConfig.ButtonConfig prevBtn = config.getButton("previous_page");
        if (prevBtn != null && prevBtn.getSlot() >= 0) {
            ItemStack prev = new ItemStack(prevBtn.getMaterial());
            // The previous button stores page - 1 clamped to 0 and copies the current query, so
            // paging stays inside the same search.
            ItemMeta pm = prev.getItemMeta(); if (pm != null) { pm.setDisplayName(prevBtn.getName()); pm.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "page_prev"); pm.getPersistentDataContainer().set(keyPage, PersistentDataType.INTEGER, Math.max(0, page-1)); if (query != null) pm.getPersistentDataContainer().set(keyQuery, PersistentDataType.STRING, query); prev.setItemMeta(pm); } inv.setItem(prevBtn.getSlot(), prev);
        }
        GuiConfig.ButtonConfig listBtn = config.getButton("list_item");
        if (listBtn != null && listBtn.getSlot() >= 0) {
            ItemStack listItem = new ItemStack(listBtn.getMaterial());
            // The list button carries only an action, with no page or query.
            ItemMeta lm = listItem.getItemMeta(); if (lm != null) { lm.setDisplayName(listBtn.getName()); lm.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "open_list_menu"); listItem.setItemMeta(lm); } inv.setItem(listBtn.getSlot(), listItem);
        }
        GuiConfig.ButtonConfig nextBtn = config.getButton("next_page");
        if (nextBtn != null && nextBtn.getSlot() >= 0) {
            ItemStack next = new ItemStack(nextBtn.getMaterial());
            // The next page number is worked out from the current page alone.
            ItemMeta nm = next.getItemMeta(); if (nm != null) { nm.setDisplayName(nextBtn.getName()); nm.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "page_next"); nm.getPersistentDataContainer().set(keyPage, PersistentDataType.INTEGER, Math.max(0, page+1)); if (query != null) nm.getPersistentDataContainer().set(keyQuery, PersistentDataType.STRING, query); next.setItemMeta(nm); } inv.setItem(nextBtn.getSlot(), next);
        }
        GuiConfig.ButtonConfig searchBtn = config.getButton("search");
        if (searchBtn != null && searchBtn.getSlot() >= 0) {
            ItemStack search = new ItemStack(searchBtn.getMaterial());
            // The search button carries the current query so the search screen can start from it.
            ItemMeta sm = search.getItemMeta(); if (sm != null) { sm.setDisplayName(searchBtn.getName()); sm.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "open_search"); if (query != null) sm.getPersistentDataContainer().set(keyQuery, PersistentDataType.STRING, query); search.setItemMeta(sm); } inv.setItem(searchBtn.getSlot(), search);
        }
        
        // Server Shop button (if enabled and in separate mode)
        boolean serverShopEnabled = GlobalMarketplacePlugin.getInstance().getConfig().getBoolean("server-shop.enabled", false);
        String menuMode = GlobalMarketplacePlugin.getInstance().getConfig().getString("server-shop.menu-mode", "separate");
        // The server-shop button exists only in separate mode; integrated mode shows the server
        // listings inline instead.
        if (serverShopEnabled && "separate".equalsIgnoreCase(menuMode)) {
            boolean adminOnly = GlobalMarketplacePlugin.getInstance().getConfig().getBoolean("server-shop.button.admin-only", false);
            // With admin-only set, only holders of globalmarketplace.admin get the button.
            boolean canSee = !adminOnly || player.hasPermission("globalmarketplace.admin");
            if (canSee) {
                String slotConfig = GlobalMarketplacePlugin.getInstance().getConfig().getString("server-shop.button.slot", "auto");
                // Determine a safe slot: start near the bottom-row center but avoid existing buttons
                java.util.Set<Integer> used = new java.util.HashSet<>();
                if (prevBtn != null && prevBtn.getSlot() >= 0) used.add(prevBtn.getSlot());
                if (listBtn != null && listBtn.getSlot() >= 0) used.add(listBtn.getSlot());
                if (nextBtn != null && nextBtn.getSlot() >= 0) used.add(nextBtn.getSlot());
                if (searchBtn != null && searchBtn.getSlot() >= 0) used.add(searchBtn.getSlot());
                int base = rows * 9;
                // The candidate slots spread outward from the middle of the bottom row. For 6 rows
                // (base 54) the order is 49, 50, 48, 51, 47, 52, 46, 53, 45.
                int[] preferred = new int[]{ base - 5, base - 4, base - 6, base - 3, base - 7, base - 2, base - 8, base - 1, base - 9 };
                int shopSlot;
                if ("auto".equalsIgnoreCase(slotConfig)) {
                    // In auto mode the first free candidate is used. If all nine are taken, base -
                    // 5 is kept and overwrites the button already there.
                    shopSlot = preferred[0];
                    for (int p : preferred) { if (p >= 0 && p < inv.getSize() && !used.contains(p)) { shopSlot = p; break; } }
                } else {
                    int desired;
                    // A non-numeric or out-of-range slot setting falls back to base - 5, the
                    // middle of the bottom row.
                    try { desired = Integer.parseInt(slotConfig); } catch (NumberFormatException e) { desired = preferred[0]; }
                    if (desired < 0 || desired >= inv.getSize()) desired = preferred[0];
                    // A configured slot already held by a button is moved to the first free
                    // candidate.
                    if (used.contains(desired)) {
                        // pick first free preferred
                        shopSlot = desired;
                        boolean found = false;
                        for (int p : preferred) { if (p >= 0 && p < inv.getSize() && !used.contains(p)) { shopSlot = p; found = true; break; } }
                        if (!found) shopSlot = desired; // no free slot; keep the configured one
                    } else {
                        shopSlot = desired;
                    }
                }
                
                // The button's look comes from the "server_shop" section of GuiConfig, not from
                // main_menu.
                GuiConfig.ButtonConfig btnCfg = GuiConfig.getInstance().getSection("server_shop").getButton("button");
                ItemStack shop = new ItemStack(btnCfg.getMaterial());
                ItemMeta shm = shop.getItemMeta();
                if (shm != null) {
                    shm.setDisplayName(btnCfg.getName());
                    shm.setLore(btnCfg.getLore());
                    if (btnCfg.isEnchanted()) {
                        try { shm.addEnchant(Enchantment.UNBREAKING, 1, true); shm.addItemFlags(ItemFlag.HIDE_ENCHANTS); } catch (Throwable ignored) {}
                    }
                    shm.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "open_servershop");
                    shop.setItemMeta(shm);
                }
                // Being placed last, the shop button overwrites whatever filler or button was in
                // that slot.
                inv.setItem(shopSlot, shop);
            }
        }

        player.openInventory(inv);
    }

    /**
     * Turns an enum-style name into title case, e.g. LIGHT_BLUE_WOOL becomes "Light Blue Wool".
     * Empty pieces from doubled underscores are skipped, and the trailing space is trimmed off.
     */
    private static String prettify(String enumName) {
        String lower = enumName.toLowerCase(Locale.ROOT).replace('_',' ');
        String[] parts = lower.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Splits the time left into days, hours, minutes and seconds, leaving out zero parts. For
     * example, 1 day 2 h 30 min 15 s gives "1d 2h 30m", while 5 min 20 s gives "5m 20s". Seconds
     * appear only when days and hours are both zero. A time not after now gives "expired".
     */
    private static String remaining(java.time.Instant expiresAt) {
        if (expiresAt == null) return ""; java.time.Instant now = java.time.Instant.now();
        if (!expiresAt.isAfter(now)) return "expired"; java.time.Duration d = java.time.Duration.between(now, expiresAt);
        long days = d.toDays(); d = d.minusDays(days); long hours = d.toHours(); d = d.minusHours(hours); long minutes = d.toMinutes(); d = d.minusMinutes(minutes); long seconds = d.getSeconds();
        StringBuilder sb = new StringBuilder(); if (days>0) sb.append(days).append("d "); if (hours>0) sb.append(hours).append("h "); if (minutes>0) sb.append(minutes).append("m "); if (seconds>0 && days==0 && hours==0) sb.append(seconds).append("s"); return sb.toString().trim();
    }

    /**
     * Uses the known player name. If the name is unknown or the lookup throws, it falls back to
     * the first 8 characters of the UUID string.
     */
    private static String sellerName(java.util.UUID uuid) {
        try { OfflinePlayer op = Bukkit.getOfflinePlayer(uuid); if (op != null && op.getName() != null) return op.getName(); } catch (Throwable ignored) {}
        String u = uuid.toString(); return u.substring(0,8);
    }

    /**
     * Adds a header and one line per enchantment. The name comes from the enchantment key's path,
     * e.g. "fire_aspect" shows as "Fire Aspect", followed by the level in roman numerals. Nothing
     * is added for an item with no enchantments.
     */
    private static void appendEnchantLore(ItemStack item, ItemMeta meta, List<String> lore, GuiConfig guiCfg) {
        Map<Enchantment,Integer> ench = item.getEnchantments();
        if (ench == null || ench.isEmpty()) return;
        lore.add(guiCfg.getTooltip("labels.enchantments", "§7Enchantments:"));
        for (Map.Entry<Enchantment,Integer> e : ench.entrySet()) {
            String name = prettify(e.getKey().getKey().getKey());
            lore.add("§8- §f" + name + " " + roman(e.getValue()));
        }
    }
    /**
     * Levels 1 to 10 become roman numerals and level 0 becomes an empty string. Negative levels
     * and levels above 10 are printed as digits, e.g. 11 stays "11".
     */
    private static String roman(int n) {
        String[] romans = {"","I","II","III","IV","V","VI","VII","VIII","IX","X"};
        if (n >= 0 && n < romans.length) return romans[n];
        return Integer.toString(n);
    }

    /**
     * Averages the prices of fixed-price listings in the given list whose item has the given
     * material and whose price is not null. Items that fail to deserialize are skipped. It returns
     * 0 when nothing matches, which the caller takes as no average to show.
     */
    private static double avgPriceForMaterial(List<Listing> listings, Material mat) {
        double sum = 0; int count = 0;
        for (Listing li : listings) {
            try {
                ItemStack is = ItemSerializer.fromBase64(li.getItemSerialized());
                if (is != null && is.getType() == mat && li.getType() == ListingType.FIXED && li.getPrice() != null) {
                    sum += li.getPrice().doubleValue();
                    count++;
                }
            } catch (Exception ignored) {}
        }
        return count > 0 ? sum / count : 0;
    }
}
