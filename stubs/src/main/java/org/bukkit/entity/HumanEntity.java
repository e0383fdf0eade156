// Stand-in for Bukkit's org.bukkit.entity.HumanEntity: only the members GlobalMarketplace calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender, InventoryHolder {
    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    PlayerInventory getInventory();

    /** The open view; with no menu open this is the player's own crafting view ("Crafting"), never null. */
    InventoryView getOpenInventory();

    /** Opens the inventory (closing the one that was open first) and returns its view. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The item on the cursor, AIR when empty. */
    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);
}
