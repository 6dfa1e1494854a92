package com.valtazo.stocks.api.events;

import com.valtazo.stocks.api.core.IStock;

import org.bukkit.OfflinePlayer;

/**
 * A trade of shares for money. Listeners may also change the price.
 */
public abstract class PriceableStockEvent extends StockEvent {

    /**
     * Not final, so listeners may set a new total. The commands read it back from the event after
     * it is called.
     */
    private double price;

    protected PriceableStockEvent(OfflinePlayer owner, IStock stock, double shares, double price) {
        super(owner, stock, shares);
        this.price = price;
    }

    /**
     * @return the total price of all the shares traded
     */
    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

}
