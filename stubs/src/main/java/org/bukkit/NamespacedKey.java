// Stand-in for Bukkit's org.bukkit.NamespacedKey: only the members GlobalMarketplace calls.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /**
     * Bukkit throws IllegalArgumentException for characters outside its allowed set; this stub
     * accepts any namespace and key, here and in fromString.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** The namespace is the plug-in's name in lower case, as in Bukkit. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "namespace:key" (no namespace means minecraft); null when malformed. */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) return null;
        int i = string.indexOf(':');
        if (i < 0) return minecraft(string);
        if (i == 0 || i == string.length() - 1 || string.indexOf(':', i + 1) >= 0) return null;
        return new NamespacedKey(string.substring(0, i), string.substring(i + 1));
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NamespacedKey)) return false;
        NamespacedKey other = (NamespacedKey) o;
        return namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
