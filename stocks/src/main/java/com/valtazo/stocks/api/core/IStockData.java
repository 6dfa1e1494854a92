package com.valtazo.stocks.api.core;

import java.math.BigDecimal;

/**
 * Read-only view of one symbol's quote and/or split data. Fields that were not part of the
 * response come back null rather than zero.
 */
public interface IStockData {

    String getSymbol();

    String getCompanyName();

    BigDecimal getChangePercent();

    BigDecimal getOpenPrice();

    BigDecimal getClosePrice();

    BigDecimal getLatestPrice();

    BigDecimal getYearHigh();

    BigDecimal getYearLow();

    BigDecimal getHighPrice();

    BigDecimal getLowPrice();

    /**
     * Could be null if the data was acquired from stock splits api endpoint
     * @return true if the market is open, false if closed, null if not retrieved
     */
    Boolean isMarketOpen();

    /**
     * Could be null if the data was acquired from stock quote api endpoint
     */
    ISplitData getSplits();

    /**
     * False when the request failed. In that case the price fields are null and getMessage holds
     * the reason.
     */
    boolean wasSuccessful();

    /**
     * @return the error message if not successful, can also be used to verify successful requests
     */
    String getMessage();
}
