/*
 * Builds a paged six-row chest view of the server's own listings, taken from `MarketplaceService`.
 * The top five rows hold up to 45 listings per page, and the last row holds the navigation
 * buttons. Each listing icon is decoded from its base64 item, given configurable title and lore
 * lines (price, stock, enchantments, controls), and tagged with the listing UUID under
 * "gmarket_listing". Navigation buttons store an action under "gmarket_action", and the previous
 * and next buttons also store their target page under "gmarket_page". The page index is
 * zero-based.
 */
package org.braretec.globalMarketplace.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.service.MarketplaceService;
import org.braretec.globalMarketplace.util.ItemSerializer;

public class ServerShopMenu {
    /**
     * Falls back to a fixed gold title when the server_shop or menu section is absent.
     */
    public static String getTitle() {
        GuiConfig.GuiSection menuCfg = GuiConfig.getInstance().getSection("server_shop");
        if (menuCfg != null) {
            GuiConfig.GuiSection menu = menuCfg.getSection("menu");
            if (menu != null) return menu.getTitle();
        }
        return "§6§lServer Shop";
    }

    public void open(Player player) {
        open(player, 0);
    }
    
    public void open(Player player, int page) {
        // The row count is fixed here rather than read from config, because the listing and
        // navigation math below depends on six rows.
        int rows = 6; // 5 rows for listings + 1 row for navigation
        Inventory inv = Bukkit.createInventory(player, rows * 9, getTitle());

        // Fill every slot with filler
        GuiConfig.GuiSection menuCfg = GuiConfig.getInstance().getSection("server_shop").getSection("menu");
        GuiConfig.FillerConfig fillerCfg = menuCfg.getFiller();
        ItemStack filler = new ItemStack(fillerCfg.getMaterial());
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(fillerCfg.getName());
            filler.setItemMeta(meta);
        }
        // The filler is placed first; listings and buttons then overwrite their own slots.
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        // Fetch server listings
        MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
        // Without a service, only the filler and the back button are shown.
        if (svc != null) {
            List<Listing> serverListings = svc.getServerListings();
            // 54 slots minus the 9-slot navigation row leaves 45 listings per page.
            int maxPerPage = inv.getSize() - 9; // Reserve last row for navigation
            // Page 2 starts at listing index 90, and `slot` always counts from 0 to at most 44.
            int start = page * maxPerPage;
            int slot = 0;
            // Stops at the end of the list or when the page is full; a page past the end shows
            // only filler in the listing area.
            for (int i = start; i < serverListings.size() && slot < maxPerPage; i++, slot++) {
                Listing l = serverListings.get(i);
                ItemStack display;
                try {
                    // A listing that fails to decode, or decodes to air, is shown as a chest so it
                    // still occupies its slot and keeps its tag.
                    display = ItemSerializer.fromBase64(l.getItemSerialized());
                    if (display == null || display.getType() == Material.AIR)
                        display = new ItemStack(Material.CHEST);
                } catch (Exception ex) {
                    display = new ItemStack(Material.CHEST);
                }
                ItemMeta im = display.getItemMeta();
                if (im != null) {
                    GuiConfig guiCfg = GuiConfig.getInstance();
                    String currencySymbol = guiCfg.getCurrencySymbol();
                    // Keeps the item's custom name if it has one; otherwise it uses the prettified
                    // material name.
                    String baseItemName = im.hasDisplayName() ? im.getDisplayName() : prettify(display.getType().name());
                    // Title: configurable prefix, then the item name
                    String titlePrefix = guiCfg.getConfig().getString("server_shop.listing.title_prefix", "&6&lServer Shop: &f");
                    // Config values use '&' colour codes, translated here to section signs.
                    titlePrefix = ChatColor.translateAlternateColorCodes('&', titlePrefix);
                    im.setDisplayName(titlePrefix + baseItemName);
                    List<String> lore = new ArrayList<>();
                    String typeLabel = guiCfg.getConfig().getString("server_shop.listing.labels.type", "&7Type: &6Server Listing");
                    String priceLabel = guiCfg.getConfig().getString("server_shop.listing.labels.price", "&7Price: ");
                    String stockLabel = guiCfg.getConfig().getString("server_shop.listing.labels.stock", "&7Stock: &e∞ Unlimited");
                    
                    lore.add(ChatColor.translateAlternateColorCodes('&', typeLabel));
                    // Built as the price label, then the price colour, the currency symbol and the
                    // raw price, for example "Price: §a$25".
                    lore.add(ChatColor.translateAlternateColorCodes('&', priceLabel) + guiCfg.getTooltip("colors.price_color", "§a") + currencySymbol + l.getPrice());
                    lore.add(ChatColor.translateAlternateColorCodes('&', stockLabel));
                    // Enchants for custom display
                    appendEnchantLore(display, lore, guiCfg);
                    lore.add(" ");
                    lore.add(guiCfg.getTooltip("controls.header", "§8—— §7Controls §8——"));
                    String buyControl = guiCfg.getConfig().getString("server_shop.listing.controls.buy", "&aLeft-click: &fBuy from server");
                    lore.add(ChatColor.translateAlternateColorCodes('&', buyControl));
                    // The admin control line is shown only to players with this permission; it
                    // changes the text only.
                    if (player.hasPermission("globalmarketplace.admin.servershop")) {
                        String adminControl = guiCfg.getConfig().getString("server_shop.listing.controls.admin_remove", "&cRight-click: &fRemove (admin)");
                        lore.add(ChatColor.translateAlternateColorCodes('&', adminControl));
                    }
                    lore.add(" ");
                    lore.add("§8ID: " + l.getUuid());
                    im.setLore(lore);
                    try {
                        // Adds a glow that the flag hides from the enchant tooltip; any failure is
                        // ignored and the item is shown without it.
                        im.addEnchant(Enchantment.UNBREAKING, 1, true);
                        im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    } catch (Throwable ignored) {}
                    NamespacedKey key = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_listing");
                    // The listing UUID string is what a click uses to find the listing.
                    im.getPersistentDataContainer().set(key, PersistentDataType.STRING, l.getUuid().toString());
                    display.setItemMeta(im);
                }
                inv.setItem(slot, display);
            }
        }

        // Navigation buttons in last row
        NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
        NamespacedKey keyPage = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_page");
        // The first slot of the last row, 45 in a six-row chest.
        int lastRow = (rows - 1) * 9;
        
        // Previous page button (if not on first page)
        if (page > 0) {
            GuiConfig.ButtonConfig prevBtn = menuCfg.getButton("previous_page");
            ItemStack prev = new ItemStack(prevBtn.getMaterial());
            ItemMeta pm = prev.getItemMeta();
            if (pm != null) {
                pm.setDisplayName(prevBtn.getName());
                pm.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "servershop_prev");
                pm.getPersistentDataContainer().set(keyPage, PersistentDataType.INTEGER, page - 1);
                prev.setItemMeta(pm);
            }
            inv.setItem(lastRow, prev);
        }

        // Back button (always in center of last row)
        GuiConfig.ButtonConfig backBtn = menuCfg.getButton("back");
        ItemStack back = new ItemStack(backBtn.getMaterial());
        ItemMeta bm = back.getItemMeta();
        if (bm != null) { 
            bm.setDisplayName(backBtn.getName()); 
            bm.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "back_to_main"); 
            back.setItemMeta(bm);
        }
        // Slot 49, the centre of the last row, on every page.
        inv.setItem(lastRow + 4, back);
        
        // Next page button (if there are more listings)
        if (svc != null) {
            int maxPerPage = inv.getSize() - 9;
            int totalListings = svc.getServerListings().size();
            // With 46 listings, page 0 shows a next button because 45 < 46; with exactly 45, it
            // does not.
            if ((page + 1) * maxPerPage < totalListings) {
                GuiConfig.ButtonConfig nextBtn = menuCfg.getButton("next_page");
                ItemStack next = new ItemStack(nextBtn.getMaterial());
                ItemMeta nm = next.getItemMeta();
                if (nm != null) {
                    nm.setDisplayName(nextBtn.getName());
                    nm.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "servershop_next");
                    nm.getPersistentDataContainer().set(keyPage, PersistentDataType.INTEGER, page + 1);
                    next.setItemMeta(nm);
                }
                // Slot 53, the last slot of the chest.
                inv.setItem(lastRow + 8, next);
            }
        }

        player.openInventory(inv);
    }

    private static String prettify(String enumName) {
        String lower = enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        String[] parts = lower.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }
    
    private static void appendEnchantLore(ItemStack item, List<String> lore, GuiConfig guiCfg) {
        Map<Enchantment, Integer> ench = item.getEnchantments();
        if (ench == null || ench.isEmpty()) {
            return;
        }
        
        lore.add(guiCfg.getTooltip("labels.enchantments", "§7Enchantments:"));
        for (Map.Entry<Enchantment, Integer> e : ench.entrySet()) {
            // Uses the key part of the enchantment's namespaced key, so "sharpness" becomes
            // "Sharpness".
            String name = prettify(e.getKey().getKey().getKey());
            lore.add("§8- §f" + name + " " + roman(e.getValue()));
        }
    }

    private static String roman(int n) {
        // Levels 1 to 10 become Roman numerals, level 0 gives an empty string, and any other level
        // is printed as a number, so 12 gives "12".
        String[] romans = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        if (n >= 0 && n < romans.length) {
            return romans[n];
        }
        return Integer.toString(n);
    }
}
