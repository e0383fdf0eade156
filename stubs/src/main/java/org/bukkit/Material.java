// Stand-in for Bukkit's org.bukkit.Material: the materials GlobalMarketplace, its resources and its
// tests name, with the members it calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false, 64),
    // blocks
    STONE(true, 64),
    DIRT(true, 64),
    CHEST(true, 64),
    BARRIER(true, 64),
    LEVER(true, 64),
    REDSTONE_TORCH(true, 64),
    COMPARATOR(true, 64),
    EMERALD_BLOCK(true, 64),
    GREEN_WOOL(true, 64),
    LIME_WOOL(true, 64),
    RED_WOOL(true, 64),
    BLACK_STAINED_GLASS_PANE(true, 64),
    GRAY_STAINED_GLASS_PANE(true, 64),
    SUNFLOWER(true, 64),
    // items
    DIAMOND(false, 64),
    EMERALD(false, 64),
    IRON_INGOT(false, 64),
    GOLD_INGOT(false, 64),
    GOLD_NUGGET(false, 64),
    REDSTONE(false, 64),
    PAPER(false, 64),
    WRITABLE_BOOK(false, 1),
    GRAY_DYE(false, 64),
    LIME_DYE(false, 64),
    APPLE(false, 64),
    ARROW(false, 64),
    CLOCK(false, 64),
    COMPASS(false, 64),
    DIAMOND_SWORD(false, 1);

    private final boolean block;
    private final int maxStackSize;

    Material(boolean block, int maxStackSize) {
        this.block = block;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return this != AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Accepts "diamond", "DIAMOND", "minecraft:diamond" and "Diamond Sword"; null if unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null in this stub, unlike Bukkit, which rejects it with an
        // IllegalArgumentException.
        if (name == null) return null;
        String n = name.trim();
        if (n.toLowerCase(Locale.ROOT).startsWith("minecraft:")) n = n.substring("minecraft:".length());
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
