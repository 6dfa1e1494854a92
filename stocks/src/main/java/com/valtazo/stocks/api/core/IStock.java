package com.valtazo.stocks.api.core;

import java.util.List;
import java.util.UUID;

/**
 * A player's holding of one symbol, made of purchase records.
 */
public interface IStock extends Cloneable {

    String getSymbol();

    UUID getOwner();

    List<IRecord> getRecords();

    void setRecords(List<IRecord> records);

    /**
     * sell and take compare this with == to choose between removing the holding and subtracting
     * from it.
     */
    double getShares();

    /**
     * @return the money paid for all shares held
     */
    double getInvested();

    /**
     * @return the money paid for the given number of the most recently bought shares
     */
    double getInvested(double sellingShares);

    /**
     * Divides the shares by the ratio.
     */
    void split(double ratio);

    /**
     * @param price the price of one share
     */
    void addShares(double shares, double price, long purchaseTime);

    /**
     * A purchase made now.
     *
     * @param price the price of one share
     */
    default void addShares(double shares, double price) {
        // The purchase time is taken at the call, not when the shares were priced.
        addShares(shares, price, System.currentTimeMillis());
    }

    /**
     * @param sellOldest whether the oldest records are used up first, rather than the newest
     */
    void subShares(double shares, boolean sellOldest);

    /**
     * @param wait the cooldown's length in milliseconds, starting now
     */
    void setCooldown(long wait);

    /**
     * @return the time in milliseconds when the cooldown ends, or 0 if there is none
     */
    long getCooldown();

    /**
     * @return true while a cooldown is still running
     */
    default boolean hasCooldown() {
        // Strictly greater, so a cooldown ending exactly now no longer counts. An end time of 0,
        // meaning no cooldown, is always in the past.
        return getCooldown() > System.currentTimeMillis();
    }

}
