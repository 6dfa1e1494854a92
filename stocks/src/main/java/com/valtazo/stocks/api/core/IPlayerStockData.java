package com.valtazo.stocks.api.core;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * One player's holdings, one {@link IStock} per symbol. Symbols are matched after
 * FormatUtil.formatSymbol, so case and surrounding spaces do not matter.
 */
public interface IPlayerStockData {

    UUID getUuid();

    String getName();

    /**
     * @return the holding of the symbol, or null if the player holds none
     */
    IStock getStock(String stockSymbol);

    /**
     * sellall compares two results of this with equals to detect changes during an async price
     * lookup, so order and element equality matter.
     */
    List<IStock> getStocks();

    List<IStock> getStocks(Predicate<IStock> filter);

    List<String> getStockSymbols();

    List<String> getStockSymbols(Predicate<IStock> filter);

    /**
     * Adds a purchase made now.
     *
     * @param price the total price paid for all the shares, not the price per share
     */
    IStock addStock(String stockSymbol, double amount, double price);

    /**
     * @param price the total price paid for all the shares, not the price per share
     */
    IStock addStock(String stockSymbol, double amount, double price, long purchaseTimeMillis);

    /**
     * @return the removed holding, or null if the player held none
     */
    IStock removeStock(String stockSymbol);

    /**
     * Recomputes the portfolio value from current prices in the background.
     */
    void updatePortfolioValueAsync();

    /**
     * @return the last computed value, or -1 if none has been computed yet
     */
    double getPortfolioValue();

    /**
     * Lets callers tell a computed value from the -1 returned before the first computation.
     */
    boolean hasPortfolioValue();

}
