// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: 41 slots as in Bukkit (0-8 hotbar,
// 9-35 main, 36-39 armour, 40 off hand); addItem and firstEmpty use the 36 storage slots.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    private int heldItemSlot = 0;

    public PlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory");
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    /** The held stack, or an AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("hotbar slot must be 0-8");
        }
        heldItemSlot = slot;
    }
}
