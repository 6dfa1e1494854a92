// Stand-in for the Bukkit configuration API (org.bukkit.configuration.MemorySection).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A configuration section held in memory. Entries keep insertion order. A child section is
 * stored as a MemorySection value; every other value is stored as given. Paths are split on the
 * root's current path separator, so keys containing other characters (such as '.' when the
 * separator is '~') are single keys.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();

    private final Configuration root;
    private final ConfigurationSection parent;
    private final String name;

    /**
     * Root constructor, for {@link Configuration} implementations only.
     */
    protected MemorySection() {
        if (!(this instanceof Configuration))
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");

        this.root = (Configuration) this;
        this.parent = null;
        this.name = "";
    }

    /**
     * Child constructor: a section named {@code path} under {@code parent}. It is not added to the
     * parent; {@link #createSection(String)} does that.
     */
    protected MemorySection(ConfigurationSection parent, String path) {
        if (parent == null)
            throw new IllegalArgumentException("Parent cannot be null");
        if (path == null)
            throw new IllegalArgumentException("Path cannot be null");
        if (parent.getRoot() == null)
            throw new IllegalStateException("Cannot create a section without a root");

        this.root = parent.getRoot();
        this.parent = parent;
        this.name = path;
    }

    // ---------------------------------------------------------------- structure

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The path from the root, joined with the root's current separator; "" for the root. It is
     * built on each call, so changing the separator after loading is seen here.
     */
    @Override
    public String getCurrentPath() {
        return joinKeys(keyChain(), separator());
    }

    /**
     * Builds the path of {@code key} under {@code section}, joined with the separator of the
     * section's root.
     */
    public static String createPath(ConfigurationSection section, String key) {
        // A section without a root gets '.' here, unlike Bukkit, which throws
        // IllegalStateException.
        char sep = section.getRoot() == null ? '.' : section.getRoot().options().pathSeparator();
        String base = section.getCurrentPath();

        if (base == null || base.isEmpty())
            return key == null ? "" : key;
        if (key == null || key.isEmpty())
            return base;

        return base + sep + key;
    }

    // ---------------------------------------------------------------- keys and values

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        collectKeys(out, "", deep, separator());
        return out;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collectValues(out, "", deep, separator());
        return out;
    }

    private void collectKeys(Set<String> out, String prefix, boolean deep, char sep) {
        if (copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();

            if (defaults instanceof MemorySection) {
                ((MemorySection) defaults).collectKeys(out, prefix, deep, sep);
            } else if (defaults != null) {
                for (String key : defaults.getKeys(deep))
                    out.add(prefix + key);
            }
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.add(prefix + entry.getKey());

            if (deep && entry.getValue() instanceof MemorySection)
                ((MemorySection) entry.getValue()).collectKeys(out, prefix + entry.getKey() + sep, true, sep);
        }
    }

    private void collectValues(Map<String, Object> out, String prefix, boolean deep, char sep) {
        if (copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();

            if (defaults instanceof MemorySection) {
                ((MemorySection) defaults).collectValues(out, prefix, deep, sep);
            } else if (defaults != null) {
                for (Map.Entry<String, Object> entry : defaults.getValues(deep).entrySet())
                    out.put(prefix + entry.getKey(), entry.getValue());
            }
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(prefix + entry.getKey(), entry.getValue());

            if (deep && entry.getValue() instanceof MemorySection)
                ((MemorySection) entry.getValue()).collectValues(out, prefix + entry.getKey() + sep, true, sep);
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        if (copyDefaults())
            return contains(path);

        return get(path, null) != null;
    }

    // ---------------------------------------------------------------- get / set

    /**
     * The value at the path, or the defaults' value at the same full path when it is not set.
     * The empty path gives this section.
     */
    @Override
    public Object get(String path) {
        Object value = get(path, null);
        return value != null ? value : getDefault(path);
    }

    /**
     * The value at the path, or {@code def} when it is not set (the defaults are not consulted).
     */
    @Override
    public Object get(String path, Object def) {
        if (path == null)
            throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty())
            return this;

        Object value = walk(this, splitPath(path, separator()), 0);
        return value != null ? value : def;
    }

    /**
     * Sets the value at the path, creating the sections on the way (a non-section value on the
     * way is replaced). A null value removes the entry. A Map or a ConfigurationSection becomes a
     * new section holding a copy of its entries.
     */
    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty())
            throw new IllegalArgumentException("Cannot set to an empty path");

        List<String> keys = splitPath(path, separator());
        MemorySection section = this;

        for (int i = 0; i < keys.size() - 1; i++) {
            Object child = section.map.get(keys.get(i));

            if (!(child instanceof MemorySection)) {
                if (value == null)
                    return;
                child = section.newChild(keys.get(i));
            }

            section = (MemorySection) child;
        }

        section.putValue(keys.get(keys.size() - 1), value);
    }

    /**
     * Creates an empty section at the path, replacing whatever was there, and returns it.
     */
    @Override
    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty())
            throw new IllegalArgumentException("Cannot create section at empty path");

        List<String> keys = splitPath(path, separator());
        MemorySection section = this;

        for (int i = 0; i < keys.size() - 1; i++) {
            Object child = section.map.get(keys.get(i));
            section = child instanceof MemorySection ? (MemorySection) child : section.newChild(keys.get(i));
        }

        return section.newChild(keys.get(keys.size() - 1));
    }

    /**
     * Creates a section at the path (replacing whatever was there) filled from the map. The map's
     * keys (String.valueOf) are paths split on the separator, nested maps become sections and null
     * values are left out.
     */
    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        MemorySection section = (MemorySection) createSection(path);

        if (values != null)
            section.fillFrom(values);

        return section;
    }

    /**
     * Adds the entries of the map to this section, as Bukkit does: each key (String.valueOf) is a
     * path split on the root's current separator; nested maps and sections become child sections;
     * null values are skipped.
     */
    protected void fillFrom(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() != null)
                set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /** Removes every entry of this section (the defaults stay). */
    protected void clearEntries() {
        map.clear();
    }

    /**
     * Bukkit stores a Map or section value as given; this stub copies it into a new child section.
     */
    private void putValue(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else if (value instanceof ConfigurationSection) {
            newChild(key).fillFrom(((ConfigurationSection) value).getValues(false));
        } else if (value instanceof Map) {
            newChild(key).fillFrom((Map<?, ?>) value);
        } else {
            map.put(key, value);
        }
    }

    private MemorySection newChild(String key) {
        MemorySection child = new MemorySection(this, key);
        map.put(key, child);
        return child;
    }

    // ---------------------------------------------------------------- typed getters

    @Override
    public String getString(String path) {
        return toStringValue(get(path), null);
    }

    @Override
    public String getString(String path, String def) {
        return toStringValue(get(path, def), def);
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        Number n = toNumber(get(path));
        return n == null ? 0 : n.intValue();
    }

    @Override
    public int getInt(String path, int def) {
        Number n = toNumber(get(path, def));
        return n == null ? def : n.intValue();
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : false;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path) {
        Number n = toNumber(get(path));
        return n == null ? 0 : n.doubleValue();
    }

    @Override
    public double getDouble(String path, double def) {
        Number n = toNumber(get(path, def));
        return n == null ? def : n.doubleValue();
    }

    @Override
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    @Override
    public long getLong(String path) {
        Number n = toNumber(get(path));
        return n == null ? 0 : n.longValue();
    }

    @Override
    public long getLong(String path, long def) {
        Number n = toNumber(get(path, def));
        return n == null ? def : n.longValue();
    }

    @Override
    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    @Override
    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object value = get(path, def);
        return value instanceof List ? (List<?>) value : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /**
     * The list at the path as Strings (String.valueOf of each string, number, boolean or
     * character element; other elements and nulls are skipped); an empty list when there is none.
     */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> out = new ArrayList<>();

        if (list == null)
            return out;

        for (Object element : list) {
            // Any Number is kept here, BigInteger included; Bukkit keeps only the primitive
            // wrapper types.
            if (element instanceof String || element instanceof Number
                    || element instanceof Boolean || element instanceof Character)
                out.add(String.valueOf(element));
        }

        return out;
    }

    /**
     * The section at the path; when nothing is set there, the defaults' section at the same full
     * path; null when the value is not a section.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);

        // When only the defaults have a section here, Bukkit creates an empty one at the path and
        // returns it; this stub returns the defaults' own section.
        if (value == null)
            value = getDefault(path);

        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    // ---------------------------------------------------------------- defaults

    /**
     * The section of the root's defaults at this section's path, or null.
     */
    @Override
    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();

        if (defaults == null)
            return null;

        Object value = lookUp(defaults, keyChain());
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (path == null)
            throw new IllegalArgumentException("Path cannot be null");

        if (this == root)
            throw new UnsupportedOperationException("Unsupported addDefault(String, Object) implementation");

        root.addDefault(createPath(this, path), value);
    }

    /**
     * The defaults' value at this section's path plus {@code path}, or null.
     */
    protected Object getDefault(String path) {
        if (path == null)
            throw new IllegalArgumentException("Path cannot be null");

        Configuration defaults = root.getDefaults();

        if (defaults == null || path.isEmpty())
            return null;

        List<String> keys = keyChain();
        keys.addAll(splitPath(path, separator()));
        return lookUp(defaults, keys);
    }

    // ---------------------------------------------------------------- helpers

    private boolean copyDefaults() {
        return root.options().copyDefaults();
    }

    private char separator() {
        return root.options().pathSeparator();
    }

    /** The keys from the root down to this section (empty for the root). */
    private List<String> keyChain() {
        List<String> keys = new ArrayList<>();

        for (ConfigurationSection s = this; s != null && s.getParent() != null; s = s.getParent())
            keys.add(s.getName());

        Collections.reverse(keys);
        return keys;
    }

    /** Looks the keys up in another configuration, whatever that one's separator is. */
    private static Object lookUp(Configuration config, List<String> keys) {
        if (keys.isEmpty())
            return config;

        if (config instanceof MemorySection) {
            Object value = walk((MemorySection) config, keys, 0);
            return value != null ? value : ((MemorySection) config).getDefault(joinKeys(keys, ((MemorySection) config).separator()));
        }

        return config.get(joinKeys(keys, config.options().pathSeparator()));
    }

    private static Object walk(MemorySection section, List<String> keys, int from) {
        for (int i = from; i < keys.size() - 1; i++) {
            Object child = section.map.get(keys.get(i));

            if (!(child instanceof MemorySection))
                return null;

            section = (MemorySection) child;
        }

        return section.map.get(keys.get(keys.size() - 1));
    }

    private static List<String> splitPath(String path, char sep) {
        List<String> keys = new ArrayList<>();
        int start = 0;
        int index;

        while ((index = path.indexOf(sep, start)) != -1) {
            keys.add(path.substring(start, index));
            start = index + 1;
        }

        keys.add(path.substring(start));
        return keys;
    }

    private static String joinKeys(List<String> keys, char sep) {
        StringBuilder sb = new StringBuilder();

        for (String key : keys) {
            if (sb.length() > 0)
                sb.append(sep);
            sb.append(key);
        }

        return sb.toString();
    }

    private static String toStringValue(Object value, String def) {
        // A section gives def here; Bukkit returns the section's toString().
        if (value == null || value instanceof ConfigurationSection)
            return def;

        return String.valueOf(value);
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number)
            return (Number) value;

        // Unlike Bukkit, whose numeric getters give the default for a String value, text is parsed
        // here: "12" gives 12, " 1.5" gives 1.5, so getInt gives 1.
        if (value instanceof String) {
            String s = ((String) value).trim();

            try {
                return Long.valueOf(s);
            } catch (NumberFormatException ignored) {
                // not a whole number; try a decimal
            }

            try {
                return Double.valueOf(s);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
