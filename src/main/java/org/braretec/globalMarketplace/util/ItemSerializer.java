package org.braretec.globalMarketplace.util;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Turns item stacks into Base64 strings and back, using Paper's byte serialisation. The strings
 * are what listings, deliveries and the database store.
 */
public final class ItemSerializer {

    private ItemSerializer() {
    }

    public static String toBase64(ItemStack item) {
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    /**
     * Never returns null. Text that is not Base64, or bytes that are not a serialised item, throw
     * IllegalArgumentException.
     */
    public static ItemStack fromBase64(String data) {
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
    }
}
