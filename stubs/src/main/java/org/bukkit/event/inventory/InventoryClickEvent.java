// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent: a click on a raw slot of a
// view (top inventory first, then the player's).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final ClickType click;
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public ClickType getClick() {
        return click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The item in the clicked slot, or null if it is empty. */
    public ItemStack getCurrentItem() {
        return getView().getItem(rawSlot);
    }

    /** The item on the cursor (AIR when empty). */
    public ItemStack getCursor() {
        return getView().getCursor();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** The number key of a number-key click; the stand-in server makes none, so always -1. */
    public int getHotbarButton() {
        return -1;
    }
}
