package com.valtazo.stocks.inventories;

import com.valtazo.stocks.Stocks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps the menu each player has open. A player has at most one; registering another replaces it.
 * Only used from the main thread.
 */
public class MenuManager implements Listener {

    private final Stocks plugin;
    /**
     * Keyed by player UUID; an entry goes away when that menu's inventory closes or the player
     * quits.
     */
    private final Map<UUID, Menu> menus = new HashMap<>();

    public MenuManager(Stocks plugin) {
        this.plugin = plugin;
    }

    public void registerMenu(UUID uuid, Menu menu) {
        // Replaces any earlier menu for the player without closing that menu's inventory.
        menus.put(uuid, menu);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players have menus; clicks by any other HumanEntity are ignored.
        if (!(event.getWhoClicked() instanceof Player))
            return;

        Menu menu = menus.get(((Player) event.getWhoClicked()).getUniqueId());

        // The menu must still be the top inventory; another inventory may have been opened over it.
        if (menu == null || !menu.getInventory().equals(event.getView().getTopInventory()))
            return;

        // Cancelled first, so no item moves even if the menu does nothing with the click.
        event.setCancelled(true);
        menu.handleClick(event);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player))
            return;

        UUID uuid = ((Player) event.getPlayer()).getUniqueId();
        Menu menu = menus.get(uuid);

        // A close of some other inventory (e.g. the one this menu replaced) keeps the menu.
        if (menu != null && menu.getInventory().equals(event.getInventory()))
            menus.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Dropped on quit so the map keeps no entry for a player who has left.
        menus.remove(event.getPlayer().getUniqueId());
    }

}
