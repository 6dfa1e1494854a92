/*
 * Declares requests for quotes, splits or both for a set of stock symbols, returned as arrays or
 * as maps keyed by symbol.
 */
package com.valtazo.stocks.api.core;

import java.util.Map;

public interface IStockDataRequester {

    IStockData[] requestStockData();

    IStockData[] requestStockData(boolean ignoreCaching);

    Map<String, IStockData> requestStockDataMap(boolean ignoreCaching);

    IStockData[] requestStockSplits();

    Map<String, IStockData> requestStockSplitsMap();

    IStockData[] requestStockDataAndSplits();

    Map<String, IStockData> requestStockDataAndSplitsMap();
}
