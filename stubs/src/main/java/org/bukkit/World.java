// Stand-in for Bukkit's org.bukkit.World: only the members GlobalMarketplace calls.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    /** Drops an item at the location; the stand-in server reports it (there is no world to hold it). */
    void dropItemNaturally(Location location, ItemStack item);
}
