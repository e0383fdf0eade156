// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryDragEvent: the cursor stack spread over
// several raw slots.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> addedItems;
    private final ItemStack oldCursor;
    private final ItemStack newCursor;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.addedItems = slots;
    }

    public Set<Integer> getRawSlots() {
        return Collections.unmodifiableSet(addedItems.keySet());
    }

    /** What the cursor will hold after the drag, or null. */
    public ItemStack getCursor() {
        return newCursor;
    }

    /** A copy of the cursor stack before the drag. */
    public ItemStack getOldCursor() {
        return oldCursor.clone();
    }
}
