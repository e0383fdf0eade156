// Stand-in for Bukkit's org.bukkit.configuration.MemorySection: only the members GlobalMarketplace calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in memory. Values live in an ordered map; a nested section is itself a
 * MemorySection stored as a value. Paths are split at '.'.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** Constructor for a root configuration. */
    protected MemorySection() {
        // A root that is not a Configuration fails here with ClassCastException; Bukkit checks
        // this and throws IllegalStateException.
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.addAll(defaults.getKeys(deep));
            }
        }
        mapChildrenKeys(result, this, "", deep);
        return result;
    }

    private static void mapChildrenKeys(Set<String> output, MemorySection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String path = prefix + entry.getKey();
            output.add(path);
            // A stored section that is not a MemorySection is listed but not descended into here,
            // where Bukkit lists its keys too.
            if (deep && entry.getValue() instanceof MemorySection) {
                mapChildrenKeys(output, (MemorySection) entry.getValue(), path + ".", true);
            }
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.putAll(defaults.getValues(deep));
            }
        }
        mapChildrenValues(result, this, "", deep);
        return result;
    }

    private static void mapChildrenValues(Map<String, Object> output, MemorySection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String path = prefix + entry.getKey();
            output.remove(path);
            output.put(path, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection) {
                mapChildrenValues(output, (MemorySection) entry.getValue(), path + ".", true);
            }
        }
    }

    /** isSet looks at the defaults only when copyDefaults is on. */
    public boolean isSet(String path) {
        if (root.options().copyDefaults()) {
            return get(path) != null;
        }
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /** Walks the section's own values only; def is returned when anything on the way is missing. */
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        int start = 0;
        int dot;
        // Paths are always split at '.' in this stub, while Bukkit uses the root's configurable
        // path separator; this walk also reads only this section's own map, where Bukkit walks
        // through getConfigurationSection and so creates empty sections here for nodes found only
        // in the defaults.
        while ((dot = path.indexOf('.', start)) != -1) {
            Object node = section.map.get(path.substring(start, dot));
            if (!(node instanceof MemorySection)) {
                return def;
            }
            section = (MemorySection) node;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    /** Intermediate nodes that are not sections are replaced by sections; null removes the value. */
    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            ConfigurationSection sub = section.getConfigurationSection(node);
            if (sub == null) {
                if (value == null) {
                    return;
                }
                sub = section.createSection(node);
            }
            section = (MemorySection) sub;
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    /** Creates an empty section at path, replacing whatever value was there. */
    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            ConfigurationSection sub = section.getConfigurationSection(node);
            section = (MemorySection) (sub == null ? section.createSection(node) : sub);
            start = dot + 1;
        }
        String key = path.substring(start);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, result);
        return result;
    }

    /**
     * A section present only in the defaults is answered with a new empty section created at the
     * same path here, as Bukkit does.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
        }
        value = get(path, getDefault(path));
        return value instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public List<?> getList(String path) {
        Object def = getDefault(path);
        Object value = get(path, def instanceof List ? def : null);
        return value instanceof List ? (List<?>) value : (def instanceof List ? (List<?>) def : null);
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** Strings and primitive wrappers become strings; other entries are skipped. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object o : list) {
            // Any Number is kept here, BigInteger and BigDecimal included, where Bukkit keeps only
            // the primitive wrapper types.
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    /** The value the root's defaults hold for path (relative to this section), or null. */
    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    private ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        Object section = defaults.get(fullPath);
        return section instanceof ConfigurationSection ? (ConfigurationSection) section : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
