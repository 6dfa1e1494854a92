// Stand-in for the Bukkit API: org.bukkit.plugin.java.PluginClassLoader, a child-first loader for one plugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Classes found in the plugin's own jar or folder are defined here even when the parent could
 * load them, so each load of the plugin starts with fresh static state. Everything else (the
 * server, org.bukkit, the served libraries) comes from the parent.
 */
public final class PluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private JavaPlugin plugin;

    public PluginClassLoader(ClassLoader parent, PluginDescriptionFile description, File dataFolder, File file) throws IOException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            // Bukkit asks the parent first, then other plugins; this stub never looks into other
            // plugins.
            if (c == null && !name.startsWith("java.")) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException ignored) {
                    // not in the plugin: ask the parent
                }
            }
            if (c == null)
                c = getParent().loadClass(name);
            if (resolve)
                resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public JavaPlugin createPlugin() throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, this);
        if (!JavaPlugin.class.isAssignableFrom(main))
            throw new ClassCastException(description.getMain() + " does not extend JavaPlugin");
        return (JavaPlugin) main.getDeclaredConstructor().newInstance();
    }

    // Called from the JavaPlugin constructor.
    void initialize(JavaPlugin javaPlugin) {
        if (plugin != null)
            throw new IllegalStateException("Plugin already initialized");
        plugin = javaPlugin;
        javaPlugin.init(description, dataFolder, file, this);
    }
}
