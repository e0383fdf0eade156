// Stand-in for Bukkit's org.bukkit.enchantments.Enchantment: the enchantment GlobalMarketplace names,
// by key, with the members it calls.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    /**
     * The only registered enchantment: getByKey gives null for any other vanilla key, unlike
     * Bukkit, which registers all of them.
     */
    public static final Enchantment UNBREAKING = register("unbreaking", 3);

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
