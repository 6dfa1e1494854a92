package com.valtazo.stocks.utils;

import com.valtazo.stocks.messages.MenuText;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GUIUtil {

    public static final int PREVIOUS_PAGE_SLOT = 0;
    public static final int CLOSE_SLOT = 4;
    public static final int NEXT_PAGE_SLOT = 8;

    /**
     * The bottom row of a paged inventory: previous page, close and next page buttons, empty
     * elsewhere. A new array with new items on every call.
     */
    public static ItemStack[] getNavigationRow() {
        ItemStack[] row = new ItemStack[9];
        row[PREVIOUS_PAGE_SLOT] = getButton(Material.ARROW, MenuText.PREVIOUS_PAGE);
        row[CLOSE_SLOT] = getButton(Material.BARRIER, MenuText.CLOSE);
        row[NEXT_PAGE_SLOT] = getButton(Material.ARROW, MenuText.NEXT_PAGE);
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
