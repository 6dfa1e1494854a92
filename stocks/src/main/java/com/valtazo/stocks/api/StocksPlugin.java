package com.valtazo.stocks.api;

import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.api.core.IStockDataRequester;
import com.valtazo.stocks.api.core.IStockStorage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * What the Stocks plugin offers other plugins, reached through {@link StockMarketAPI}. Stock data
 * is fetched off the calling thread, so each lookup returns a Future.
 */
public interface StocksPlugin {

    IStockStorage getStockStorage();

    /**
     * Same as getStockData(symbol, false).
     */
    Future<IStockData> getStockData(String symbol);

    /**
     * @param ignoreCaching true asks the market afresh; false may return a quote fetched within the
     *                      last minute
     */
    Future<IStockData> getStockData(String symbol, boolean ignoreCaching);

    /**
     * Same as getStockData(symbols, false).
     */
    Future<IStockData[]> getStockData(List<String> symbols);

    /**
     * @param symbols between 1 and 100 symbols
     */
    Future<IStockData[]> getStockData(List<String> symbols, boolean ignoreCaching);

    /**
     * Varargs form of getStockData(symbols, ignoreCaching). The flag comes first because a varargs
     * parameter must be last.
     */
    Future<IStockData[]> getStockData(boolean ignoreCaching, String... symbols);

    /**
     * Like getStockData(symbols, ignoreCaching), keyed by symbol.
     */
    Future<Map<String, IStockData>> getStockDataMap(List<String> symbols, boolean ignoreCaching);

    IStockDataRequester getRequester(List<String> symbols);

    /**
     * popular leaves its GUI open and empty when this array is empty.
     */
    String[] getPopularStocks();

    /**
     * StocksCommand refuses buy, sell and sellall while this is true. check and portfolio still
     * run.
     */
    boolean isStockMarketClosed();

    boolean isCooldownsEnabled();

    /**
     * @return the cooldown after a purchase in milliseconds, 0 when cooldowns are disabled
     */
    int getCooldown();

    /**
     * @return the share of a sale's profit taken as tax, 0 when tax is disabled
     */
    double getTax();

    double getPriceMultiplier();

    /**
     * @return false if the symbol is kept out by the whitelist or blacklist
     */
    boolean isTradable(String symbol);

    /**
     * @return the highest money value one trade may have
     */
    double getMaxTradeAmount();

}
