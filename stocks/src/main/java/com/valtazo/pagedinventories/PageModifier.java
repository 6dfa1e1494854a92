package com.valtazo.pagedinventories;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Changes the items of one page. The page is the inventory its viewers have open, so they see each
 * change.
 */
public class PageModifier {

    private final Inventory page;

    PageModifier(Inventory page) {
        this.page = page;
    }

    /**
     * Slots count from 0 in the page; this can also overwrite the navigation row.
     */
    public void setItem(int slot, ItemStack itemStack) {
        page.setItem(slot, itemStack);
    }

}
