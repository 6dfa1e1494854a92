package com.valtazo.configupdater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Brings a configuration file in line with the one bundled in the plugin jar. The result follows
 * the bundled file line by line, so its order and comments are kept: keys the file lacks get the
 * bundled value, values the user set are written in place of the bundled ones, and keys the bundled
 * file doesn't have are dropped. An ignored section is written as the user has it, whole.
 */
public final class ConfigUpdater {

    /**
     * Separates the keys of a path. It can't be part of a key, so keys may hold dots.
     */
    private static final char SEPARATOR = '\u001F';
    /**
     * Spaces added per nesting level when the entries of a user's section are written out one by
     * one.
     */
    private static final int INDENT = 2;

    private ConfigUpdater() {
    }

    /**
     * @param plugin          the plugin that bundles the resource
     * @param resourceName    the bundled file, for example "config.yml"
     * @param toUpdate        the file on disk; it is created if missing
     * @param ignoredSections full paths (keys joined with '.') of sections that are kept as the user
     *                        has them
     * @throws IOException if a file can't be read or written, the resource is missing or the
     *                     user's file isn't valid YAML
     */
    public static void update(Plugin plugin, String resourceName, File toUpdate, List<String> ignoredSections) throws IOException {
        String resourceText;

        try (InputStream in = plugin.getResource(resourceName)) {
            if (in == null)
                throw new IOException("The plugin has no resource named " + resourceName);

            resourceText = read(in);
        }

        // A missing file reads as empty text, so every key keeps the bundled text and the file is
        // then written.
        String userText = toUpdate.exists() ? new String(Files.readAllBytes(toUpdate.toPath()), StandardCharsets.UTF_8) : "";
        YamlConfiguration defaults = load(resourceText, resourceName);
        YamlConfiguration user = load(userText, toUpdate.getPath());
        List<String> ignored = new ArrayList<>();

        if (ignoredSections != null) {
            for (String section : ignoredSections) {
                // Dots become SEPARATOR to match the paths the configurations are keyed with, so
                // an ignored path can't name a key that itself holds a dot.
                ignored.add(section.replace('.', SEPARATOR));
            }
        }

        String updated = new Merger(lines(resourceText), defaults, user, ignored).merge();

        // A file that is already up to date isn't rewritten.
        if (updated.equals(userText))
            return;

        // The absolute form gives a bare file name such as "config.yml" a parent folder to check.
        File parent = toUpdate.getAbsoluteFile().getParentFile();

        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Couldn't create the folder " + parent);

        Files.write(toUpdate.toPath(), updated.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;

        // Bytes are decoded only once all are read, so a UTF-8 character split across two buffers
        // stays whole.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static YamlConfiguration load(String text, String name) throws IOException {
        YamlConfiguration configuration = newConfiguration();

        try {
            configuration.loadFromString(text);
        } catch (InvalidConfigurationException e) {
            throw new IOException(name + " is not valid YAML", e);
        }

        return configuration;
    }

    private static YamlConfiguration newConfiguration() {
        YamlConfiguration configuration = new YamlConfiguration();
        // Every configuration here uses SEPARATOR, so a key holding a dot stays one key and the
        // paths built by Merger match.
        configuration.options().pathSeparator(SEPARATOR);
        return configuration;
    }

    private static List<String> lines(String text) {
        // One trailing newline is dropped because appendLine ends every line with one: "a: 1\n"
        // gives ["a: 1"] and is written back as "a: 1\n". The -1 keeps further empty lines, so "a:
        // 1\n\n" gives ["a: 1", ""].
        String normalised = text.replace("\r\n", "\n").replace('\r', '\n');

        if (normalised.endsWith("\n"))
            normalised = normalised.substring(0, normalised.length() - 1);

        return new ArrayList<>(Arrays.asList(normalised.split("\n", -1)));
    }

    /**
     * Walks the bundled file's lines and writes the result.
     */
    private static final class Merger {

        private final List<String> resource;
        private final YamlConfiguration defaults;
        private final YamlConfiguration user;
        private final List<String> ignored;
        private final StringBuilder out = new StringBuilder();
        /**
         * The open sections above the current line: their indents and paths.
         */
        private final List<Integer> indents = new ArrayList<>();
        private final List<String> paths = new ArrayList<>();

        private Merger(List<String> resource, YamlConfiguration defaults, YamlConfiguration user, List<String> ignored) {
            this.resource = resource;
            this.defaults = defaults;
            this.user = user;
            this.ignored = ignored;
        }

        private String merge() {
            int i = 0;

            while (i < resource.size()) {
                String line = resource.get(i);
                String trimmed = line.trim();

                // Comments, blank lines and anything that isn't a "key:" line are copied as they are.
                String key = trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-") ? null : parseKey(trimmed);

                if (key == null) {
                    appendLine(line);
                    i++;
                    continue;
                }

                int indent = indentOf(line);

                // A key at the same or a smaller indent closes the sections it isn't under. With
                // indents [0, 2], a key at indent 2 leaves [0].
                while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                    indents.remove(indents.size() - 1);
                    paths.remove(paths.size() - 1);
                }

                String path = paths.isEmpty() ? key : paths.get(paths.size() - 1) + SEPARATOR + key;
                // The value's lines run from i up to end, exclusive; a one-line value gives end ==
                // i + 1.
                int end = endOfValue(i, indent);
                boolean inlineValue = hasInlineValue(trimmed);

                if (isIgnored(path)) {
                    // Written whole as the user has it; the bundled entries are only used when the
                    // user has no such section.
                    Object userValue = user.contains(path) ? toPlain(user, path) : null;

                    // A section equal to the bundled one keeps the bundled lines, comments
                    // included.
                    if (userValue == null || userValue.equals(toPlain(defaults, path)))
                        appendLines(i, end);
                    else
                        appendValue(indent, key, userValue, null);

                    i = end;
                    continue;
                }

                // A flow section such as "a: {b: 1}" has its value on the key's line, so it isn't
                // opened; it is handled as one value below.
                if (defaults.isConfigurationSection(path) && !inlineValue) {
                    // A section: its own line is kept and its keys follow as lines of their own.
                    appendLine(line);
                    indents.add(indent);
                    paths.add(path);
                    i++;
                    continue;
                }

                if (!defaults.contains(path) && !inlineValue) {
                    // Not a key that was read from the bundled file (an unusual key form); it is
                    // kept as written, and so are the lines under it.
                    appendLines(i, end);
                    i = end;
                    continue;
                }

                Object defaultValue = toPlain(defaults, path);
                Object userValue = user.contains(path) ? toPlain(user, path) : null;

                // The two instanceof results are compared as booleans: if they differ, one side is
                // a section and the other isn't.
                if (userValue == null || Objects.equals(userValue, defaultValue)
                        || userValue instanceof Map != defaultValue instanceof Map) {
                    // The bundled text is kept for a default value, and when the user's value is
                    // of another kind (a section for a value or the reverse).
                    appendLines(i, end);
                } else {
                    // A trailing comment is kept only when the bundled value takes a single line.
                    appendValue(indent, key, userValue, end - i == 1 ? trailingComment(trimmed) : null);
                }

                i = end;
            }

            return out.toString();
        }

        private boolean isIgnored(String path) {
            return ignored.contains(path);
        }

        /**
         * @return the index of the first line after the value of the key on line start
         */
        private int endOfValue(int start, int indent) {
            // end moves only past lines of the value, so blank lines and comments after its last
            // line are left for merge to copy as lines of their own.
            int end = start + 1;
            int i = start + 1;

            while (i < resource.size()) {
                String line = resource.get(i);
                String trimmed = line.trim();

                // Blank lines and comments belong to the value only if more of the value follows
                // them.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    i++;
                    continue;
                }

                int lineIndent = indentOf(line);
                boolean deeper = lineIndent > indent;
                // A list may sit at its key's own indent, as in "a:" followed by "- x"; such items
                // still belong to the value.
                boolean sameIndentListItem = lineIndent == indent && (trimmed.equals("-") || trimmed.startsWith("- "));

                if (!deeper && !sameIndentListItem)
                    break;

                i++;
                end = i;
            }

            return end;
        }

        /**
         * Writes "key: value" in YAML at the given indent, dumped by YamlConfiguration.
         */
        private void appendValue(int indent, String key, Object value, String comment) {
            StringBuilder indentText = new StringBuilder();

            for (int i = 0; i < indent; i++) {
                indentText.append(' ');
            }

            List<String> dumped = dump(key, value);

            for (int i = 0; i < dumped.size(); i++) {
                String line = dumped.get(i);

                // The comment is added only to a one-line dump, so it never lands inside a
                // multi-line value.
                if (i == 0 && comment != null && dumped.size() == 1)
                    line = line + " " + comment;

                // Empty lines get no indent, so they carry no trailing spaces.
                appendLine(line.isEmpty() ? line : indentText + line);
            }
        }

        private List<String> dump(String key, Object value) {
            if (value instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) value;

                // An empty section is written as {} so it stays a section when read back.
                if (map.isEmpty())
                    return dumpLeaf(key, new LinkedHashMap<>());

                List<String> dumped = new ArrayList<>();
                // dumpLeaf(key, "") gives a line like "key: ''". The empty value holds no colon,
                // so the last colon is the key's: "key: ''" becomes "key:".
                String header = dumpLeaf(key, "").get(0);
                // The key as YAML writes it, with the empty value after the colon left out.
                dumped.add(header.substring(0, header.lastIndexOf(':') + 1));

                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // Each level adds INDENT spaces, so an entry two levels down gets 4 spaces on
                    // top of the key's own indent.
                    for (String line : dump(String.valueOf(entry.getKey()), entry.getValue())) {
                        dumped.add(line.isEmpty() ? line : indent() + line);
                    }
                }

                return dumped;
            }

            return dumpLeaf(key, value);
        }

        private List<String> dumpLeaf(String key, Object value) {
            // Setting one key at a time keeps a key with a dot as a single key rather than a
            // nested path.
            YamlConfiguration configuration = newConfiguration();
            configuration.set(key, value);
            return lines(configuration.saveToString());
        }

        private String indent() {
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < INDENT; i++) {
                builder.append(' ');
            }

            return builder.toString();
        }

        private void appendLines(int from, int to) {
            for (int i = from; i < to; i++) {
                appendLine(resource.get(i));
            }
        }

        private void appendLine(String line) {
            out.append(line).append('\n');
        }

    }

    /**
     * @return the value at the path with every section turned into a map of its keys, in order
     */
    private static Object toPlain(ConfigurationSection configuration, String path) {
        // Sections become maps so two configurations can be compared with equals. LinkedHashMap
        // equality ignores order, so the same keys in another order count as equal.
        if (configuration.isConfigurationSection(path)) {
            ConfigurationSection section = configuration.getConfigurationSection(path);
            Map<String, Object> map = new LinkedHashMap<>();

            for (String key : section.getKeys(false)) {
                map.put(key, toPlain(section, key));
            }

            return map;
        }

        return configuration.get(path);
    }

    private static int indentOf(String line) {
        int indent = 0;

        // Only spaces count as indent.
        while (indent < line.length() && line.charAt(indent) == ' ') {
            indent++;
        }

        return indent;
    }

    /**
     * @return the key of a "key:" or "key: value" line (quotes removed), or null if it isn't one
     */
    private static String parseKey(String trimmed) {
        // trimmed is never empty here: merge passes only non-blank lines, and the other callers
        // run only after parseKey found a key.
        char first = trimmed.charAt(0);

        if (first == '\'' || first == '"') {
            int close = closingQuote(trimmed, 0);

            if (close < 0 || close + 1 >= trimmed.length() || trimmed.charAt(close + 1) != ':')
                return null;

            String inner = trimmed.substring(1, close);
            // Single-quoted keys turn '' into '; double-quoted keys turn \" and \\ into " and \.
            return first == '\'' ? inner.replace("''", "'") : inner.replace("\\\"", "\"").replace("\\\\", "\\");
        }

        int colon = keyColon(trimmed);
        return colon < 0 ? null : trimmed.substring(0, colon).trim();
    }

    /**
     * @return the index of the colon ending the key, or -1
     */
    private static int keyColon(String trimmed) {
        char first = trimmed.charAt(0);

        if (first == '\'' || first == '"') {
            int close = closingQuote(trimmed, 0);
            return close >= 0 && close + 1 < trimmed.length() && trimmed.charAt(close + 1) == ':' ? close + 1 : -1;
        }

        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);

            // A '#' after a space starts a comment, so a colon after it doesn't end the key.
            if (c == '#' && i > 0 && trimmed.charAt(i - 1) == ' ')
                return -1;

            // A colon ends the key only at the end of the line or before a space: "time: 10:30"
            // gives "time", and "a:b" gives no key.
            if (c == ':' && (i + 1 == trimmed.length() || trimmed.charAt(i + 1) == ' '))
                return i;
        }

        return -1;
    }

    private static int closingQuote(String text, int open) {
        char quote = text.charAt(open);

        for (int i = open + 1; i < text.length(); i++) {
            char c = text.charAt(i);

            // In double quotes a backslash escapes the next character.
            if (quote == '"' && c == '\\') {
                i++;
            } else if (c == quote) {
                // In single quotes a doubled quote is an escaped quote, not the closing one.
                if (quote == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'')
                    i++;
                else
                    return i;
            }
        }

        return -1;
    }

    /**
     * @return whether something other than a comment follows the key's colon
     */
    private static boolean hasInlineValue(String trimmed) {
        int colon = keyColon(trimmed);
        // colon is never -1 here, because merge calls this only for lines with a key.
        String rest = trimmed.substring(colon + 1).trim();
        return !rest.isEmpty() && !rest.startsWith("#");
    }

    /**
     * @return the comment at the end of a one-line "key: value # comment", or null
     */
    private static String trailingComment(String trimmed) {
        int colon = keyColon(trimmed);
        String rest = trimmed.substring(colon + 1);
        int i = 0;

        while (i < rest.length()) {
            char c = rest.charAt(i);

            // A quote counts only at the start or after a space, and a '#' inside quotes isn't a
            // comment. An unclosed quote gives no comment.
            if ((c == '\'' || c == '"') && (i == 0 || rest.charAt(i - 1) == ' ')) {
                int close = closingQuote(rest, i);

                if (close < 0)
                    return null;

                i = close + 1;
                continue;
            }

            if (c == '#' && i > 0 && rest.charAt(i - 1) == ' ')
                return rest.substring(i).trim();

            i++;
        }

        return null;
    }

}
