package org.braretec.globalMarketplace.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.braretec.globalMarketplace.service.ItemValueService;

/**
 * Shows the market value line on items: the item a player switches to gets it, and, when
 * enabled, opening an inventory refreshes the value lines already on the player's items.
 */
public class ItemValueListener implements Listener {
    private final ItemValueService itemValueService;
    private final boolean autoUpdateOnInventoryOpen;

    public ItemValueListener(ItemValueService itemValueService, boolean autoUpdateOnInventoryOpen) {
        this.itemValueService = itemValueService;
        this.autoUpdateOnInventoryOpen = autoUpdateOnInventoryOpen;
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItem(event.getNewSlot());
        // Set back so the change reaches the inventory even when getItem returned a copy.
        if (itemValueService.addValueLore(item)) {
            player.getInventory().setItem(event.getNewSlot(), item);
        }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Only items that already carry a value line are refreshed.
        if (autoUpdateOnInventoryOpen) {
            itemValueService.updateAllItemsInInventory(event.getPlayer().getInventory());
        }
    }
}
