// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration: only the members GlobalMarketplace calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationOptions;
import org.bukkit.configuration.MemorySection;

/**
 * A root configuration that can be written to a file as text.
 */
public abstract class FileConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;
    private final ConfigurationOptions options = new ConfigurationOptions();

    public FileConfiguration() {
        super();
    }

    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationOptions options() {
        return options;
    }

    /** Writes saveToString() as UTF-8, creating the parent folders first. */
    public void save(File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public abstract String saveToString();
}
