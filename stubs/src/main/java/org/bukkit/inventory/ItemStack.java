// Stand-in for Bukkit's org.bukkit.inventory.ItemStack: material, amount and meta, with Paper's
// serializeAsBytes / deserializeBytes (here: UTF-8 JSON written with Gson, a real round trip).
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (a new empty one if none is set); null for AIR. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** Stores a copy of the meta; null removes it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null || itemMeta.isEmpty() ? null : itemMeta.clone();
        // Always true here; Bukkit returns false when the meta cannot apply to the material.
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Collections.emptyMap() : meta.getEnchants();
    }

    /** Same material and meta; the amount may differ. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.type && hasItemMeta() == stack.hasItemMeta() && (!hasItemMeta() || meta.equals(stack.meta));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ItemStack)) return false;
        ItemStack stack = (ItemStack) obj;
        return amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        String s = "ItemStack{" + type.name() + " x " + amount;
        if (hasItemMeta()) s += ", " + meta;
        return s + "}";
    }

    /** Paper: the item as bytes that deserializeBytes reads back. AIR cannot be serialised. */
    public byte[] serializeAsBytes() {
        if (type.isAir()) throw new IllegalArgumentException("air cannot be serialized");
        JsonObject root = new JsonObject();
        root.addProperty("type", type.name());
        root.addProperty("amount", amount);
        if (hasItemMeta()) {
            JsonObject m = new JsonObject();
            if (meta.hasDisplayName()) m.addProperty("display-name", meta.getDisplayName());
            if (meta.hasLore()) {
                JsonArray lore = new JsonArray();
                for (String line : meta.getLore()) lore.add(line);
                m.add("lore", lore);
            }
            if (meta.hasEnchants()) {
                JsonObject ench = new JsonObject();
                for (Map.Entry<Enchantment, Integer> e : meta.getEnchants().entrySet()) {
                    ench.addProperty(e.getKey().getKey().toString(), e.getValue());
                }
                m.add("enchants", ench);
            }
            if (!meta.getItemFlags().isEmpty()) {
                JsonArray flags = new JsonArray();
                for (ItemFlag f : meta.getItemFlags()) flags.add(f.name());
                m.add("flags", flags);
            }
            if (!meta.getPersistentDataContainer().isEmpty()) {
                JsonObject pdc = new JsonObject();
                for (Map.Entry<NamespacedKey, Object> e : meta.getPersistentDataContainer().getRawValues().entrySet()) {
                    JsonObject v = new JsonObject();
                    v.addProperty("type", e.getValue().getClass().getSimpleName());
                    v.add("value", e.getValue() instanceof String ? new JsonPrimitive((String) e.getValue()) : new JsonPrimitive((Number) e.getValue()));
                    pdc.add(e.getKey().toString(), v);
                }
                m.add("pdc", pdc);
            }
            root.add("meta", m);
        }
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Paper: reads bytes written by serializeAsBytes; anything else is an IllegalArgumentException. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) throw new IllegalArgumentException("no item bytes");
        try {
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            Material type = Material.valueOf(root.get("type").getAsString());
            ItemStack item = new ItemStack(type, root.get("amount").getAsInt());
            JsonObject m = root.has("meta") ? root.getAsJsonObject("meta") : null;
            if (m != null) {
                ItemMeta meta = new ItemMeta();
                if (m.has("display-name")) meta.setDisplayName(m.get("display-name").getAsString());
                if (m.has("lore")) {
                    List<String> lore = new java.util.ArrayList<>();
                    for (JsonElement line : m.getAsJsonArray("lore")) lore.add(line.getAsString());
                    meta.setLore(lore);
                }
                if (m.has("enchants")) {
                    for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("enchants").entrySet()) {
                        Enchantment ench = Enchantment.getByKey(NamespacedKey.fromString(e.getKey()));
                        if (ench == null) throw new IllegalArgumentException("Unknown enchantment " + e.getKey());
                        meta.addEnchant(ench, e.getValue().getAsInt(), true);
                    }
                }
                if (m.has("flags")) {
                    for (JsonElement f : m.getAsJsonArray("flags")) meta.addItemFlags(ItemFlag.valueOf(f.getAsString()));
                }
                if (m.has("pdc")) {
                    Map<NamespacedKey, Object> raw = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("pdc").entrySet()) {
                        NamespacedKey key = NamespacedKey.fromString(e.getKey());
                        JsonObject v = e.getValue().getAsJsonObject();
                        JsonElement value = v.get("value");
                        Object o;
                        switch (v.get("type").getAsString()) {
                            case "String": o = value.getAsString(); break;
                            case "Integer": o = value.getAsInt(); break;
                            case "Long": o = value.getAsLong(); break;
                            case "Double": o = value.getAsDouble(); break;
                            default: throw new IllegalArgumentException("Unknown data type " + v.get("type"));
                        }
                        if (key == null) throw new IllegalArgumentException("Bad key " + e.getKey());
                        raw.put(key, o);
                    }
                    for (Map.Entry<NamespacedKey, Object> e : raw.entrySet()) meta.getPersistentDataContainer().putRaw(e.getKey(), e.getValue());
                }
                item.setItemMeta(meta);
            }
            return item;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Cannot deserialize item: " + e.getMessage(), e);
        }
    }
}
