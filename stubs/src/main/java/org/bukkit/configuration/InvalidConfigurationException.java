// Stand-in for the Bukkit configuration API (org.bukkit.configuration.InvalidConfigurationException).
package org.bukkit.configuration;

/**
 * Thrown when a configuration's text cannot be read as a configuration (bad YAML, or a top level
 * that is not a map).
 */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException() {
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
