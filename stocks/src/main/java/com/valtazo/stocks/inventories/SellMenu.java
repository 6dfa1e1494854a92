package com.valtazo.stocks.inventories;

import com.valtazo.stocks.api.core.IStock;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.messages.MenuText;
import com.valtazo.stocks.messages.MessageBuilder;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * A 27-slot menu to sell shares of one holding: the stock's item in slot 4, a button for each of
 * the buy menu's share amounts that the holding covers (same slots), and a "sell all" button in
 * slot 22. Each button shows the value of its shares at the latest price, before tax. A click runs
 * "stocks sell SYMBOL N" as the player.
 */
public class SellMenu extends Menu {

    public static final int SELL_ALL_SLOT = 22;

    private final IStock stock;
    /**
     * Indexed by raw slot, where 0 means no button. The array covers the whole 27-slot menu, so
     * every menu slot is a valid index.
     */
    private final double[] amountsBySlot = new double[BuyMenu.SIZE];

    public SellMenu(IStock stock, IStockData stockData) {
        super(BuyMenu.SIZE, MenuText.SELL_MENU_TITLE.getPrefix() + stock.getSymbol() + " - " + MenuText.SELL_MENU_TITLE);
        this.stock = stock;
        getInventory().setItem(BuyMenu.STOCK_SLOT, new StockItemStack(stockData, stock));
        BigDecimal price = stockData.getLatestPrice();
        double ownedShares = stock.getShares();

        for (int i = 0; i < BuyMenu.AMOUNTS.length; i++) {
            int shares = BuyMenu.AMOUNTS[i];

            // A holding of 7.5 shares gets buttons for 1 and 5 only.
            if (shares > ownedShares)
                continue;

            int slot = BuyMenu.AMOUNT_SLOTS[i];
            amountsBySlot[slot] = shares;
            getInventory().setItem(slot, createButton(Material.GOLD_INGOT, shares,
                    MenuText.SELL_BUTTON + " " + shares, getValueLore(price, shares)));
        }

        // Sell all is always shown, even when no fixed amount fits, as with a holding of 0.5
        // shares.
        getInventory().setItem(SELL_ALL_SLOT, createButton(Material.DIAMOND, 1,
                MenuText.SELL_ALL_BUTTON + " (" + MessageBuilder.formatShares(ownedShares) + ")",
                getValueLore(price, ownedShares)));
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        double shares;

        // Raw slots of 27 and up belong to the player's inventory and fail the bounds check below.
        if (slot == SELL_ALL_SLOT) {
            // The holding as it is now; the command reports it if it changed since the menu opened.
            shares = stock.getShares();
        } else if (slot >= 0 && slot < amountsBySlot.length && amountsBySlot[slot] > 0) {
            shares = amountsBySlot[slot];
        } else {
            return;
        }

        // The shares go through formatShares, so the command gets the same text as the menu shows.
        runCommand((Player) event.getWhoClicked(), "stocks sell " + stock.getSymbol() + " " + MessageBuilder.formatShares(shares));
    }

    private static List<String> getValueLore(BigDecimal price, double shares) {
        return Collections.singletonList(MenuText.VALUE + " " + MessageBuilder.formatValue(price, shares));
    }

}
