/*
 * Runs the stockbroker menu opened by right-clicking a tagged Citizens NPC. A single 27-slot
 * inventory with three buttons is built once and shown to every player who has the use permission.
 * Every click while that inventory is on top is cancelled, and the raw slot number picks the
 * action. Each action is scheduled for the next tick. Portfolio and popular run the matching
 * stocks command as the player. Buy opens an anvil text prompt; it takes input of the form
 * symbol:shares and runs the buy command once the input passes its checks.
 */
package com.valtazo.stocks.listeners;

import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.acf.MessageKeys;
import com.valtazo.stocks.acf.MessageType;
import com.valtazo.stocks.commands.StockbrokerCommand;
import com.valtazo.stocks.messages.MenuText;
import com.valtazo.stocks.wesjd.anvilgui.AnvilGUI;

import net.citizensnpcs.api.event.NPCRightClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StockbrokerListener implements Listener {

    private static final int BUY_BUTTON_SLOT = 11;
    private static final int PORTFOLIO_BUTTON_SLOT = 13;
    private static final int POPULAR_BUTTON_SLOT = 15;
    private final Stocks plugin;
    private final Inventory stockbrokerInventory;

    public StockbrokerListener(Stocks plugin) {
        this.plugin = plugin;
        // One inventory instance is shared by all players, and click handling recognises it by
        // equality with the view's top inventory.
        this.stockbrokerInventory = Bukkit.createInventory(null, 27, MenuText.STOCKBROKER.toString());
        this.stockbrokerInventory.setItem(BUY_BUTTON_SLOT, getBuyButton());
        this.stockbrokerInventory.setItem(PORTFOLIO_BUTTON_SLOT, getPortfolioButton());
        this.stockbrokerInventory.setItem(POPULAR_BUTTON_SLOT, getPopularButton());
    }

    @EventHandler
    public void onEntityInteractEvent(NPCRightClickEvent event) {
        // Only NPCs carrying the stockbroker data key open the menu; every other NPC click is
        // ignored.
        if (!event.getNPC().data().has(StockbrokerCommand.STOCKBROKER_DATA_KEY))
            return;

        Player player = event.getClicker();

        if (!player.hasPermission("stocks.brokers.use")) {
            plugin.getCommandManager().sendMessage(player, MessageType.ERROR, MessageKeys.PERMISSION_DENIED);
            return;
        }

        player.openInventory(stockbrokerInventory);
    }

    @EventHandler
    public void onInventoryClickEvent(InventoryClickEvent event) {
        // Comparing the top inventory means clicks in the player's own inventory are also
        // cancelled while this menu is open.
        if (!stockbrokerInventory.equals(event.getView().getTopInventory()))
            return;

        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        //Raw slot so clicks in the player's own inventory don't count as buttons
        int slot = event.getRawSlot();

        if (slot == BUY_BUTTON_SLOT) {
            // Like the other buttons, the anvil opens in a later tick, after the click event.
            Bukkit.getScheduler().runTask(plugin, () -> {
                new AnvilGUI.Builder().onComplete((whoClicked, completion) -> {
                    // Example: XYZ:10 splits into XYZ and 10, while XYZ or XYZ:1:2 gives the wrong
                    // count and the prompt text is shown again.
                    String[] split = completion.split(":");

                    if (split.length != 2)
                        return AnvilGUI.Response.text("[Symbol]:[Shares]");

                    int shares;

                    try {
                        // Non-integer text such as 1.5, or a number beyond int range, makes
                        // parseInt throw, and the anvil shows Invalid shares.
                        shares = Integer.parseInt(split[1]);
                    } catch (NumberFormatException e) {
                        return AnvilGUI.Response.text("Invalid shares");
                    }

                    // Zero and negative counts are rejected before any command runs.
                    if (shares < 1)
                        return AnvilGUI.Response.text("You must buy at least 1 share");

                    String symbol = split[0];
                    // The symbol is passed to the command exactly as typed, including any spaces
                    // or case.
                    whoClicked.performCommand("stocks buy " + symbol + " " + shares);
                    return AnvilGUI.Response.close();
                }).text("[Symbol]:[Shares]")
                        .plugin(plugin)
                        .open(player);
            });
        } else if (slot == PORTFOLIO_BUTTON_SLOT) {
            // The online check matters because the player may log out before the scheduled tick
            // runs.
            Bukkit.getScheduler().runTask(plugin, () -> {
                //Make sure player is still online
                if (player.isOnline())
                    player.performCommand("stocks portfolio");
            });
        } else if (slot == POPULAR_BUTTON_SLOT) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline())
                    player.performCommand("stocks popular");
            });
        }
    }

    private ItemStack getBuyButton() {
        return getButton(MenuText.STOCKBROKER_BUY, Material.BOOK_AND_QUILL);
    }

    private ItemStack getPortfolioButton() {
        return getButton(MenuText.STOCKBROKER_PORTFOLIO, Material.PAPER);
    }

    private ItemStack getPopularButton() {
        return getButton(MenuText.STOCKBROKER_POPULAR, Material.DIAMOND);
    }

    /**
     * The button shows the menu text as its display name on an item of the given material.
     */
    private ItemStack getButton(MenuText menuText, Material material) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        meta.setDisplayName(menuText.toString());
        itemStack.setItemMeta(meta);
        return itemStack;
    }

}
