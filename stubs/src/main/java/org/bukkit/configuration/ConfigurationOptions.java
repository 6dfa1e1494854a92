// Stand-in for the Bukkit configuration API (org.bukkit.configuration.ConfigurationOptions).
package org.bukkit.configuration;

/**
 * Settings of one configuration: the character that splits paths (default '.') and whether the
 * defaults' entries count as present when listing keys and values (default false).
 */
public class ConfigurationOptions {

    private final Configuration configuration;
    private char pathSeparator = '.';
    private boolean copyDefaults = false;

    protected ConfigurationOptions(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration configuration() {
        return configuration;
    }

    public char pathSeparator() {
        return pathSeparator;
    }

    public ConfigurationOptions pathSeparator(char value) {
        this.pathSeparator = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
