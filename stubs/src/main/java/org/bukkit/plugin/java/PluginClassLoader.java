// Stand-in for Bukkit's org.bukkit.plugin.java.PluginClassLoader: the per-plug-in class loader.
// Child-first, like Paper's, so every server gets fresh static state of the plug-in; the server's
// own API (Bukkit, Vault, Geyser stand-ins, Gson, SnakeYAML) always comes from the parent.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;

public final class PluginClassLoader extends URLClassLoader {
    private static final String[] PARENT_FIRST = {
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.",
            "org.bukkit.", "net.milkbowl.", "org.geysermc.", "standin.",
            "com.google.gson.", "org.yaml.snakeyaml.", "org.junit.", "org.opentest4j."
    };

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final Server server;
    private final String name;
    private final File file;
    private final File dataFolder;
    private final Logger logger;
    private JavaPlugin plugin;

    public PluginClassLoader(ClassLoader parent, URL[] urls, Server server, String name, File file, File dataFolder, Logger logger) {
        super(urls, parent);
        this.server = server;
        this.name = name;
        this.file = file;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    private static boolean parentFirst(String className) {
        for (String p : PARENT_FIRST) {
            if (className.startsWith(p)) return true;
        }
        return false;
    }

    /**
     * Bukkit would also search other plug-ins' loaders before failing; here only the jar and the
     * parent are tried.
     */
    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(className)) {
            Class<?> c = findLoadedClass(className);
            if (c == null) {
                if (parentFirst(className)) {
                    c = getParent().loadClass(className);
                } else {
                    try {
                        c = findClass(className);
                    } catch (ClassNotFoundException e) {
                        c = getParent().loadClass(className);
                    }
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String resName) {
        URL url = findResource(resName);
        return url != null ? url : getParent().getResource(resName);
    }

    @Override
    public Enumeration<URL> getResources(String resName) throws IOException {
        List<URL> all = new ArrayList<>(Collections.list(findResources(resName)));
        all.addAll(Collections.list(getParent().getResources(resName)));
        return Collections.enumeration(all);
    }

    /**
     * Bukkit also rejects null or a plug-in from another loader; here only a second call fails.
     */
    synchronized void initialize(JavaPlugin javaPlugin) {
        if (plugin != null) {
            throw new IllegalArgumentException("the plug-in's main class was already created");
        }
        plugin = javaPlugin;
        javaPlugin.init(server, name, file, dataFolder, this, logger);
    }

    /** Enables or disables the plug-in (calling onEnable / onDisable), as Bukkit's loader does. */
    public void setPluginEnabled(boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
