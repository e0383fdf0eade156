// Stand-in for Bukkit's org.bukkit.inventory.InventoryHolder: something that owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
}
