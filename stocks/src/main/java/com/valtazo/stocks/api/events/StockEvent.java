package com.valtazo.stocks.api.events;

import com.valtazo.stocks.api.core.IStock;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Event;

/**
 * A change to the shares of one player's stock. Listeners may cancel it or change the number of
 * shares.
 */
public abstract class StockEvent extends Event implements IStockEvent {

    private final OfflinePlayer owner;
    private final IStock stock;
    /**
     * Not final, so listeners can change the count. buy, sell, give and take all act on the
     * event's value afterwards.
     */
    private double shares;
    private boolean cancelled;

    protected StockEvent(OfflinePlayer owner, IStock stock, double shares) {
        this.owner = owner;
        this.stock = stock;
        this.shares = shares;
    }

    @Override
    public OfflinePlayer getOwner() {
        return owner;
    }

    /**
     * For a stock the player does not hold yet, this is a new stock that is not part of the
     * player's data.
     */
    public IStock getStock() {
        return stock;
    }

    public double getShares() {
        return shares;
    }

    public void setShares(double shares) {
        this.shares = shares;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

}
