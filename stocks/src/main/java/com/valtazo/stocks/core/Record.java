package com.valtazo.stocks.core;

import com.valtazo.stocks.api.core.IRecord;
import com.valtazo.stocks.api.utils.FormatUtil;

import java.util.Objects;

/**
 * One purchase lot: a fixed time, and a share count that shrinks through sells; a split changes
 * the share count and the price per share together.
 */
public class Record implements IRecord {

    private final long purchaseTime;
    private double price;
    private double shares;

    public Record(long purchaseTime, double price, double shares) {
        this.purchaseTime = purchaseTime;
        // Price and shares are rounded on entry so stored values match what FormatUtil produces
        // everywhere else.
        this.price = FormatUtil.formatMoney(price);
        this.shares = FormatUtil.formatShares(shares);
    }

    @Override
    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public synchronized double getTotal() {
        // The total is derived from price and current shares, so it shrinks as shares are sold.
        return FormatUtil.formatMoney(price * shares);
    }

    @Override
    public synchronized double getShares() {
        return shares;
    }

    public synchronized void subShares(double amount) {
        // The amount is rounded before the check so it is compared on the same scale as the stored
        // shares.
        amount = FormatUtil.formatShares(amount);
        if (shares < amount)
            throw new IllegalArgumentException("Transaction doesn't have enough shares!");
        this.shares -= amount;
    }

    /**
     * Shares are divided by the ratio and the price multiplied by it, so the lot's total stays; a
     * ratio of 0.5 makes 10 shares at 8.00 into 20 at 4.00.
     */
    public synchronized void splitShares(double ratio) {
        this.shares /= ratio;
        this.shares = FormatUtil.formatShares(this.shares);
        this.price = FormatUtil.formatMoney(this.price * ratio);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Record record = (Record) o;
        return purchaseTime == record.purchaseTime &&
                Double.compare(record.price, price) == 0 &&
                Double.compare(record.shares, shares) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(purchaseTime, price, shares);
    }

    @Override
    protected Record clone() {
        return new Record(purchaseTime, price, shares);
    }
}
