/*
 * Holds one player's stock holdings in memory, keyed by symbol, along with the symbols sold since
 * this object was built and a cached portfolio value. Every method that reads or changes the
 * holdings synchronizes on the instance, and the list-returning methods hand back copies so
 * callers can iterate without the lock. Buying goes through addStock, which creates a holding on
 * first purchase and clears any earlier sale record; selling goes through removeStock, which
 * records the symbol as sold. The portfolio value is computed on a Bukkit async task from live
 * quotes and stays at -1 until the first successful run.
 */
package com.valtazo.stocks.core;

import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.api.core.IPlayerStockData;
import com.valtazo.stocks.api.core.IStock;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.api.core.IStockDataRequester;
import com.valtazo.stocks.api.utils.FormatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;

public class PlayerStockData implements IPlayerStockData {

    private final Stocks plugin;
    /**
     * Keyed by each stock's own getSymbol(); lookups pass through FormatUtil.formatSymbol, so they
     * find an entry only when the key matches that formatted form.
     */
    private final Map<String, IStock> stockMap;
    private final List<String> soldStocks;
    private final UUID uuid;
    private String name;
    /**
     * -1 means not yet computed; volatile because the async task writes it while other threads
     * read it without the lock.
     */
    private volatile double portfolioValue = -1d;

    public PlayerStockData(Stocks plugin, UUID uuid, String name, List<IStock> stocks) {
        this.plugin = plugin;
        stockMap = new HashMap<>(stocks.size() + 5);
        soldStocks = new ArrayList<>();
        this.uuid = uuid;
        this.name = name;

        // A later entry with the same symbol replaces an earlier one.
        for (IStock stock : stocks) {
            stockMap.put(stock.getSymbol(), stock);
        }
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public synchronized IStock getStock(String stockSymbol) {
        return stockMap.get(FormatUtil.formatSymbol(stockSymbol));
    }

    @Override
    public synchronized List<IStock> getStocks() {
        return new ArrayList<>(stockMap.values());
    }

    @Override
    public synchronized List<IStock> getStocks(Predicate<IStock> filter) {
        List<IStock> stocks = new ArrayList<>(stockMap.values());
        // Works on a copy, so removing non-matching entries never touches the map itself.
        stocks.removeIf(stock -> !filter.test(stock));

        return stocks;
    }

    @Override
    public synchronized List<String> getStockSymbols() {
        return new ArrayList<>(stockMap.keySet());
    }

    @Override
    public synchronized List<String> getStockSymbols(Predicate<IStock> filter) {
        List<String> stocks = new ArrayList<>(stockMap.size());

        for (IStock stock : stockMap.values()) {
            if (filter.test(stock))
                stocks.add(stock.getSymbol());
        }

        return stocks;
    }

    @Override
    public synchronized IStock addStock(String stockSymbol, double amount, double price) {
        return addStock(stockSymbol, amount, price, System.currentTimeMillis());
    }

    @Override
    public synchronized IStock addStock(String stockSymbol, double amount, double price, long purchaseTimeMillis) {
        IStock stock = getStock(stockSymbol);

        if (stock == null) {
            stock = new Stock(plugin, stockSymbol, uuid);
            stockMap.put(stock.getSymbol(), stock);
            soldStocks.remove(stock.getSymbol()); //In case player buys the stock again
        }

        // price is the total paid, so it is divided into a per-share price: 4 shares for 100.0
        // record 25.0 each. An amount of 0 gives an infinite or NaN per-share price.
        stock.addShares(amount, price / amount, purchaseTimeMillis);
        return stock;
    }

    @Override
    public synchronized IStock removeStock(String stockSymbol) {
        stockSymbol = FormatUtil.formatSymbol(stockSymbol);
        IStock stock = stockMap.remove(stockSymbol);

        // Only a holding that was actually present is recorded as sold.
        if (stock != null)
            soldStocks.add(stockSymbol);

        return stock;
    }

    public synchronized List<String> getSoldStocks() {
        return new ArrayList<>(soldStocks);
    }

    @Override
    public void updatePortfolioValueAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            IStockDataRequester requester;

            // Only the symbol snapshot is taken under the lock; the network request below runs
            // outside it so other synchronized calls are not held up.
            synchronized (this) {
                requester = plugin.getRequester(getStockSymbols());
            }

            double total = 0d;

            for (IStockData data : requester.requestStockData(false)) {
                // One failed quote abandons the whole update, leaving the previous value, or -1,
                // in place.
                if (!data.wasSuccessful())
                    return;

                IStock stock = getStock(data.getSymbol());

                if (stock == null) //Different thread
                    continue;

                // Example: 3 shares at 10.50 and 2 at 4.25 sum to 40.0 before formatting.
                total += stock.getShares() * data.getLatestPrice().doubleValue();
            }

            portfolioValue = FormatUtil.formatMoney(total);
        });
    }

    @Override
    public double getPortfolioValue() {
        return portfolioValue;
    }

    @Override
    public boolean hasPortfolioValue() {
        return portfolioValue != -1d;
    }

    @Override
    public boolean equals(Object p) {
        if (this == p) return true;
        if (p == null || getClass() != p.getClass()) return false;
        PlayerStockData that = (PlayerStockData) p;
        return stockMap.equals(that.stockMap) && uuid.equals(that.uuid) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stockMap, uuid, name);
    }
}
