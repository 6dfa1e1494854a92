package com.valtazo.stocks.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valtazo.stocks.api.core.ISplitData;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.api.utils.FormatUtil;

import java.math.BigDecimal;

/**
 * Result of one quote or split lookup; fields missing from the response stay null, and a non-null
 * error message marks failure.
 */
public class StockData implements IStockData {

    private final boolean wasSuccessful;
    private final String errorMessage;
    private final String symbol;
    private final String companyName;
    private final BigDecimal openPrice;
    private final BigDecimal closePrice;
    private final BigDecimal latestPrice;
    private final BigDecimal yearHigh;
    private final BigDecimal yearLow;
    private final BigDecimal highPrice;
    private final BigDecimal lowPrice;
    private final Boolean isMarketOpen;
    private final SplitData splitData;

    public StockData(String symbol, JsonObject jsonQuote, JsonArray jsonSplit, String errorMessage) {
        // At least one of quote, splits or error message must be given.
        if (jsonQuote == null && jsonSplit == null && errorMessage == null)
            throw new IllegalArgumentException("quote, jsonSplits and errorMessage cannot be null");

        this.symbol = symbol == null ? null : FormatUtil.formatSymbol(symbol);
        // Success depends only on the error message, not on whether quote data was present.
        this.wasSuccessful = errorMessage == null;
        this.errorMessage = errorMessage;

        if (jsonQuote != null && !isJsonNull(jsonQuote)) {
            this.companyName = getString("companyName", jsonQuote);
            this.openPrice = getDecimal("open", jsonQuote);
            this.closePrice = getDecimal("close", jsonQuote);
            this.latestPrice = getDecimal("latestPrice", jsonQuote);
            this.yearHigh = getDecimal("week52High", jsonQuote);
            this.yearLow = getDecimal("week52Low", jsonQuote);
            this.highPrice = getDecimal("high", jsonQuote);
            this.lowPrice = getDecimal("low", jsonQuote);
            this.isMarketOpen = getBoolean("isUSMarketOpen", jsonQuote);
        } else {
            this.companyName = null;
            this.openPrice = null;
            this.closePrice = null;
            this.latestPrice = null;
            this.yearHigh = null;
            this.yearLow = null;
            this.highPrice = null;
            this.lowPrice = null;
            this.isMarketOpen = null;
        }

        // Split data needs the symbol as its key, so a null symbol also yields no splits.
        if (symbol == null || jsonSplit == null || jsonSplit.isJsonNull())
            this.splitData = null;
        else
            this.splitData = new SplitData(symbol, jsonSplit);
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public String getCompanyName() {
        return companyName;
    }

    @Override
    public BigDecimal getOpenPrice() {
        return openPrice;
    }

    @Override
    public BigDecimal getClosePrice() {
        return closePrice;
    }

    @Override
    public BigDecimal getLatestPrice() {
        return latestPrice;
    }

    @Override
    public BigDecimal getYearHigh() {
        return yearHigh;
    }

    @Override
    public BigDecimal getYearLow() {
        return yearLow;
    }

    @Override
    public BigDecimal getHighPrice() {
        return highPrice;
    }

    @Override
    public BigDecimal getLowPrice() {
        return lowPrice;
    }

    @Override
    public Boolean isMarketOpen() {
        return isMarketOpen;
    }

    @Override
    public ISplitData getSplits() {
        return splitData;
    }

    @Override
    public boolean wasSuccessful() {
        return wasSuccessful;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }

    private static String getString(String key, JsonObject quote) {
        JsonElement element = quote.get(key);
        return isJsonNull(element) ? null : element.getAsString();
    }

    private static BigDecimal getDecimal(String key, JsonObject quote) {
        JsonElement element = quote.get(key);
        // Every price is scaled to two decimals with the shared rounding mode.
        return isJsonNull(element) ? null : element.getAsBigDecimal().setScale(2, FormatUtil.ROUNDING_MODE);
    }

    private static Boolean getBoolean(String key, JsonObject quote) {
        JsonElement element = quote.get(key);
        return isJsonNull(element) ? null : element.getAsBoolean();
    }

    /**
     * Counts both a missing key and an explicit JSON null as absent.
     */
    private static boolean isJsonNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

}
