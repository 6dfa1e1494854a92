// Stand-in for the Bukkit API: org.bukkit.inventory.InventoryView (top and bottom inventory of a player).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public abstract class InventoryView {

    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    public abstract HumanEntity getPlayer();

    public abstract InventoryType getType();

    public String getTitle() {
        return getTopInventory().getTitle();
    }

    public ItemStack getItem(int rawSlot) {
        Inventory top = getTopInventory();
        if (rawSlot < 0)
            return null;
        if (rawSlot < top.getSize())
            return top.getItem(rawSlot);
        return getBottomInventory().getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory top = getTopInventory();
        // A negative raw slot does nothing in this stub, unlike Bukkit, which drops the item at
        // the player's location for the outside slot -999.
        if (rawSlot < 0)
            return;
        if (rawSlot < top.getSize())
            top.setItem(rawSlot, item);
        else
            getBottomInventory().setItem(convertSlot(rawSlot), item);
    }

    // Raw slots past the top inventory run over the player's storage rows, then the hotbar.
    public int convertSlot(int rawSlot) {
        int size = getTopInventory().getSize();
        if (rawSlot < size)
            return rawSlot;
        int slot = rawSlot - size;
        return slot < 27 ? slot + 9 : slot - 27;
    }

    public int countSlots() {
        return getTopInventory().getSize() + getBottomInventory().getSize();
    }

    public void close() {
        getPlayer().closeInventory();
    }
}
