// Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta: display name, lore, enchantments, item
// flags and persistent data. ItemStack hands out and stores copies of it, as Bukkit does.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer persistentDataContainer = new PersistentDataContainer();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** The display name, or "" when there is none (as in Paper). */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    /** null or "" removes the display name. */
    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    public boolean hasLore() {
        return lore != null;
    }

    /** A copy of the lore, or null when there is none. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** null or an empty list removes the lore. */
    public void setLore(List<String> lore) {
        if (lore == null || lore.isEmpty()) {
            this.lore = null;
        } else {
            this.lore = new ArrayList<>();
            for (String line : lore) this.lore.add(line == null ? "" : line);
        }
    }

    public boolean hasEnchants() {
        return !enchantments.isEmpty();
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchantments));
    }

    /** Adds the enchantment; outside 1..max only with ignoreLevelRestriction. True if it changed the meta. */
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (ignoreLevelRestriction || (level >= ench.getStartLevel() && level <= ench.getMaxLevel())) {
            Integer old = enchantments.put(ench, level);
            return old == null || old != level;
        }
        return false;
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(EnumSet.copyOf(flags));
    }

    /** The container of this meta; changes show once the meta is set back on the item. */
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentDataContainer;
    }

    /** True if nothing is set. */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchantments.isEmpty() && flags.isEmpty() && persistentDataContainer.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchantments = new LinkedHashMap<>(enchantments);
            copy.flags = EnumSet.copyOf(flags);
            copy.persistentDataContainer = new PersistentDataContainer();
            for (Map.Entry<NamespacedKey, Object> e : persistentDataContainer.getRawValues().entrySet()) {
                copy.persistentDataContainer.putRaw(e.getKey(), e.getValue());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemMeta)) return false;
        ItemMeta m = (ItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchantments.equals(m.enchantments) && flags.equals(m.flags)
                && persistentDataContainer.equals(m.persistentDataContainer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchantments, flags, persistentDataContainer);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ItemMeta{");
        if (displayName != null) sb.append("display-name=").append(displayName).append(", ");
        if (lore != null) sb.append("lore=").append(lore).append(", ");
        if (!enchantments.isEmpty()) sb.append("enchants=").append(enchantments).append(", ");
        if (!flags.isEmpty()) sb.append("flags=").append(flags).append(", ");
        if (!persistentDataContainer.isEmpty()) sb.append("pdc=").append(persistentDataContainer.getRawValues()).append(", ");
        if (sb.length() > 9) sb.setLength(sb.length() - 2);
        return sb.append('}').toString();
    }
}
