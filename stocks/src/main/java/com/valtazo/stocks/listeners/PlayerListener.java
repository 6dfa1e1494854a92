package com.valtazo.stocks.listeners;

import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.core.StockStorage;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Loads a player's stock profile when they join and unloads and saves it when they quit.
 */
public class PlayerListener implements Listener {

    private final Stocks plugin;

    public PlayerListener(Stocks plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        StockStorage stockStorage = getStockStorage();

        if (stockStorage != null)
            stockStorage.loadPlayer(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        StockStorage stockStorage = getStockStorage();

        if (stockStorage != null)
            stockStorage.unloadPlayer(event.getPlayer());
    }

    /**
     * Null while the storage is not set up, e.g. when enabling failed before it was created.
     */
    private StockStorage getStockStorage() {
        // Cast because loadPlayer and unloadPlayer are called on StockStorage.
        return (StockStorage) plugin.getStockStorage();
    }

}
