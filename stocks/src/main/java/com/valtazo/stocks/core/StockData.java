/*
 * Immutable result of one market-data lookup, built from a parsed quote object, a splits array, or
 * both, or from an error message alone. A null message marks success and a non-null one marks
 * failure. Quote fields are copied out once in the constructor, with prices fixed at two decimal
 * places, and any field absent or JSON null in the source stays null. Split data is wrapped in
 * SplitData only when both a symbol and a splits array are given.
 */
package com.valtazo.stocks.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valtazo.stocks.api.core.ISplitData;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.api.utils.FormatUtil;

import java.math.BigDecimal;

public class StockData implements IStockData {

    //This object is immutable

    private final boolean wasSuccessful;
    private final String errorMessage;

    private final String symbol;
    private final String companyName;
    private final BigDecimal changePercent;
    private final BigDecimal openPrice;
    private final BigDecimal closePrice;
    private final BigDecimal latestPrice;
    private final BigDecimal yearHigh;
    private final BigDecimal yearLow;
    private final BigDecimal highPrice;
    private final BigDecimal lowPrice;
    private final Boolean isMarketOpen;
    private final SplitData splitData;

    /**
     * At least one of quote, jsonSplits and message must be non-null, else
     * IllegalArgumentException is thrown.
     */
    public StockData(String symbol, JsonObject quote, JsonArray jsonSplits, String message) {
        if (quote == null && jsonSplits == null && message == null)
            throw new IllegalArgumentException("quote, jsonSplits and errorMessage cannot be null");

        // Symbol may be null, as for error-only results; otherwise it is stored in formatted form.
        this.symbol = symbol == null ? null : FormatUtil.formatSymbol(symbol);
        this.wasSuccessful = message == null;
        this.errorMessage = message;

        // Without a quote, every quote field is null, as with split-only or error results.
        if (quote != null && !isJsonNull(quote)) {
            companyName = getString("companyName", quote);
            // The change is a fraction such as 0.0123, so it keeps its digits instead of 2 places.
            changePercent = isJsonNull(quote.get("changePercent")) ? null : quote.get("changePercent").getAsBigDecimal();
            openPrice = getDecimal("open", quote);
            closePrice = getDecimal("close", quote);
            latestPrice = getDecimal("latestPrice", quote);
            yearHigh = getDecimal("week52High", quote);
            yearLow = getDecimal("week52Low", quote);
            highPrice = getDecimal("high", quote);
            lowPrice = getDecimal("low", quote);
            isMarketOpen = getBoolean("isUSMarketOpen", quote);
        } else {
            companyName = null;
            changePercent = null;
            openPrice = null;
            closePrice = null;
            latestPrice = null;
            yearHigh = null;
            yearLow = null;
            highPrice = null;
            lowPrice = null;
            isMarketOpen = null;
        }

        // SplitData receives the symbol as passed, not the formatted one. An empty array still
        // yields a SplitData, so getSplits is non-null whenever a splits array was supplied.
        if (symbol == null || jsonSplits == null || jsonSplits.isJsonNull()) {
            this.splitData = null;
        } else {
            this.splitData = new SplitData(symbol, jsonSplits);
        }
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
    public BigDecimal getChangePercent() {
        return changePercent;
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

    private static String getString(String key, JsonObject object) {
        JsonElement jsonElement = object.get(key);
        return isJsonNull(jsonElement) ? null : jsonElement.getAsString();
    }

    /**
     * Rescales to 2 places with FormatUtil.ROUNDING_MODE, so 12.3 becomes 12.30; a non-numeric
     * value makes Gson throw.
     */
    private static BigDecimal getDecimal(String key, JsonObject object) {
        JsonElement jsonElement = object.get(key);
        return isJsonNull(jsonElement) ? null : jsonElement.getAsBigDecimal().setScale(2, FormatUtil.ROUNDING_MODE);
    }

    /**
     * A value Gson can't read as a boolean throws rather than returning null.
     */
    private static Boolean getBoolean(String key, JsonObject object) {
        JsonElement jsonElement = object.get(key);
        return isJsonNull(jsonElement) ? null : jsonElement.getAsBoolean();
    }

    /**
     * Treats a missing key (Java null) and an explicit JSON null the same, which lets every getter
     * return null for both.
     */
    private static boolean isJsonNull(final JsonElement jsonElement) {
        return jsonElement == null || jsonElement.isJsonNull();
    }
}
