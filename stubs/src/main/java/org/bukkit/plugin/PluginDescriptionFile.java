// Stand-in for the Bukkit API: org.bukkit.plugin.PluginDescriptionFile (what plugin.yml says).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> authors;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this(pluginName, pluginVersion, mainClass, Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    private PluginDescriptionFile(String name, String version, String main, List<String> depend, List<String> softDepend, List<String> authors) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.depend = depend;
        this.softDepend = softDepend;
        this.authors = authors;
    }

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml().load(stream);
            if (!(loaded instanceof Map))
                throw new InvalidDescriptionException("plugin.yml is not a map");
            map = (Map<?, ?>) loaded;
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException("plugin.yml could not be read: " + e);
        }
        if (map.get("name") == null || map.get("main") == null)
            throw new InvalidDescriptionException("plugin.yml needs name and main");
        // Any name is taken as given here; Bukkit rejects names outside letters, digits, spaces,
        // underscores, dots and dashes, and turns spaces into underscores.
        this.name = map.get("name").toString();
        this.main = map.get("main").toString();
        // A missing version gives an empty string in this stub, while Bukkit throws
        // InvalidDescriptionException.
        this.version = map.get("version") == null ? "" : map.get("version").toString();
        this.depend = list(map.get("depend"));
        this.softDepend = list(map.get("softdepend"));
        List<String> authorList = new ArrayList<>();
        if (map.get("author") != null)
            authorList.add(map.get("author").toString());
        authorList.addAll(list(map.get("authors")));
        this.authors = Collections.unmodifiableList(authorList);
    }

    private static List<String> list(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof Iterable) {
            for (Object o : (Iterable<?>) value)
                result.add(String.valueOf(o));
        } else if (value != null) {
            result.add(value.toString());
        }
        return Collections.unmodifiableList(result);
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getAuthors() {
        return authors;
    }
}
