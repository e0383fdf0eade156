/*
 * Builds a menu where a player sets the starting price and duration for auctioning the item in
 * their main hand, with layout, names and slots taken from the auction_duration_menu GUI config
 * section. Per-player settings live in a static map keyed by player UUID and shared by all
 * instances. open seeds an entry, adjustDuration and adjustPrice change it and rebuild the menu,
 * and getCurrentSettings and clearSettings let other code read or drop it. Each button carries its
 * action string in the item's persistent data under the gmarket_action key.
 */
package org.braretec.globalMarketplace.ui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;

public class AuctionDurationMenu {

    /**
     * Get the GUI configuration section for auction duration menu
     */
    private static GuiConfig.GuiSection getConfig() {
        return GuiConfig.getInstance().getSection("auction_duration_menu");
    }

    /**
     * Get the menu title
     */
    public static String getTitle() {
        return getConfig().getTitle();
    }

    /**
     * A mutable holder for one player's choices; the adjust methods change its fields in place.
     */
    public static class AuctionSettings {
        public BigDecimal price;
        public int durationMinutes;

        public AuctionSettings(BigDecimal price, int durationMinutes) {
            this.price = price;
            this.durationMinutes = durationMinutes;
        }
    }

    /**
     * An entry stays until clearSettings removes it or a later call to open replaces it.
     */
    private static final Map<UUID, AuctionSettings> playerSettings = new ConcurrentHashMap<>();

    public void open(Player player) {
        // Initialize with default values
        open(player, BigDecimal.valueOf(100), 60); // Default: 100 price, 60 minutes
    }

    public void open(Player player, BigDecimal startingPrice, int durationMinutes) {
        // Validate starting price
        if (startingPrice == null || startingPrice.compareTo(BigDecimal.ZERO) < 0) {
            startingPrice = BigDecimal.valueOf(100); // Fallback to default
        }
        
        // Validate duration
        if (durationMinutes <= 0) {
            durationMinutes = 60; // Fallback to default
        }
        
        // Store initial settings
        playerSettings.put(player.getUniqueId(), new AuctionSettings(startingPrice, durationMinutes));
        openWithCurrentSettings(player);
    }

    private void openWithCurrentSettings(Player player) {
        GuiConfig.GuiSection config = getConfig();
        
        // Get grid size from config
        int rows = config.getRows();
        // The inventory size is rows times 9 slots; for example, 6 rows gives 54.
        Inventory inv = Bukkit.createInventory(player, rows * 9, getTitle());

        // Get current settings
        AuctionSettings settings = playerSettings.getOrDefault(player.getUniqueId(), 
            new AuctionSettings(BigDecimal.valueOf(100), 60));
        
        String durationStr = formatDuration(settings.durationMinutes);
        
        // Create placeholders map
        Map<String, String> placeholders = new HashMap<>();
        // The price is shown through BigDecimal.toString; for example, the default 100 after one
        // +1 shows as 101.
        placeholders.put("price", settings.price.toString());
        placeholders.put("duration", durationStr);

        // Filler
        GuiConfig.FillerConfig fillerCfg = config.getFiller();
        ItemStack filler = new ItemStack(fillerCfg.getMaterial());
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            fm.setDisplayName(fillerCfg.getName());
            filler.setItemMeta(fm);
        }
        // Every slot gets the filler first, and the configured buttons below overwrite their own
        // slots.
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

        // Back button
        GuiConfig.ButtonConfig backBtn = config.getButton("back");
        // A missing button or a negative slot leaves that slot as filler; the same check guards
        // every button below.
        if (backBtn != null && backBtn.getSlot() >= 0) {
            inv.setItem(backBtn.getSlot(), createButton(backBtn.getMaterial(), backBtn.getName(), backBtn.getLore(), "back"));
        }

        // Item display
        GuiConfig.ButtonConfig itemDisplayBtn = config.getButton("item_display");
        if (itemDisplayBtn != null && itemDisplayBtn.getSlot() >= 0) {
            ItemStack inHand = player.getInventory().getItemInMainHand();
            // With an empty hand, the item display slot keeps the filler.
            if (inHand != null && inHand.getType() != Material.AIR) {
                // The held stack is cloned so the new name and lore change only the displayed
                // copy, not the player's item.
                ItemStack display = inHand.clone();
                ItemMeta dm = display.getItemMeta();
                if (dm != null) {
                    // A custom name is kept; otherwise the material name is turned into words, for
                    // example DIAMOND_SWORD becomes Diamond Sword.
                    String itemName = dm.hasDisplayName() ? dm.getDisplayName() : prettify(display.getType().name());
                    dm.setDisplayName("§e" + itemName);
                    List<String> lore = new ArrayList<>();
                    lore.add("§7Item to auction");
                    lore.add("§7Amount: §f" + display.getAmount());
                    dm.setLore(lore);
                    display.setItemMeta(dm);
                }
                inv.setItem(itemDisplayBtn.getSlot(), display);
            }
        }

        // Confirm button
        GuiConfig.ButtonConfig confirmBtn = config.getButton("confirm");
        if (confirmBtn != null && confirmBtn.getSlot() >= 0) {
            // Only the confirm button and the two displays fill in placeholders; the back button
            // and the adjust buttons use their plain name and lore.
            inv.setItem(confirmBtn.getSlot(), createButton(confirmBtn.getMaterial(), 
                confirmBtn.getName(placeholders), confirmBtn.getLore(placeholders), "confirm"));
        }

        // Duration display
        GuiConfig.ButtonConfig durationDisplayBtn = config.getButton("duration_display");
        if (durationDisplayBtn != null && durationDisplayBtn.getSlot() >= 0) {
            ItemStack durationDisplay = new ItemStack(durationDisplayBtn.getMaterial());
            ItemMeta dm = durationDisplay.getItemMeta();
            if (dm != null) {
                dm.setDisplayName(durationDisplayBtn.getName(placeholders));
                dm.setLore(durationDisplayBtn.getLore(placeholders));
                durationDisplay.setItemMeta(dm);
            }
            inv.setItem(durationDisplayBtn.getSlot(), durationDisplay);
        }

        // Price display
        GuiConfig.ButtonConfig priceDisplayBtn = config.getButton("price_display");
        if (priceDisplayBtn != null && priceDisplayBtn.getSlot() >= 0) {
            ItemStack priceDisplay = new ItemStack(priceDisplayBtn.getMaterial());
            ItemMeta pm = priceDisplay.getItemMeta();
            if (pm != null) {
                pm.setDisplayName(priceDisplayBtn.getName(placeholders));
                pm.setLore(priceDisplayBtn.getLore(placeholders));
                priceDisplay.setItemMeta(pm);
            }
            inv.setItem(priceDisplayBtn.getSlot(), priceDisplay);
        }

        // Adjustment buttons
        addDurationButton(inv, "adjust_duration_minus_1w");
        addDurationButton(inv, "adjust_duration_minus_1d");
        addDurationButton(inv, "adjust_duration_minus_30min");
        addDurationButton(inv, "adjust_duration_minus_1m");
        addDurationButton(inv, "adjust_duration_plus_1m");
        addDurationButton(inv, "adjust_duration_plus_30min");
        addDurationButton(inv, "adjust_duration_plus_1d");
        addDurationButton(inv, "adjust_duration_plus_1w");

        addPriceButton(inv, "adjust_price_minus_100");
        addPriceButton(inv, "adjust_price_minus_10");
        addPriceButton(inv, "adjust_price_minus_1");
        addPriceButton(inv, "adjust_price_plus_1");
        addPriceButton(inv, "adjust_price_plus_10");
        addPriceButton(inv, "adjust_price_plus_100");

        player.openInventory(inv);
    }

    private void addDurationButton(Inventory inv, String buttonName) {
        GuiConfig.GuiSection config = getConfig();
        GuiConfig.ButtonConfig btn = config.getButton(buttonName);
        if (btn != null && btn.getSlot() >= 0) {
            // The action is adjust_duration: followed by the configured adjustment; for example,
            // an adjustment of 30 gives adjust_duration:30.
            inv.setItem(btn.getSlot(), createAdjustButton(btn.getMaterial(), 
                btn.getName(), btn.getLore(), "adjust_duration:" + btn.getAdjustment()));
        }
    }

    private void addPriceButton(Inventory inv, String buttonName) {
        GuiConfig.GuiSection config = getConfig();
        GuiConfig.ButtonConfig btn = config.getButton(buttonName);
        if (btn != null && btn.getSlot() >= 0) {
            inv.setItem(btn.getSlot(), createAdjustButton(btn.getMaterial(), 
                btn.getName(), btn.getLore(), "adjust_price:" + btn.getAdjustment()));
        }
    }

    /**
     * Tags the item with the action string under the plugin's gmarket_action key. A null lore
     * leaves the lore unset.
     */
    private ItemStack createButton(Material material, String name, List<String> lore, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) meta.setLore(lore);
            NamespacedKey key = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Works like createButton, except that an empty lore list is skipped as well as a null one.
     */
    private ItemStack createAdjustButton(Material material, String name, List<String> lore, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore);
            }
            NamespacedKey key = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }
        return item;
    }

    public void adjustDuration(Player player, int adjustment) {
        // With no entry, a fresh default of 100 and 60 minutes is used and then stored by the put
        // below. Otherwise the map's own object is changed in place.
        AuctionSettings settings = playerSettings.getOrDefault(player.getUniqueId(), 
            new AuctionSettings(BigDecimal.valueOf(100), 60));
        
        int newDuration = settings.durationMinutes + adjustment;
        // The duration never drops below one minute; for example, 60 plus -1440 gives -1380, which
        // is clamped to 1.
        if (newDuration < 1) newDuration = 1;
        
        settings.durationMinutes = newDuration;
        playerSettings.put(player.getUniqueId(), settings);
        
        // The whole menu is rebuilt and reopened so every placeholder shows the new value.
        openWithCurrentSettings(player);
    }

    public void adjustPrice(Player player, int adjustment) {
        AuctionSettings settings = playerSettings.getOrDefault(player.getUniqueId(), 
            new AuctionSettings(BigDecimal.valueOf(100), 60));
        
        BigDecimal newPrice = settings.price.add(BigDecimal.valueOf(adjustment));
        // The price is clamped at zero; for example, 50 plus -100 gives -50, which is stored as 0.
        if (newPrice.compareTo(BigDecimal.ZERO) < 0) newPrice = BigDecimal.ZERO;
        
        settings.price = newPrice;
        playerSettings.put(player.getUniqueId(), settings);
        
        openWithCurrentSettings(player);
    }

    public AuctionSettings getCurrentSettings(UUID playerId) {
        // Returns null when the player has no entry, unlike the menu code, which falls back to
        // defaults.
        return playerSettings.get(playerId);
    }

    public void clearSettings(UUID playerId) {
        playerSettings.remove(playerId);
    }

    /**
     * Shows minutes below an hour, hours below a day and days from there on, with the smaller unit
     * truncated. For example, 1 gives 1 minute, 90 gives 1h 30m, 120 gives 2 hours, 1500 gives 1d
     * 1h, and 2910 gives 2 days because its 30 leftover minutes are dropped.
     */
    private String formatDuration(int minutes) {
        if (minutes < 60) {
            return minutes + " minute" + (minutes != 1 ? "s" : "");
        } else if (minutes < 1440) { // Less than 24 hours
            int hours = minutes / 60;
            int remainingMinutes = minutes % 60;
            if (remainingMinutes == 0) {
                return hours + " hour" + (hours != 1 ? "s" : "");
            } else {
                return hours + "h " + remainingMinutes + "m";
            }
        } else {
            int days = minutes / 1440;
            int remainingHours = (minutes % 1440) / 60;
            if (remainingHours == 0) {
                return days + " day" + (days != 1 ? "s" : "");
            } else {
                return days + "d " + remainingHours + "h";
            }
        }
    }

    private static String prettify(String enumName) {
        String lower = enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        String[] parts = lower.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // Empty pieces from doubled or leading underscores are skipped, and trim removes the
            // space left after the last word.
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }
}
