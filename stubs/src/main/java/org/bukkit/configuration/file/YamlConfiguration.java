// Stand-in for the Bukkit configuration API (org.bukkit.configuration.file.YamlConfiguration), over snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration stored as YAML. Loading turns nested maps into sections (keys through
 * String.valueOf, split on the path separator set before loading, null values left out); saving writes block-style YAML with the
 * values' own types, preceded by the header as comment lines.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final String COMMENT_PREFIX = "# ";
    private static final String BLANK_CONFIG = "{}\n";
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    public YamlConfiguration() {
    }

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(options().indent());
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setAllowUnicode(true);

        // A plain Representer dumps values by their own types; Bukkit's YamlRepresenter instead
        // writes ConfigurationSerializable values as maps with the "==" type key.
        Representer representer = new Representer(dumperOptions);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), representer, dumperOptions);
        String dump = yaml.dump(toPlainMap(this));

        if (dump.equals(BLANK_CONFIG))
            dump = "";

        return buildHeader() + dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null)
            throw new IllegalArgumentException("Contents cannot be null");

        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setCodePointLimit(64 * 1024 * 1024);
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions));
        Object input;

        try {
            input = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }

        if (input != null && !(input instanceof Map))
            throw new InvalidConfigurationException("Top level is not a Map.");

        clearEntries();

        String header = parseHeader(contents);

        if (!header.isEmpty())
            options().header(header);

        if (input != null)
            fillFrom((Map<?, ?>) input);
    }

    /**
     * The header as comment lines followed by a blank line; the defaults' header is used instead
     * when copyHeader is on and the defaults are a file configuration with a header.
     */
    @Override
    protected String buildHeader() {
        String header = options().header();

        if (options().copyHeader()) {
            Configuration defaults = getDefaults();

            if (defaults instanceof FileConfiguration) {
                String defaultsHeader = ((FileConfiguration) defaults).buildHeader();

                if (defaultsHeader != null && !defaultsHeader.isEmpty())
                    return defaultsHeader;
            }
        }

        if (header == null || header.isEmpty())
            return "";

        StringBuilder sb = new StringBuilder();

        for (String line : header.split("\r?\n", -1))
            sb.append(line.isEmpty() ? "#" : COMMENT_PREFIX + line).append('\n');

        return sb.append('\n').toString();
    }

    /**
     * The comment block at the very top of the text, without the comment marks; "" when the text
     * does not start with a comment or the block runs straight into the first value.
     */
    private static String parseHeader(String contents) {
        String[] lines = contents.split("\r?\n", -1);
        StringBuilder sb = new StringBuilder();
        int i = 0;

        while (i < lines.length && lines[i].startsWith("#")) {
            String line = lines[i].substring(1);

            if (line.startsWith(" "))
                line = line.substring(1);
            if (i > 0)
                sb.append('\n');

            sb.append(line);
            i++;
        }

        // A comment directly above a value belongs to that value, not to the file.
        if (i == 0 || (i < lines.length && !lines[i].trim().isEmpty()))
            return "";

        return sb.toString();
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null)
            options = new YamlConfigurationOptions(this);

        return (YamlConfigurationOptions) options;
    }

    /**
     * A new configuration loaded from the file; empty when the file is missing or cannot be read
     * or parsed (the latter two are logged).
     */
    public static YamlConfiguration loadConfiguration(File file) {
        if (file == null)
            throw new IllegalArgumentException("File cannot be null");

        YamlConfiguration config = new YamlConfiguration();

        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
        }

        return config;
    }

    /**
     * A new configuration loaded from the reader; empty when it cannot be read or parsed.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        if (reader == null)
            throw new IllegalArgumentException("Stream cannot be null");

        YamlConfiguration config = new YamlConfiguration();

        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }

        return config;
    }

    /** Nested plain maps of the section's values (defaults included when copyDefaults is on). */
    private static Map<String, Object> toPlainMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Object value = entry.getValue();

            if (value instanceof ConfigurationSection)
                out.put(entry.getKey(), toPlainMap((ConfigurationSection) value));
            else if (value != null)
                out.put(entry.getKey(), value);
        }

        return out;
    }
}
