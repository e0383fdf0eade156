// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection: only the members GlobalMarketplace calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values addressed by dotted paths ("a.b.c"). Reads fall back to the root's defaults
 * where Bukkit does so.
 */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    boolean isList(String path);

    List<String> getStringList(String path);
}
