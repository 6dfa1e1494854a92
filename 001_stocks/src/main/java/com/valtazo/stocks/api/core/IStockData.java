package com.valtazo.stocks.api.core;

import java.math.BigDecimal;

public interface IStockData {

    String getSymbol();
    String getCompanyName();
    BigDecimal getOpenPrice();
    BigDecimal getClosePrice();
    BigDecimal getLatestPrice();
    BigDecimal getYearHigh();
    BigDecimal getYearLow();
    BigDecimal getHighPrice();
    BigDecimal getLowPrice();
    /**
     * Boxed Boolean, so callers must allow for null rather than unboxing directly.
     */
    Boolean isMarketOpen();
    ISplitData getSplits();
    /**
     * When false, getMessage is the place to look for the reason.
     */
    boolean wasSuccessful();
    String getMessage();

}
