/*
 * Builds a paged inventory that lists the stocks one player owns and lets that player start
 * selling from it. The constructor creates an empty first page at once. It then fills the pages
 * later: quote data is awaited on an async task, and the items are written back on the main
 * thread. The click handler reacts only to emerald items clicked by the owner. It reads the symbol
 * from the item's display name, awaits a fresh quote off the main thread, then re-reads the
 * player's current holdings on the main thread. Finally it opens a SellMenu and registers it with
 * the menu manager.
 */
package com.valtazo.stocks.inventories;

import com.valtazo.pagedinventories.PagedInventory;
import com.valtazo.pagedinventories.handlers.PagedInventoryClickHandler;
import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.api.core.IPlayerStockData;
import com.valtazo.stocks.api.core.IStock;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.messages.MenuText;
import com.valtazo.stocks.messages.MessageBuilder;
import com.valtazo.stocks.messages.Messages;
import com.valtazo.stocks.utils.ConcurrentUtil;
import com.valtazo.stocks.utils.GUIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Portfolio extends PagedInventory {

    public static final int SIZE = 54;
    /**
     * The last ROW_SIZE slots of each page are kept out of the stock listing; with a 9-slot row
     * that leaves 45 item slots per page.
     */
    public static final int USABLE_SIZE = SIZE - ROW_SIZE;

    private final Stocks plugin;
    private final OfflinePlayer owner;
    private final IPlayerStockData playerStockData;

    public Portfolio(Stocks plugin, IPlayerStockData playerStockData) {
        super(plugin.getPagedInventoryAPI().getRegistrar(), GUIUtil.getNavigationRow());
        this.plugin = plugin;
        this.playerStockData = playerStockData;
        // owner must be assigned before setContent, because getTitle reads owner.getName() to
        // build each page title.
        this.owner = Bukkit.getOfflinePlayer(playerStockData.getUuid());
        setContent();

        addHandler(new PagedInventoryClickHandler() {
            @Override
            public void handle(Handler handler) {
                ItemStack currentItem = handler.getCurrentItem();

                // Clicks on empty slots or on any non-emerald item, such as the navigation row,
                // are ignored.
                if (currentItem == null || currentItem.getType() != Material.EMERALD)
                    return;

                Player player = handler.getPlayer();

                // owner.getPlayer() is null while the owner is offline, so equals fails and nobody
                // else can sell from this view.
                if (!player.equals(owner.getPlayer())) //Don't sell other player's stocks
                    return;

                // The close is scheduled for the next tick instead of being done inside the click
                // handling.
                Bukkit.getScheduler().runTask(plugin, player::closeInventory);
                player.sendMessage(new MessageBuilder(Messages.OPENING_SELL_MENU).build());
                // The symbol is the item's display name with colour codes stripped, so the listed
                // items must be named with the bare symbol.
                String symbol = ChatColor.stripColor(currentItem.getItemMeta().getDisplayName());
                Future<IStockData> dataFuture = Portfolio.this.plugin.getStockData(symbol, false);

                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // Waiting on the future here blocks only the async worker, not the server
                    // thread.
                    IStockData stockData = ConcurrentUtil.getStockDataFromFuture(dataFuture);

                    if (!stockData.wasSuccessful()) {
                        player.sendMessage(new MessageBuilder(Messages.ERROR_RETRIEVING_STOCK)
                                .setSymbol(symbol)
                                .setError(stockData.getMessage())
                                .build());
                        return;
                    }

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (!player.isOnline()) //In case player logs out while waiting for info to load
                            return;

                        //The player's stocks could have changed since the inventory was created
                        IStock stock = Portfolio.this.plugin.getStockStorage().getPlayerData(player.getUniqueId()).getStock(symbol);

                        if (stock == null) {
                            //Not enough stocks to sell
                            player.sendMessage(new MessageBuilder(Messages.NOT_ENOUGH_SHARES)
                                    .setShares(1)
                                    .setSymbol(symbol)
                                    .build());
                            return;
                        }

                        // The SellMenu pairs the player's current holding with the quote fetched
                        // just above.
                        Menu sellMenu = new SellMenu(stock, stockData);
                        sellMenu.open(player);
                        plugin.getMenuManager().registerMenu(player.getUniqueId(), sellMenu);
                    });
                });
            }
        });
    }

    public OfflinePlayer getOwner() {
        return owner;
    }

    private void setContent() {
        Inventory firstInventory = Bukkit.createInventory(null, SIZE, getTitle());
        // The first page is added before any data arrives, so the inventory always has at least
        // one page even if the fetch fails or the player owns nothing.
        addPage(firstInventory);

        List<IStock> stocks = playerStockData.getStocks();

        if (stocks.size() == 0)
            return;

        List<String> symbols = new ArrayList<>(stocks.size());

        for (IStock stock : stocks) {
            symbols.add(stock.getSymbol());
        }

        Future<IStockData[]> dataFuture = plugin.getStockData(symbols, false);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // A null result ends the fill, leaving only the empty first page.
            IStockData[] stocksData = ConcurrentUtil.getStocksDataFromFuture(null, dataFuture);

            if (stocksData == null)
                return;

            Bukkit.getScheduler().runTask(plugin, () -> {
                // Example: 46 stocks with 45 usable slots gives ceil(46 / 45.0) = 2 pages, holding
                // 45 and 1 items.
                int pages = (int) Math.ceil(stocksData.length / (double) USABLE_SIZE);
                int index = 0;

                for (int i = 0; i < pages; i++) {
                    // Page 0 reuses the inventory that was already created and added, so it is not
                    // added twice.
                    Inventory inventory = i == 0 ? firstInventory : Bukkit.createInventory(null, SIZE, getTitle());

                    if (i != 0)//First page is already added
                        addPage(inventory);

                    // index carries on across pages, while slot restarts at 0 for each page and
                    // caps it at USABLE_SIZE items.
                    for (int slot = 0; slot < USABLE_SIZE && index < stocksData.length; slot++, index++) {
                        IStockData stockData = stocksData[index];
                        // The holding comes from the snapshot passed to the constructor, matched
                        // by the symbol the quote reports.
                        ItemStack itemStack = new StockItemStack(stockData, playerStockData.getStock(stockData.getSymbol()));
                        inventory.addItem(itemStack);
                    }

                }

            });

        });
    }

    private String getTitle() {
        return MenuText.PORTFOLIO.getPrefix() + owner.getName() + " - " + MenuText.PORTFOLIO;
    }

}
