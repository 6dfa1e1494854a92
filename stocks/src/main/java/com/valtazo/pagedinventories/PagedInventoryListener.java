package com.valtazo.pagedinventories;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

/**
 * Passes clicks in an open page to its paged inventory, and forgets a player's page when it is
 * closed.
 */
class PagedInventoryListener implements Listener {

    private final PagedInventoryRegistrar registrar;

    PagedInventoryListener(PagedInventoryRegistrar registrar) {
        this.registrar = registrar;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player))
            return;

        PagedInventoryRegistrar.View view = registrar.getView(((Player) event.getWhoClicked()).getUniqueId());

        // The click counts only when the registered page is the top inventory on screen.
        if (view == null || !isOpenPage(view, event.getView().getTopInventory()))
            return;

        view.getPagedInventory().handleClick(event, view.getPage());
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player))
            return;

        Player player = (Player) event.getPlayer();
        PagedInventoryRegistrar.View view = registrar.getView(player.getUniqueId());

        // Only the registered page being closed counts; when a page is turned, the old page's close
        // comes before the new page is registered.
        if (view != null && isOpenPage(view, event.getInventory()))
            registrar.unregister(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Quitting removes the player's entry, so no view is kept for players who have left.
        registrar.unregister(event.getPlayer().getUniqueId());
    }

    private boolean isOpenPage(PagedInventoryRegistrar.View view, Inventory inventory) {
        // getPage throws for an index out of range, so the index is checked first. The page must
        // be the same Inventory object, not just an equal one.
        return view.getPage() < view.getPagedInventory().getSize()
                && view.getPagedInventory().getPage(view.getPage()) == inventory;
    }

}
