package com.valtazo.pagedinventories;

import com.valtazo.pagedinventories.handlers.PagedInventoryClickHandler;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * An inventory menu made of pages. The bottom row of every page holds the navigation row, and every
 * click in an open page is cancelled; clicks above the navigation row are passed to the handlers.
 */
public interface IPagedInventory {

    /**
     * Adds a page after the last one and puts the navigation row into its bottom row.
     */
    void addPage(Inventory page);

    /**
     * Handlers are called in the order they were added, for clicks above the navigation row of
     * every page.
     */
    void addHandler(PagedInventoryClickHandler handler);

    /**
     * Opens the first page.
     */
    void open(Player player);

    /**
     * Opens the page with the given index, counting from 0.
     */
    void open(Player player, int page);

    /**
     * @return a modifier of the page with the given index; its changes are seen by the page's
     * viewers at once
     */
    PageModifier getPageModifier(int page);

    /**
     * @return the number of pages
     */
    int getSize();

}
