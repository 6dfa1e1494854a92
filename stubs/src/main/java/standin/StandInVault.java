// Stand-in for the Vault plugin: present and enabled, it registers the in-memory economy as the Economy provider.
package standin;

import java.io.File;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInVault extends JavaPlugin {

    private final StandInEconomy economy;

    public StandInVault(File pluginsDir, StandInEconomy economy) {
        super(new PluginDescriptionFile("Vault", "1.7", StandInVault.class.getName()), new File(pluginsDir, "Vault"), null);
        this.economy = economy;
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }
}
