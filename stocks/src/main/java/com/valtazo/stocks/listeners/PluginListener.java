/*
 * Turns optional integrations on and off as other plugins load and unload, listening at MONITOR
 * priority. When Citizens enables, the stockbroker flag is set and the stockbroker listener is
 * registered; when Citizens disables, the flag is cleared and that listener is unregistered. When
 * PlaceholderAPI enables, a StockExpansion is registered. Disabling PlaceholderAPI has no handler.
 */
package com.valtazo.stocks.listeners;

import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.papi.StockExpansion;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

public class PluginListener implements Listener {

    private static final String CITIZENS_PLUGIN_NAME = "Citizens";
    private static final String PLACEHOLDER_API_PLUGIN_NAME = "PlaceholderAPI";
    private final Stocks plugin;

    public PluginListener(Stocks plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnableEvent(PluginEnableEvent event) {
        // This local shadows the field, so the Stocks instance is reached through this.plugin
        // below.
        Plugin plugin = event.getPlugin();

        if (plugin.getName().equals(CITIZENS_PLUGIN_NAME)) {
            Stocks.setStockbrokersEnabled(true);
            Bukkit.getPluginManager().registerEvents(this.plugin.getStockbrokerListener(), this.plugin);
        } else if (plugin.getName().equals(PLACEHOLDER_API_PLUGIN_NAME)) {
            // A new StockExpansion is created and registered each time PlaceholderAPI enables.
            new StockExpansion(this.plugin).register();
        }

    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisableEvent(PluginDisableEvent event) {
        if (!event.getPlugin().getName().equals(CITIZENS_PLUGIN_NAME))
            return;

        Stocks.setStockbrokersEnabled(false);
        // The same listener object is unregistered here that was registered on enable, so a later
        // re-enable can register it again.
        HandlerList.unregisterAll(plugin.getStockbrokerListener());
    }

}
