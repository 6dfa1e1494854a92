package com.valtazo.stocks.inventories;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * An inventory a player opens whose clicks the menu handles itself. After opening it, register it
 * with the MenuManager, which cancels clicks while it is the top inventory and hands them here.
 */
public abstract class Menu {

    private final Inventory inventory;

    protected Menu(int size, String title) {
        // With a null holder the inventory belongs to no block or entity, so MenuManager finds it
        // by equality.
        this.inventory = Bukkit.createInventory(null, size, title);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    /**
     * Called for every click while this menu is the clicker's top inventory; the event is
     * already cancelled.
     */
    public abstract void handleClick(InventoryClickEvent event);

    protected static ItemStack createButton(Material material, int amount, String name, List<String> lore) {
        // The stack size is clamped to 1 to 64: an amount of 0 shows 1 item and an amount of 100
        // shows 64.
        ItemStack itemStack = new ItemStack(material, Math.max(1, Math.min(amount, 64)));
        ItemMeta meta = itemStack.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /**
     * Closes the menu and runs the command as the player on the next tick, outside the click
     * event, so the command makes every check it makes when typed.
     */
    protected static void runCommand(Player player, String command) {
        // Looked up by name, so the plugin must be registered as "Stocks" for the task to be
        // scheduled.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("Stocks");

        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may log out between the click and the scheduled task.
            if (!player.isOnline())
                return;

            // Closing fires the close event, which drops this menu from MenuManager before the
            // command runs.
            player.closeInventory();
            player.performCommand(command);
        });
    }

}
