// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationOptions: only the members GlobalMarketplace calls.
package org.bukkit.configuration;

/**
 * Options of one configuration. With copyDefaults on, keys and values of the defaults count as
 * present in the configuration itself (and are therefore also written when it is saved).
 */
public class ConfigurationOptions {
    private boolean copyDefaults = false;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
