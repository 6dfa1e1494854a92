package com.valtazo.pagedinventories;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Entry point of the paged inventories of one plugin: it registers the listener that serves all of
 * them.
 */
public class PagedInventoryAPI {

    private final PagedInventoryRegistrar registrar;

    /**
     * Each instance registers its own listener, so two instances for one plugin would handle every
     * click twice.
     */
    public PagedInventoryAPI(Plugin plugin) {
        registrar = new PagedInventoryRegistrar(plugin);
        Bukkit.getPluginManager().registerEvents(new PagedInventoryListener(registrar), plugin);
    }

    public PagedInventoryRegistrar getRegistrar() {
        return registrar;
    }

    /**
     * @param navigationRow 9 items for the bottom row of every page: index 0 turns to the previous
     *                      page, 4 closes and 8 turns to the next page; null leaves a slot empty
     */
    public IPagedInventory createPagedInventory(ItemStack[] navigationRow) {
        return new PagedInventory(registrar, navigationRow);
    }

}
