package com.valtazo.pagedinventories;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/**
 * Keeps which paged inventory and which page each player has open.
 */
public class PagedInventoryRegistrar {

    private final Plugin plugin;
    /**
     * One entry per player; a later register replaces the earlier one.
     */
    private final Map<UUID, View> views = new ConcurrentHashMap<>();

    /**
     * Instances come only from PagedInventoryAPI, which also registers the listener that reads
     * them.
     */
    PagedInventoryRegistrar(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Replaces whatever view the player had before.
     */
    void register(UUID player, PagedInventory pagedInventory, int page) {
        views.put(player, new View(pagedInventory, page));
    }

    void unregister(UUID player) {
        views.remove(player);
    }

    /**
     * @return what the player has open, or null if it isn't a paged inventory
     */
    View getView(UUID player) {
        return views.get(player);
    }

    /**
     * A page of a paged inventory that a player has open.
     */
    static final class View {

        private final PagedInventory pagedInventory;
        private final int page;

        private View(PagedInventory pagedInventory, int page) {
            this.pagedInventory = pagedInventory;
            this.page = page;
        }

        PagedInventory getPagedInventory() {
            return pagedInventory;
        }

        int getPage() {
            return page;
        }

    }

}
