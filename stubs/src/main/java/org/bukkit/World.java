// Stand-in for Bukkit's org.bukkit.World: only the members GlobalMarketplace calls.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {
    /** Drops an item at the location; the stand-in world holds nothing, so the item is gone. */
    void dropItemNaturally(Location location, ItemStack item);
}
