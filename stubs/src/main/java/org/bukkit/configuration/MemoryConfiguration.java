// Stand-in for the Bukkit configuration API (org.bukkit.configuration.MemoryConfiguration).
package org.bukkit.configuration;

import java.util.Map;

/**
 * A configuration held only in memory, with optional defaults.
 */
public class MemoryConfiguration extends MemorySection implements Configuration {

    protected Configuration defaults;
    protected MemoryConfigurationOptions options;

    public MemoryConfiguration() {
    }

    public MemoryConfiguration(Configuration defaults) {
        this.defaults = defaults;
    }

    /**
     * Sets a default value, creating the defaults configuration (with this configuration's
     * current path separator) when there is none yet.
     */
    @Override
    public void addDefault(String path, Object value) {
        if (path == null)
            throw new IllegalArgumentException("Path may not be null");

        if (defaults == null)
            defaults = new MemoryConfiguration();

        defaults.options().pathSeparator(options().pathSeparator());
        defaults.set(path, value);
    }

    @Override
    public void addDefaults(Map<String, Object> defaults) {
        if (defaults == null)
            throw new IllegalArgumentException("Defaults may not be null");

        for (Map.Entry<String, Object> entry : defaults.entrySet())
            addDefault(entry.getKey(), entry.getValue());
    }

    /**
     * Adds every value of the given configuration as a default. Leaf values are added one by one
     * so that sections already among the defaults are merged, not replaced.
     */
    @Override
    public void addDefaults(Configuration defaults) {
        if (defaults == null)
            throw new IllegalArgumentException("Defaults may not be null");

        char ownSeparator = options().pathSeparator();
        char otherSeparator = defaults.options().pathSeparator();

        for (Map.Entry<String, Object> entry : defaults.getValues(true).entrySet()) {
            Object value = entry.getValue();

            if (value instanceof ConfigurationSection && !((ConfigurationSection) value).getKeys(false).isEmpty())
                continue;

            addDefault(entry.getKey().replace(otherSeparator, ownSeparator), value);
        }
    }

    @Override
    public void setDefaults(Configuration defaults) {
        if (defaults == null)
            throw new IllegalArgumentException("Defaults may not be null");

        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationSection getParent() {
        return null;
    }

    @Override
    public MemoryConfigurationOptions options() {
        if (options == null)
            options = new MemoryConfigurationOptions(this);

        return options;
    }
}
