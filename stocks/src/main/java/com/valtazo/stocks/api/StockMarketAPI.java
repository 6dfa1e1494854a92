package com.valtazo.stocks.api;

/**
 * Entry point for other plugins: {@code StockMarketAPI.getImplementation()} returns the running
 * Stocks plugin, or null before it has been enabled.
 */
public final class StockMarketAPI {

    /**
     * Volatile so that a plugin set while enabling is seen by async tasks that read it later,
     * without locking.
     */
    private static volatile StocksPlugin implementation;

    private StockMarketAPI() {
    }

    /**
     * Called by the plugin when it enables. A later call replaces the earlier implementation, as
     * happens when the server restarts the plugin.
     */
    public static void setImplementation(StocksPlugin implementation) {
        StockMarketAPI.implementation = implementation;
    }

    public static StocksPlugin getImplementation() {
        return implementation;
    }

}
