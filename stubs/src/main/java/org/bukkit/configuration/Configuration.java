// Stand-in for Bukkit's org.bukkit.configuration.Configuration: only the members GlobalMarketplace calls.
package org.bukkit.configuration;

/**
 * The root section of a configuration, which may carry a second configuration as its defaults.
 */
public interface Configuration extends ConfigurationSection {

    Configuration getDefaults();

    ConfigurationOptions options();
}
