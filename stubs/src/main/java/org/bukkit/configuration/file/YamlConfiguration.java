// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration: only the members GlobalMarketplace calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written as YAML (SnakeYAML). Maps in the document become
 * sections; everything else, including lists of maps, is kept as the plain value SnakeYAML gives.
 */
public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
        super();
    }

    /** Block-style YAML of the sections as nested maps. */
    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setSplitLines(false);
        Yaml yaml = new Yaml(new Representer(dumperOptions), dumperOptions);
        Map<String, Object> values = toPlain(this);
        if (values.isEmpty()) {
            return "";
        }
        return yaml.dump(values);
    }

    private static Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            out.put(entry.getKey(), toPlainValue(entry.getValue()));
        }
        return out;
    }

    private static Object toPlainValue(Object value) {
        if (value instanceof ConfigurationSection) {
            return toPlain((ConfigurationSection) value);
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) value) {
                out.add(toPlainValue(o));
            }
            return out;
        }
        if (value instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.put(entry.getKey(), toPlainValue(entry.getValue()));
            }
            return out;
        }
        return value;
    }

    /** Replaces the contents with the YAML in contents; throws if it is not valid or not a map. */
    private void loadFromString(String contents) {
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        Object input = yaml.load(contents);
        for (String key : new ArrayList<>(getKeys(false))) {
            set(key, null);
        }
        if (input == null) {
            return;
        }
        if (!(input instanceof Map)) {
            throw new IllegalArgumentException("Top level is not a Map.");
        }
        convertMapsToSections((Map<?, ?>) input, this);
    }

    private static void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map) {
                convertMapsToSections((Map<?, ?>) value, section.createSection(key));
            } else {
                section.set(key, value);
            }
        }
    }

    private static String read(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        try (Reader r = reader) {
            while ((n = r.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        }
        return sb.toString();
    }

    /** A missing file gives an empty configuration; an unreadable or broken one is logged to stderr. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(read(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)));
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) {
            System.err.println("[SEVERE] Cannot load " + file + ": " + e);
        }
        return config;
    }

    /** The reader is read to the end and closed; broken YAML is logged to stderr. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(read(reader));
        } catch (Exception e) {
            System.err.println("[SEVERE] Cannot load configuration from stream: " + e);
        }
        return config;
    }
}
