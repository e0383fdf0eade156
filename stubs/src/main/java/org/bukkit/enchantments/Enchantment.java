// Stand-in for Bukkit's org.bukkit.enchantments.Enchantment: a few enchantments by key, with the
// members GlobalMarketplace calls.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = register("protection", 4);
    public static final Enchantment SHARPNESS = register("sharpness", 5);
    public static final Enchantment EFFICIENCY = register("efficiency", 5);
    public static final Enchantment SILK_TOUCH = register("silk_touch", 1);
    public static final Enchantment FORTUNE = register("fortune", 3);
    public static final Enchantment LOOTING = register("looting", 3);
    public static final Enchantment UNBREAKING = register("unbreaking", 3);
    public static final Enchantment MENDING = register("mending", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment register(String name, int maxLevel) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(name), maxLevel);
        BY_KEY.put(e.key, e);
        return e;
    }

    /** The enchantment with this key, or null. */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getStartLevel() {
        return 1;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
