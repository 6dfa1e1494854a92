/*
 * Tracks one owner's holding of one symbol as a list of purchase lots plus running totals of
 * shares and invested money, which buys, sells and splits keep in step. addShares appends a
 * Record, so the list runs in call order, and subShares consumes lots from the front or the back,
 * logging the purchase time of each lot it uses up. getInvested(double) prices a prospective sell
 * from the newest lots without changing state. A cooldown expiry time is set through a cancellable
 * Bukkit event and dropped once it has passed.
 */
package com.valtazo.stocks.core;

import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.api.core.IRecord;
import com.valtazo.stocks.api.core.IStock;
import com.valtazo.stocks.api.events.StockCooldownSetEvent;
import com.valtazo.stocks.api.utils.FormatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;

public class Stock implements IStock {

    private final Stocks plugin;
    private final String symbol;
    private final UUID owner;
    private final List<IRecord> records;
    private final List<Long> soldRecords;
    private double shares;
    private double invested;
    private long cooldown;

    /**
     * A cooldown of 0 means no cooldown.
     */
    public Stock(Stocks plugin, String symbol, UUID owner) {
        this(plugin, symbol, owner, 0);
    }

    public Stock(Stocks plugin, String symbol, UUID owner, long cooldown) {
        Validate.isTrue(cooldown >= 0, "cooldown must be >= 0");
        this.plugin = plugin;
        this.symbol = FormatUtil.formatSymbol(symbol);
        this.owner = owner;
        this.records = new ArrayList<>();
        this.soldRecords = new ArrayList<>();
        this.shares = 0;
        this.cooldown = cooldown;
        this.invested = 0;
        //An already expired cooldown is cleared
        if (System.currentTimeMillis() > cooldown)
            this.cooldown = 0L;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public UUID getOwner() {
        return owner;
    }

    @Override
    public synchronized List<IRecord> getRecords() {
        return new ArrayList<>(records);
    }

    /**
     * The given records' shares and totals are added onto the current totals, and the Record
     * objects themselves are kept by reference.
     */
    @Override
    public synchronized void setRecords(List<IRecord> records) {
        this.records.clear();

        for (IRecord record : records) {
            this.shares += record.getShares();
            this.invested += record.getTotal();
        }

        this.records.addAll(records);
    }

    @Override
    public synchronized double getShares() {
        return FormatUtil.formatShares(shares);
    }

    @Override
    public synchronized double getInvested() {
        return invested;
    }

    /**
     * Walks lots from newest to oldest. With lots 10 at 5.00 then 4 at 8.00, selling 6 takes the
     * whole newest lot (32.00, leaving 2) and then 2 × 5.00 from the older one, giving 42.00.
     */
    @Override
    public synchronized double getInvested(double sellingShares) {
        if (shares < sellingShares)
            throw new IllegalArgumentException("Not enough shares!");

        if (shares == sellingShares) {
            return invested;
        } else {
            double invested = 0;

            for (int i = records.size() - 1; i >= 0 && sellingShares > 0; i--) {
                IRecord record = records.get(i);

                if (record.getShares() > sellingShares) {
                    invested += (sellingShares * record.getPrice());
                    break;
                } else if (record.getShares() < sellingShares) {
                    invested += record.getTotal();
                    sellingShares -= record.getShares();
                } else {
                    invested += record.getTotal();
                    break;
                }
            }

            return invested;
        }
    }

    /**
     * Each lot keeps its total through Record.splitShares, so invested is left unchanged. Every
     * lot must be a Record for the cast.
     */
    @Override
    public synchronized void split(double ratio) {
        shares /= ratio;
        shares = FormatUtil.formatShares(shares);

        for (IRecord record : records)
            ((Record) record).splitShares(ratio);
    }

    @Override
    public synchronized void addShares(double shares, double price, long purchaseTime) {
        // Both values are rounded before building the lot, so the lot and the running totals use
        // the same figures.
        shares = FormatUtil.formatShares(shares);
        price = FormatUtil.formatMoney(price);

        Record newRecord = new Record(purchaseTime, price, shares);
        records.add(newRecord);
        this.shares += shares;
        this.invested += newRecord.getTotal();
    }

    @Override
    public synchronized void subShares(double shares, boolean sellOldest) {
        shares = FormatUtil.formatShares(shares);

        if (this.shares < shares)
            throw new IllegalArgumentException("Not enough shares!");

        this.shares -= shares;

        // A lot that exactly matches the remaining amount goes to the removal branch, which brings
        // shares to 0 and ends the loop.
        while (shares > 0) {
            int index = sellOldest ? 0 : records.size() - 1;
            IRecord record = records.get(index);

            if (record.getShares() > shares) {
                ((Record) record).subShares(shares);
                this.invested -= FormatUtil.formatMoney(record.getPrice() * shares);
                return;
            } else {
                this.invested -= FormatUtil.formatMoney(record.getTotal());
                // The lot's share count must be read here, before the next line zeroes it.
                shares -= record.getShares();
                ((Record) records.remove(index)).subShares(record.getShares());
                // Only fully consumed lots are logged; a partial sell leaves no entry.
                soldRecords.add(record.getPurchaseTime());
            }
        }
    }

    @Override
    public synchronized void setCooldown(long wait) {
        Validate.isTrue(wait >= 0, "wait must be >= 0");
        // Listeners may cancel the event or change the expiry, which starts as now plus wait.
        StockCooldownSetEvent event = new StockCooldownSetEvent(Bukkit.getOfflinePlayer(owner), this, System.currentTimeMillis() + wait);
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled())
            this.cooldown = event.getExpire();
    }

    @Override
    public synchronized long getCooldown() {
        // When the plugin has cooldowns turned off, 0 is reported and the stored expiry is left as
        // it is.
        if (!plugin.isCooldownsEnabled())
            return 0;

        if (System.currentTimeMillis() >= cooldown)
            this.cooldown = 0L;

        return cooldown;
    }

    public synchronized List<Long> getSoldRecords() {
        return new ArrayList<>(soldRecords);
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Stock)) return false;
        Stock stock = (Stock) o;
        return symbol.equals(stock.symbol) &&
                owner.equals(stock.owner) &&
                records.equals(stock.records) &&
                shares == stock.shares &&
                invested == stock.invested &&
                cooldown == stock.cooldown;
    }

    @Override
    public int hashCode() {
        return Objects.hash(symbol, owner, records, shares, invested, cooldown);
    }

    @Override
    public synchronized Stock clone() {
        // The constructor drops an expired cooldown, and setRecords rebuilds the totals from zero
        // on the fresh Stock.
        Stock stock = new Stock(plugin, symbol, owner, cooldown);
        stock.setRecords(records);
        return stock;
    }
}
