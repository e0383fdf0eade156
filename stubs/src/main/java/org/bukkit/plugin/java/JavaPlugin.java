// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: the plug-in base class with its data
// folder, config.yml handling, bundled resources, logger and plugin.yml commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Bukkit's class also has getDescription, getPluginLoader, getFile, getClassLoader, onLoad,
 * onCommand and more, none of which exist in this stub.
 */
public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled = false;
    private Server server;
    private String name;
    private File file;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration newConfig;
    private File configFile;

    /** Like Bukkit, a plug-in can only be created by its plug-in class loader. */
    public JavaPlugin() {
        ClassLoader loader = getClass().getClassLoader();
        if (!(loader instanceof PluginClassLoader)) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        ((PluginClassLoader) loader).initialize(this);
    }

    /**
     * Bukkit's init takes the plug-in loader and description and makes its own PluginLogger; here
     * the name and logger come from the class loader.
     */
    final void init(Server server, String name, File file, File dataFolder, ClassLoader classLoader, Logger logger) {
        this.server = server;
        this.name = name;
        this.file = file;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        this.configFile = new File(dataFolder, "config.yml");
    }

    @Override
    public final String getName() {
        return name;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    /** Sets the state and calls onEnable / onDisable when it changes, as Bukkit does. */
    protected final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    /** Loads config.yml from the data folder, with the bundled config.yml as defaults. */
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defConfigStream = getResource("config.yml");
        if (defConfigStream == null) {
            return;
        }
        newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)));
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a bundled resource into the data folder; an existing file is kept unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        // Unlike Bukkit, backslashes in the path are not turned into slashes and an empty path is
        // not rejected before the lookup.
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("No resource " + resourcePath + " in " + file);
        }
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream src = in) {
            if (outFile.exists() && !replace) {
                logger.log(Level.WARNING, "Not saving " + resourcePath + ": " + outFile + " already exists");
                return;
            }
            outFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(outFile)) {
                src.transferTo(out);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Saving " + resourcePath + " to " + outFile + " failed", ex);
        }
    }

    /** A bundled resource of the plug-in, or null. */
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /** The plugin.yml command with this name or alias that belongs to this plug-in, or null. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        }
        if (command != null && command.getPlugin() == this) {
            return command;
        }
        return null;
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override
    public String toString() {
        return getName();
    }
}
