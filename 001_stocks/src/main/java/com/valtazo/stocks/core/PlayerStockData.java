package com.valtazo.stocks.core;

import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.api.core.IPlayerStockData;
import com.valtazo.stocks.api.core.IStock;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Holds one player's open positions plus the symbols they fully sold since this object was built;
 * every list method locks on this instance.
 */
public class PlayerStockData implements IPlayerStockData {

    private final Stocks plugin;
    private final List<IStock> stockList;
    private final List<String> soldStocks;
    private final UUID uuid;
    private String name;

    public PlayerStockData(Stocks plugin, UUID uuid, String name, List<IStock> stocks) {
        this.plugin = plugin;
        // Copied so later changes to the caller's list do not alter the holdings.
        this.stockList = new ArrayList<>(stocks);
        this.soldStocks = new ArrayList<>();
        this.uuid = uuid;
        this.name = name;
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
    public synchronized IStock getStock(String symbol) {
        for (IStock stock : stockList) {
            if (stock.getSymbol().equalsIgnoreCase(symbol)) {
                return stock;
            }
        }

        return null;
    }

    @Override
    public synchronized List<IStock> getStocks() {
        // Returns a copy, so callers can iterate or modify without holding the lock.
        return new ArrayList<>(stockList);
    }

    @Override
    public synchronized List<IStock> getStocks(Predicate<IStock> predicate) {
        List<IStock> filtered = new ArrayList<>(stockList);
        filtered.removeIf(stock -> !predicate.test(stock));
        return filtered;
    }

    @Override
    public synchronized List<String> getStockSymbols() {
        List<String> symbols = new ArrayList<>(stockList.size());

        for (IStock stock : stockList) {
            symbols.add(stock.getSymbol());
        }

        return symbols;
    }

    @Override
    public synchronized List<String> getStockSymbols(Predicate<IStock> predicate) {
        List<String> symbols = new ArrayList<>(stockList.size());

        for (IStock stock : stockList) {
            if (predicate.test(stock)) {
                symbols.add(stock.getSymbol());
            }
        }

        return symbols;
    }

    @Override
    public synchronized IStock addStock(String symbol, double shares, double total) {
        IStock stock = getStock(symbol);

        if (stock == null) {
            // The current time is passed as the cooldown, which the Stock constructor clears at
            // once because it is already in the past.
            stock = new Stock(plugin, symbol, uuid, System.currentTimeMillis());
            stockList.add(stock);
            soldStocks.remove(stock.getSymbol());
        }

        // Price per share is total divided by shares; 100.00 for 4 shares gives 25.00. Zero shares
        // divides by zero.
        stock.addShares(shares, total / shares);
        return stock;
    }

    @Override
    public synchronized IStock removeStock(String symbol) {
        for (int i = 0; i < stockList.size(); i++) {
            IStock stock = stockList.get(i);

            if (stock.getSymbol().equalsIgnoreCase(symbol)) {
                soldStocks.add(stock.getSymbol());
                return stockList.remove(i);
            }
        }

        return null;
    }

    public synchronized List<String> getSoldStocks() {
        return new ArrayList<>(soldStocks);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlayerStockData that = (PlayerStockData) o;
        // Sold symbols are left out of equality and hashing.
        return stockList.equals(that.stockList) && uuid.equals(that.uuid) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stockList, uuid, name);
    }
}
