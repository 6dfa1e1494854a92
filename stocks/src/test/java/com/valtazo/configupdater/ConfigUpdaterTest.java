/*
 * Runs ConfigUpdater.update on the real bundled config.yml, which is read from src/main/resources
 * relative to the working directory. The first test writes a partial user config into a temporary
 * folder and updates it. It then parses both files with SnakeYAML and checks that each bundled key
 * exists, that user values survive, that unknown keys are dropped, and that comments and key order
 * come from the bundled text. A second update must leave the file unchanged. The other test covers
 * a missing target file and a missing resource.
 */
package com.valtazo.configupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Updates against the plugin's bundled config.yml, as Stocks does on enable.
 */
class ConfigUpdaterTest {

    /**
     * The updater takes popular-stocks from the user file as it is, and assertHasKeys does not
     * descend into it either.
     */
    private static final List<String> IGNORED = Collections.singletonList("popular-stocks");
    /** A plugin whose only member in use, getResource, serves the bundled resources. */
    private static final Plugin PLUGIN = (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(),
            new Class<?>[] {Plugin.class}, (proxy, method, args) -> method.getName().equals("getResource")
                    ? ConfigUpdaterTest.class.getClassLoader().getResourceAsStream((String) args[0]) : null);

    /**
     * JUnit makes a fresh temporary directory for each test method, so write always starts in an
     * empty folder.
     */
    @TempDir
    Path dir;

    @Test
    void missingKeysAreAddedAndTheUsersValuesKept() throws IOException {
        // Each line is a separate case: a changed string, a key the bundled file lacks, a scalar
        // where a section is expected, a nested list, a quoted value containing ": " and " #" that
        // must stay quoted to survive, and a dotted key in the ignored section.
        File file = write("stock-api-url: \"http://example.test\"\n"
                + "old-key: 1\n"
                + "mysql-info: oops\n"
                + "trading-settings:\n  tax: 0.25\n  whitelist:\n    - TSLA\n"
                + "messages:\n  no-stocks: \"It's: none # really\"\n"
                + "popular-stocks:\n  BRK.B:\n    slot: 7\n");
        ConfigUpdater.update(PLUGIN, "config.yml", file, IGNORED);
        String text = read(file);
        Map<?, ?> result = new Yaml().load(text);
        Map<?, ?> defaults = new Yaml().load(bundled());

        assertHasKeys(defaults, result, "");
        assertEquals("http://example.test", result.get("stock-api-url"));
        Map<?, ?> trading = (Map<?, ?>) result.get("trading-settings");
        // SnakeYAML loads 0.25 as a Double and 5 as an Integer, so these literals compare equal
        // only with those types.
        assertEquals(0.25, trading.get("tax"));
        assertEquals(Collections.singletonList("TSLA"), trading.get("whitelist"));
        // The user file has no cooldown, so this 5 must come from the bundled defaults.
        assertEquals(5, trading.get("cooldown"));
        assertEquals("It's: none # really", ((Map<?, ?>) result.get("messages")).get("no-stocks"));
        // A value where the default has a section: the default section is written.
        assertEquals(defaults.get("mysql-info"), result.get("mysql-info"));
        // Keys the bundled file lacks are dropped.
        assertFalse(result.containsKey("old-key"));
        // The ignored section is the user's alone, a key with a dot included.
        assertEquals(Collections.singletonMap("BRK.B", Collections.singletonMap("slot", 7)), result.get("popular-stocks"));
        // The bundled file's comments and order are kept.
        for (String comment : Arrays.asList("# Stocks configuration.", "\n  # Part of the profit that is taxed", "\n  # Lore labels"))
            assertTrue(text.contains(comment), comment);
        // The user file has no preferred-language at all, so its position before stock-api-url can
        // only come from the bundled order.
        assertTrue(text.indexOf("preferred-language:") < text.indexOf("stock-api-url:"));

        // Updating an already updated file must write exactly the same text.
        ConfigUpdater.update(PLUGIN, "config.yml", file, IGNORED);
        assertEquals(text, read(file));
    }

    @Test
    void aMissingFileGetsTheBundledTextAndAMissingResourceFails() throws IOException {
        // The sub folder does not exist yet, so update has to create it before writing.
        File file = dir.resolve("sub/config.yml").toFile();
        ConfigUpdater.update(PLUGIN, "config.yml", file, IGNORED);
        assertEquals(bundled(), read(file));

        // The proxy returns null from getResource for a resource the classpath lacks, and update
        // reports that as an IOException.
        assertThrows(IOException.class, () -> ConfigUpdater.update(PLUGIN, "missing.yml", file, IGNORED));
    }

    /**
     * Walks every nested default section and builds dotted paths such as trading-settings.tax for
     * failure messages.
     */
    private static void assertHasKeys(Map<?, ?> defaults, Map<?, ?> actual, String path) {
        for (Map.Entry<?, ?> entry : defaults.entrySet()) {
            String key = path + entry.getKey();
            assertTrue(actual.containsKey(entry.getKey()), "missing " + key);
            if (entry.getValue() instanceof Map && !key.equals("popular-stocks"))
                assertHasKeys((Map<?, ?>) entry.getValue(), (Map<?, ?>) actual.get(entry.getKey()), key + ".");
        }
    }

    private File write(String text) throws IOException {
        Path file = dir.resolve("config.yml");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file.toFile();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String bundled() throws IOException {
        // This reads from the file system rather than the classpath, so the module folder must be
        // the working directory.
        return new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), StandardCharsets.UTF_8);
    }
}
