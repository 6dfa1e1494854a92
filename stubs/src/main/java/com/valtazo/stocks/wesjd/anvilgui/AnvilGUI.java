// Stand-in for AnvilGUI (relocated): a text prompt shown as an anvil inventory whose output slot completes the input.
package com.valtazo.stocks.wesjd.anvilgui;

import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Slot 0 holds a paper named by the text; raw slot 2 is the output: taking it passes the output's
 * display name to the completion function.
 */
public class AnvilGUI {

    private static final int INPUT_SLOT = 0;
    private static final int OUTPUT_SLOT = 2;

    private final Plugin plugin;
    private final Player player;
    private final BiFunction<Player, String, Response> completeFunction;
    private final Inventory inventory;
    private final AnvilListener listener = new AnvilListener();

    private AnvilGUI(Plugin plugin, Player player, String text, BiFunction<Player, String, Response> completeFunction) {
        this.plugin = plugin;
        this.player = player;
        this.completeFunction = completeFunction;
        this.inventory = Bukkit.createInventory(null, InventoryType.ANVIL, "Repairing");
        this.inventory.setItem(INPUT_SLOT, named(new ItemStack(Material.PAPER), text));
        Bukkit.getPluginManager().registerEvents(listener, plugin);
        player.openInventory(inventory);
    }

    private static ItemStack named(ItemStack item, String name) {
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    private static String nameOf(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return "";
        }

        ItemMeta meta = item.getItemMeta();
        return meta.hasDisplayName() ? meta.getDisplayName() : "";
    }

    private boolean isOpenFor(HumanEntity human) {
        InventoryView view = human.getOpenInventory();
        return view != null && inventory.equals(view.getTopInventory());
    }

    /** Listens to the clicks and the closing of this anvil only. */
    public class AnvilListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!inventory.equals(event.getView().getTopInventory())) {
                return;
            }

            event.setCancelled(true);

            if (event.getRawSlot() != OUTPUT_SLOT) {
                return;
            }

            ItemStack output = event.getCurrentItem();

            if (output == null || output.getType() == Material.AIR) {
                return;
            }

            HumanEntity clicker = event.getWhoClicked();
            Player who = clicker instanceof Player ? (Player) clicker : player;
            Response response = completeFunction.apply(who, nameOf(output));

            if (response == null) {
                return;
            }

            if (response.getText() != null) {
                ItemStack input = inventory.getItem(INPUT_SLOT);
                inventory.setItem(INPUT_SLOT, named(input == null ? new ItemStack(Material.PAPER) : input.clone(), response.getText()));
            } else {
                // Closing inside the click event is unsafe on a real server, so it waits a tick.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (isOpenFor(who)) {
                        who.closeInventory();
                    } else {
                        HandlerList.unregisterAll(listener);
                    }
                });
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (inventory.equals(event.getInventory())) {
                HandlerList.unregisterAll(this);
            }
        }
    }

    /** What the completion function asks for: a new text (the anvil stays open) or closing. */
    public static class Response {

        private final String text;

        private Response(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public static Response close() {
            return new Response(null);
        }

        public static Response text(String text) {
            return new Response(text);
        }
    }

    /**
     * Unlike the real AnvilGUI builder, this one has no title, onClose or preventClose option, and
     * the title is always "Repairing".
     */
    public static class Builder {

        private BiFunction<Player, String, Response> completeFunction;
        private String text = "";
        private Plugin plugin;

        public Builder onComplete(BiFunction<Player, String, Response> completeFunction) {
            this.completeFunction = completeFunction;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder plugin(Plugin plugin) {
            this.plugin = plugin;
            return this;
        }

        public AnvilGUI open(Player player) {
            if (plugin == null || completeFunction == null) {
                throw new IllegalStateException("AnvilGUI needs a plugin and an onComplete function");
            }

            return new AnvilGUI(plugin, player, text, completeFunction);
        }
    }
}
