/*
 * Builds and opens a 27-slot inventory that shows one auction listing to a player, with two bid
 * buttons. open looks the listing up through the marketplace service and stops with a chat message
 * if the service is absent, the listing is missing or it is not an auction. The stored item is
 * decoded back into an ItemStack for the centre slot, and its name and lore are rewritten from
 * GuiConfig tooltips with the bid, time left, seller, ID and enchantments. Each bid button stores
 * the listing UUID and an action string in its persistent data, so a click on it can be tied to a
 * listing and a bid step.
 */
package org.braretec.globalMarketplace.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.model.ListingType;
import org.braretec.globalMarketplace.service.MarketplaceService;
import org.braretec.globalMarketplace.util.ItemSerializer;

public class AuctionMenu {
    /**
     * open appends the listing UUID to this prefix, so the title alone says which listing the menu
     * shows.
     */
    public static final String TITLE_PREFIX = "Auction: ";

    public void open(Player player, UUID listingUuid) {
        MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
        if (svc == null) {
            player.sendMessage("§cMarketplace unavailable.");
            return;
        }
        Optional<Listing> opt = svc.getListing(listingUuid);
        if (opt.isEmpty()) {
            player.sendMessage("§cListing not found.");
            return;
        }
        Listing l = opt.get();
        if (l.getType() != ListingType.AUCTION) {
            player.sendMessage("§cThis listing is not an auction.");
            return;
        }

        // 27 slots are three rows of nine; slot 13 is the centre of the middle row, and 11 and 15
        // sit two slots to either side.
        Inventory inv = Bukkit.createInventory(player, 27, TITLE_PREFIX + listingUuid.toString());

        // Item preview in center
        ItemStack display;
        // A decode failure, a null result or an AIR item all fall back to a plain chest, so the
        // preview slot is always filled.
        try {
            display = ItemSerializer.fromBase64(l.getItemSerialized());
            if (display == null || display.getType() == Material.AIR) {
                display = new ItemStack(Material.CHEST);
            }
        } catch (Exception ex) {
            display = new ItemStack(Material.CHEST);
        }
        // When the item has no meta, the preview is placed without the added name or lore.
        ItemMeta im = display.getItemMeta();
        if (im != null) {
            var guiCfg = GuiConfig.getInstance();
            String currencySymbol = guiCfg.getCurrencySymbol();
            java.math.BigDecimal current = l.getCurrentBid() != null ? l.getCurrentBid() : l.getPrice(); // fallback to starting price
            // A custom display name is kept; otherwise the material name is prettified, e.g.
            // DIAMOND_SWORD becomes Diamond Sword.
            String baseItemName = im.hasDisplayName() ? im.getDisplayName() : prettify(display.getType().name());
            im.setDisplayName(guiCfg.getTooltip("titles.auction_prefix", "§bAuction: §f") + baseItemName);

            List<String> lore = new ArrayList<>();
            // BigDecimal's toString is appended as is, so the amount keeps its own scale, e.g.
            // 12.50 stays 12.50.
            lore.add(guiCfg.getTooltip("labels.current_bid", "§7Current Bid: ") + guiCfg.getTooltip("colors.price_color", "§a") + currencySymbol + current);
            if (l.getExpiresAt() != null) {
                String rem = remaining(l.getExpiresAt());
                // rem is also empty when less than one second is left, since every unit is then
                // zero, and the line is then left out.
                if (!rem.isEmpty()) lore.add(guiCfg.getTooltip("labels.ends_in", "§7Ends In: ") + guiCfg.getTooltip("colors.time_color", "§f") + rem);
            }
            lore.add(guiCfg.getTooltip("labels.seller", "§7Seller: ") + "§f" + sellerName(l.getSellerUuid()));
            lore.add(guiCfg.getTooltip("labels.listing_id", "§8ID: ") + l.getUuid());
            // Enchantments details
            appendEnchantLore(display, im, lore, guiCfg);
            // setLore replaces whatever lore the stored item had, so its original lore is not
            // shown here.
            im.setLore(lore);
            display.setItemMeta(im);
        }
        inv.setItem(13, display);

        // The text after the colon in the action string is the bid step; both buttons also record
        // which listing they belong to.
        inv.setItem(11, createButton(Material.LIME_WOOL, "§aBid +1", listingUuid, "bid:+1"));
        inv.setItem(15, createButton(Material.GREEN_WOOL, "§aBid +10", listingUuid, "bid:+10"));

        player.openInventory(inv);
    }

    /**
     * Tags the item with two string keys in the plugin's namespace, gmarket_listing and
     * gmarket_action; if the material has no meta, the button comes back unnamed and untagged.
     */
    private ItemStack createButton(Material material, String name, UUID listingUuid, String action) {
        ItemStack it = new ItemStack(material);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            NamespacedKey keyListing = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_listing");
            NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            org.bukkit.persistence.PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(keyListing, PersistentDataType.STRING, listingUuid.toString());
            pdc.set(keyAction, PersistentDataType.STRING, action);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Lower-cases the name, turns underscores into spaces and capitalises each word; empty pieces
     * from doubled underscores are skipped, e.g. FIRE__ASPECT gives Fire Aspect.
     */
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

    /**
     * Peels off days, hours, minutes and seconds in turn and leaves out zero units; seconds show
     * only when less than an hour is left. E.g. 1d 2h 30m 15s gives "1d 2h 30m", while 5m 7s gives
     * "5m 7s". An expiry at or before now gives "expired".
     */
    private static String remaining(java.time.Instant expiresAt) {
        if (expiresAt == null) return "";
        java.time.Instant now = java.time.Instant.now();
        if (!expiresAt.isAfter(now)) return "expired";
        java.time.Duration d = java.time.Duration.between(now, expiresAt);
        long days = d.toDays();
        d = d.minusDays(days);
        long hours = d.toHours();
        d = d.minusHours(hours);
        long minutes = d.toMinutes();
        d = d.minusMinutes(minutes);
        long seconds = d.getSeconds();
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (seconds > 0 && days == 0 && hours == 0) sb.append(seconds).append("s");
        return sb.toString().trim();
    }

    /**
     * Uses the name the server knows for the seller; if the lookup throws or has no name, it falls
     * back to the first eight characters of the UUID, which is its first hyphen-separated group.
     */
    private static String sellerName(UUID uuid) {
        try {
            org.bukkit.OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            if (op != null && op.getName() != null) return op.getName();
        } catch (Throwable ignored) {}
        String u = uuid.toString();
        return u.substring(0, 8);
    }

    private static void appendEnchantLore(ItemStack item, ItemMeta meta, List<String> lore, GuiConfig guiCfg) {
        // Reads the item's enchantment map; when the map is empty, nothing is added, not even the
        // header.
        java.util.Map<org.bukkit.enchantments.Enchantment, Integer> ench = item.getEnchantments();
        if (ench != null && !ench.isEmpty()) {
            lore.add(guiCfg.getTooltip("labels.enchantments", "§7Enchantments:"));
            for (java.util.Map.Entry<org.bukkit.enchantments.Enchantment, Integer> e : ench.entrySet()) {
                // getKey().getKey() is the path of the namespaced key, e.g. minecraft:sharpness
                // gives sharpness, which prettify turns into Sharpness.
                String name = prettify(e.getKey().getKey().getKey());
                lore.add("§8- §f" + name + " " + roman(e.getValue()));
            }
        }
    }

    /**
     * Levels 1 to 10 map to numerals and 0 maps to an empty string, so no suffix shows; anything
     * else, e.g. 255 or -1, is shown in decimal.
     */
    private static String roman(int n) {
        String[] romans = {"", "I","II","III","IV","V","VI","VII","VIII","IX","X"};
        if (n >= 0 && n < romans.length) return romans[n];
        return Integer.toString(n);
    }
}
