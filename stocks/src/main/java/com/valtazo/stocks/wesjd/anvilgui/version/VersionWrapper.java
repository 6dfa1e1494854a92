/*
 * Declares the operations an anvil text-input menu needs for each server version: creating an
 * anvil container, giving it a window id, opening and closing the window by packet, and switching
 * the player's active container. Containers are passed as Object, so each implementation supplies
 * its own concrete type.
 */
package com.valtazo.stocks.wesjd.anvilgui.version;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public interface VersionWrapper {

    int getNextContainerId(Player player, Object container);

    void handleInventoryCloseEvent(Player player);

    void sendPacketOpenWindow(Player player, int containerId, String inventoryName);

    void sendPacketCloseWindow(Player player, int containerId);

    void setActiveContainerDefault(Player player);

    void setActiveContainer(Player player, Object container);

    void setActiveContainerId(Object container, int containerId);

    void addActiveContainerSlotListener(Object container, Player player);

    Inventory toBukkitInventory(Object container);

    Object newContainerAnvil(Player player, String inventoryName);

}
