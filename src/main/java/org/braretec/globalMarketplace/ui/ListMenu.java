/*
 * Builds the listing-type chooser: an inventory sized and titled from the list_menu section of the
 * GUI configuration, holding the fixed and auction buttons where they are configured. Each button
 * item carries an action string under the plugin's gmarket_action persistent-data key, so the item
 * records which choice it stands for apart from its display name.
 */
package org.braretec.globalMarketplace.ui;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;

public class ListMenu {
    
    /**
     * Fetches the section anew on every call, so opens after a GuiConfig reload use the new
     * layout.
     */
    private static GuiConfig.GuiSection getConfig() {
        return GuiConfig.getInstance().getSection("list_menu");
    }
    
    public static String getTitle() {
        return getConfig().getTitle();
    }

    public void open(Player player) {
        GuiConfig.GuiSection config = getConfig();
        int rows = config.getRows();
        // Size is rows times 9, e.g. the default 6 rows give 54 slots; the player is the owner.
        Inventory inv = Bukkit.createInventory(player, rows * 9, getTitle());
        
        // Add list buttons
        GuiConfig.ButtonConfig fixedBtn = config.getButton("fixed");
        // Buttons missing from the config or without a slot (-1) are not placed; name and material
        // come from the config, while lore is not applied.
        if (fixedBtn != null && fixedBtn.getSlot() >= 0) {
            inv.setItem(fixedBtn.getSlot(), createButton(fixedBtn.getMaterial(), fixedBtn.getName(), "list_fixed"));
        }
        
        GuiConfig.ButtonConfig auctionBtn = config.getButton("auction");
        if (auctionBtn != null && auctionBtn.getSlot() >= 0) {
            inv.setItem(auctionBtn.getSlot(), createButton(auctionBtn.getMaterial(), auctionBtn.getName(), "list_auction"));
        }
        
        player.openInventory(inv);
    }
    
    /**
     * If the material yields no item meta, the item is returned without a name or action tag.
     */
    private ItemStack createButton(Material material, String name, String action) {
        ItemStack it = new ItemStack(material);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(keyAction, PersistentDataType.STRING, action);
            it.setItemMeta(meta);
        }
        return it;
    }
}
