package com.valtazo.stocks.inventories;

import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.messages.MenuText;
import com.valtazo.stocks.messages.MessageBuilder;

import java.math.BigDecimal;
import java.util.Collections;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * A 27-slot menu to buy shares of one stock: the stock's item in slot 4 and one button per share
 * amount in the middle row, each showing its cost at the latest price. A click on a button runs
 * "stocks buy SYMBOL N" as the player.
 */
public class BuyMenu extends Menu {

    public static final int SIZE = 27;
    public static final int STOCK_SLOT = 4;
    /**
     * Must be as long as AMOUNT_SLOTS, because both are read with the same index; SellMenu reuses
     * both arrays.
     */
    public static final int[] AMOUNTS = {1, 5, 10, 25, 50, 100};
    /**
     * AMOUNT_SLOTS[i] holds the button for AMOUNTS[i]; the middle slot 13 stays empty.
     */
    public static final int[] AMOUNT_SLOTS = {10, 11, 12, 14, 15, 16};

    private final String symbol;

    public BuyMenu(IStockData stockData) {
        super(SIZE, MenuText.BUY_MENU_TITLE.getPrefix() + stockData.getSymbol() + " - " + MenuText.BUY_MENU_TITLE);
        this.symbol = stockData.getSymbol();
        getInventory().setItem(STOCK_SLOT, new StockItemStack(stockData));
        BigDecimal price = stockData.getLatestPrice();

        for (int i = 0; i < AMOUNTS.length; i++) {
            int shares = AMOUNTS[i];
            String cost = MessageBuilder.formatValue(price, shares);
            // createButton caps the stack size at 64, so the 100 button shows 64 items while its
            // name still says 100.
            getInventory().setItem(AMOUNT_SLOTS[i], createButton(Material.GOLD_INGOT, shares,
                    MenuText.BUY_BUTTON + " " + shares, Collections.singletonList(MenuText.COST + " " + cost)));
        }
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Raw slots 0 to 26 are this menu; the player's own inventory has higher raw slots, which
        // match no button.
        int slot = event.getRawSlot();

        for (int i = 0; i < AMOUNT_SLOTS.length; i++) {
            if (AMOUNT_SLOTS[i] == slot) {
                runCommand((Player) event.getWhoClicked(), "stocks buy " + symbol + " " + AMOUNTS[i]);
                return;
            }
        }
    }

}
