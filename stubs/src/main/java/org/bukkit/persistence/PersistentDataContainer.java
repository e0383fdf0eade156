// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataContainer: typed values by key on an
// item's meta.
package org.bukkit.persistence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value are all needed");
        }
        values.put(key, type.toPrimitive(value));
    }

    /** The value, or null if none; a value of another type is an error, as in Bukkit. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(v));
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** The raw stored values (String, Integer, Long or Double), for copying and serialising. */
    public Map<NamespacedKey, Object> getRawValues() {
        return Collections.unmodifiableMap(values);
    }

    /** Stores a raw value as read back from a serialised item. */
    public void putRaw(NamespacedKey key, Object value) {
        values.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer && values.equals(((PersistentDataContainer) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
