// Stand-in for the Bukkit API: org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    String getName();

    boolean isEnabled();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    FileConfiguration getConfig();

    void saveConfig();

    void saveDefaultConfig();

    void reloadConfig();

    Logger getLogger();

    Server getServer();

    InputStream getResource(String filename);

    void onEnable();

    void onDisable();
}
