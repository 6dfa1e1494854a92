// Stand-in for the Bukkit configuration API (org.bukkit.configuration.Configuration).
package org.bukkit.configuration;

import java.util.Map;

/**
 * The root section of a configuration tree, which may carry a second configuration of defaults.
 */
public interface Configuration extends ConfigurationSection {

    @Override
    void addDefault(String path, Object value);

    void addDefaults(Map<String, Object> defaults);

    void addDefaults(Configuration defaults);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
