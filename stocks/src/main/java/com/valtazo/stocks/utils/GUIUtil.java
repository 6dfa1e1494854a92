package com.valtazo.stocks.utils;

import com.valtazo.pagedinventories.PagedInventory;
import com.valtazo.stocks.messages.MenuText;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GUIUtil {

    /**
     * The bottom row of a paged inventory: previous page, close and next page buttons, empty
     * elsewhere. A new array with new items on every call.
     */
    public static ItemStack[] getNavigationRow() {
        // Slots without a button stay null, and the inventory shows them as empty. Both arrows are
        // the same material and differ only in display name.
        ItemStack[] row = new ItemStack[PagedInventory.ROW_SIZE];
        row[PagedInventory.PREVIOUS_INDEX] = getButton(Material.ARROW, MenuText.PREVIOUS_PAGE);
        row[PagedInventory.CLOSE_INDEX] = getButton(Material.BARRIER, MenuText.CLOSE);
        row[PagedInventory.NEXT_INDEX] = getButton(Material.ARROW, MenuText.NEXT_PAGE);
        return row;
    }

    private static ItemStack getButton(Material material, MenuText name) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        meta.setDisplayName(name.toString());
        itemStack.setItemMeta(meta);
        return itemStack;
    }

}
