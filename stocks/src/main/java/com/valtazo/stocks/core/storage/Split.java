package com.valtazo.stocks.core.storage;

/**
 * The split times of one symbol, as moved between storages.
 */
public class Split {

    /**
     * All fields are final and set only in the constructor, so a Split never changes after
     * creation.
     */
    private final String symbol;
    private final long splitTime;
    private final long lastChecked;

    /**
     * @param splitTime   the time of the last split in milliseconds, 0 if unknown
     * @param lastChecked the time splits were last checked in milliseconds, 0 if unknown
     */
    public Split(String symbol, long splitTime, long lastChecked) {
        this.symbol = symbol;
        this.splitTime = splitTime;
        this.lastChecked = lastChecked;
    }

    public String getSymbol() {
        return symbol;
    }

    public long getSplitTime() {
        return splitTime;
    }

    public long getLastChecked() {
        return lastChecked;
    }

}
