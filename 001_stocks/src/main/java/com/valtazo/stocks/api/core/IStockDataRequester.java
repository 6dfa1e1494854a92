package com.valtazo.stocks.api.core;

/**
 * Each request returns one entry per stock, whatever the chosen data set.
 */
public interface IStockDataRequester {

    IStockData[] requestStockData();
    IStockData[] requestStockSplits();
    IStockData[] requestStockDataAndSplits();

}
