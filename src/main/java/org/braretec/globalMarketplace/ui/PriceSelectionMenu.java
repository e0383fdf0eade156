/*
 * Keeps a per-player asking price in a static concurrent map and draws a configurable chest menu
 * around it. `open` seeds the price and renders the menu; `adjustPrice` adds a signed step, clamps
 * the result at zero, stores it and renders again. Each render reads the price back from the map,
 * so the price must be stored before a render. The back, confirm and step buttons carry an action
 * string in persistent data under "gmarket_action", so a click can be matched to its action. Other
 * code reads the stored price with `getCurrentPrice` and drops it with `clearPrice`; the map is
 * shared by every instance.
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

public class PriceSelectionMenu {
    /**
     * Looks the section up again on every call rather than caching it.
     */
    private static GuiConfig.GuiSection getConfig() {
        return GuiConfig.getInstance().getSection("price_selection_menu");
    }

    public static String getTitle() {
        return getConfig().getTitle();
    }

    // Thread-safe price storage
    private static final Map<UUID, BigDecimal> playerPrices = new ConcurrentHashMap<>();

    public void open(Player player, BigDecimal startingPrice) {
        // A null or negative price becomes 100, while zero is kept because only values below zero
        // fail the check: -5 becomes 100, and 0 stays 0.
        if (startingPrice == null || startingPrice.compareTo(BigDecimal.ZERO) < 0) {
            startingPrice = BigDecimal.valueOf(100); // Default to 100
        }
        
        // Must happen before rendering, because `openWithCurrentPrice` takes the price from the
        // map, not from a parameter.
        playerPrices.put(player.getUniqueId(), startingPrice);
        openWithCurrentPrice(player);
    }

    public void open(Player player) {
        open(player, BigDecimal.valueOf(100));
    }

    private void openWithCurrentPrice(Player player) {
        GuiConfig.GuiSection config = getConfig();
        int rows = config.getRows();
        // The size comes from the configured row count, so 3 rows give 27 slots.
        Inventory inv = Bukkit.createInventory(player, rows * 9, getTitle());
        
        // Get current price
        BigDecimal currentPrice = playerPrices.getOrDefault(player.getUniqueId(), BigDecimal.valueOf(100));
        
        // Create placeholders map
        Map<String, String> placeholders = new HashMap<>();
        // `BigDecimal.toString` keeps the scale, so 100 shows as "100" and 1.50 shows as "1.50".
        placeholders.put("price", currentPrice.toString());
        
        // Fill every slot with filler
        GuiConfig.FillerConfig fillerCfg = config.getFiller();
        ItemStack filler = new ItemStack(fillerCfg.getMaterial());
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            fm.setDisplayName(fillerCfg.getName());
            filler.setItemMeta(fm);
        }
        
        // The same filler stack goes into every slot first, and the buttons placed after it
        // overwrite their own slots; reversing the order would hide the buttons.
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }
        
        // Back button
        GuiConfig.ButtonConfig backBtn = config.getButton("back");
        // A missing button or a negative slot leaves that slot as filler.
        if (backBtn != null && backBtn.getSlot() >= 0) {
            inv.setItem(backBtn.getSlot(), createButton(backBtn.getMaterial(), backBtn.getName(), backBtn.getLore(), "back"));
        }
        
        // Item to list display
        GuiConfig.ButtonConfig itemDisplayBtn = config.getButton("item_display");
        if (itemDisplayBtn != null && itemDisplayBtn.getSlot() >= 0) {
            // Renames a clone so the player's real item is never changed. An empty main hand
            // leaves this slot as filler.
            ItemStack inHand = player.getInventory().getItemInMainHand();
            if (inHand != null && inHand.getType() != Material.AIR) {
                ItemStack display = inHand.clone();
                ItemMeta dm = display.getItemMeta();
                if (dm != null) {
                    // A custom name is kept; otherwise the material name is prettified, so
                    // DIAMOND_SWORD becomes "Diamond Sword".
                    String itemName = dm.hasDisplayName() ? dm.getDisplayName() : prettify(display.getType().name());
                    dm.setDisplayName("§e" + itemName);
                    List<String> lore = new ArrayList<>();
                    lore.add("§7Item to list");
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
            // Only the confirm button and the price display get placeholders, so they are the only
            // items that can show the current price.
            inv.setItem(confirmBtn.getSlot(), createButton(confirmBtn.getMaterial(), 
                confirmBtn.getName(placeholders), confirmBtn.getLore(placeholders), "confirm"));
        }
        
        // Price display
        GuiConfig.ButtonConfig priceDisplayBtn = config.getButton("price_display");
        if (priceDisplayBtn != null && priceDisplayBtn.getSlot() >= 0) {
            // Carries no action tag, so clicking it matches no action.
            ItemStack priceDisplay = new ItemStack(priceDisplayBtn.getMaterial());
            ItemMeta pm = priceDisplay.getItemMeta();
            if (pm != null) {
                pm.setDisplayName(priceDisplayBtn.getName(placeholders));
                pm.setLore(priceDisplayBtn.getLore(placeholders));
                priceDisplay.setItemMeta(pm);
            }
            inv.setItem(priceDisplayBtn.getSlot(), priceDisplay);
        }
        
        // Price adjustment buttons - each from config
        addAdjustButton(inv, "adjust_minus_100");
        addAdjustButton(inv, "adjust_minus_50");
        addAdjustButton(inv, "adjust_minus_10");
        addAdjustButton(inv, "adjust_minus_1");
        addAdjustButton(inv, "adjust_plus_1");
        addAdjustButton(inv, "adjust_plus_10");
        addAdjustButton(inv, "adjust_plus_50");
        addAdjustButton(inv, "adjust_plus_100");
        
        player.openInventory(inv);
    }
    
    private void addAdjustButton(Inventory inv, String buttonName) {
        GuiConfig.GuiSection config = getConfig();
        GuiConfig.ButtonConfig btn = config.getButton(buttonName);
        if (btn != null && btn.getSlot() >= 0) {
            // The lore is used without placeholders, so step buttons cannot show the price.
            inv.setItem(btn.getSlot(), createAdjustButton(btn.getMaterial(), btn.getName(), btn.getLore(), btn.getAdjustment()));
        }
    }

    private ItemStack createButton(Material material, String name, List<String> lore, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(lore);
            }
            NamespacedKey key = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createAdjustButton(Material material, String name, List<String> lore, int adjustment) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // Unlike `createButton`, an empty lore list is skipped as well.
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore);
            }
            NamespacedKey key = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            // Encodes the step after a colon, so -10 becomes "adjust_price:-10".
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, "adjust_price:" + adjustment);
            item.setItemMeta(meta);
        }
        return item;
    }

    public void adjustPrice(Player player, int adjustment) {
        // With no stored price, it steps from 100, the same default the render uses.
        BigDecimal current = playerPrices.getOrDefault(player.getUniqueId(), BigDecimal.valueOf(100));
        BigDecimal newPrice = current.add(BigDecimal.valueOf(adjustment));
        
        // Don't allow negative prices
        if (newPrice.compareTo(BigDecimal.ZERO) < 0) {
            newPrice = BigDecimal.ZERO;
        }
        
        playerPrices.put(player.getUniqueId(), newPrice);
        // Reopens the menu so the price display and confirm text show the new value.
        openWithCurrentPrice(player);
    }
    
    public BigDecimal getCurrentPrice(UUID playerId) {
        // Returns null when nothing is stored; unlike the methods above, it applies no default.
        return playerPrices.get(playerId);
    }
    
    public void clearPrice(UUID playerId) {
        // Removing the entry here is the only way the static map shrinks.
        playerPrices.remove(playerId);
    }

    private static String prettify(String enumName) {
        // Lowercases the name, splits it on underscores and capitalises each word, so IRON_INGOT
        // becomes "Iron Ingot"; empty pieces from double underscores are skipped.
        String lower = enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        String[] parts = lower.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) {
                continue;
            }
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }
}
