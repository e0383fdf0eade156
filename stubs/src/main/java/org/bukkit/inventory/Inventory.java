// Stand-in for Bukkit's org.bukkit.inventory.Inventory: a fixed number of slots. As in CraftBukkit,
// getItem and getContents return the stored stacks themselves (changing them changes the
// inventory), while setItem and setContents store copies.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    protected final ItemStack[] items;
    final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    /** The number of slots addItem and firstEmpty use. */
    protected int storageSize() {
        return items.length;
    }

    public int getSize() {
        return items.length;
    }

    public int getMaxStackSize() {
        return 64;
    }

    /** The stack in the slot, or null if it is empty. */
    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    /** The stacks of the slots addItem uses (a player's 36 storage slots). */
    public ItemStack[] getStorageContents() {
        return java.util.Arrays.copyOf(items, storageSize());
    }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    /**
     * Adds the stacks, filling similar partial stacks first and then empty slots. As in Bukkit,
     * the given stacks' amounts may change; the result maps each argument index to what did not fit.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            while (true) {
                int firstPartial = firstPartial(item);
                if (firstPartial == -1) {
                    int firstFree = firstEmpty();
                    if (firstFree == -1) {
                        leftover.put(i, item);
                        break;
                    }
                    int maxSize = Math.min(item.getMaxStackSize(), getMaxStackSize());
                    if (item.getAmount() > maxSize) {
                        ItemStack stack = item.clone();
                        stack.setAmount(maxSize);
                        setItem(firstFree, stack);
                        item.setAmount(item.getAmount() - maxSize);
                    } else {
                        setItem(firstFree, item);
                        break;
                    }
                } else {
                    ItemStack partialItem = getItem(firstPartial);
                    int amount = item.getAmount();
                    int partialAmount = partialItem.getAmount();
                    int maxAmount = Math.min(partialItem.getMaxStackSize(), getMaxStackSize());
                    if (amount + partialAmount <= maxAmount) {
                        partialItem.setAmount(amount + partialAmount);
                        break;
                    }
                    partialItem.setAmount(maxAmount);
                    item.setAmount(amount + partialAmount - maxAmount);
                }
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item) {
        if (item == null) return -1;
        for (int i = 0; i < storageSize(); i++) {
            ItemStack cItem = items[i];
            if (cItem != null && cItem.getAmount() < Math.min(cItem.getMaxStackSize(), getMaxStackSize()) && cItem.isSimilar(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first empty slot, or -1 if there is none. */
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (items[i] == null) return i;
        }
        return -1;
    }
}
