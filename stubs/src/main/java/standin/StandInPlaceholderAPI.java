// Stand-in for the PlaceholderAPI plugin: present and enabled; expansions are dropped when it is disabled.
package standin;

import java.io.File;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPlaceholderAPI extends JavaPlugin {

    public StandInPlaceholderAPI(File pluginsDir) {
        super(new PluginDescriptionFile("PlaceholderAPI", "2.10", StandInPlaceholderAPI.class.getName()), new File(pluginsDir, "PlaceholderAPI"), null);
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll(true);
    }
}
