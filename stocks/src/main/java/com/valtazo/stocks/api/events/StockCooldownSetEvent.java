package com.valtazo.stocks.api.events;

import com.valtazo.stocks.api.core.IStock;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.HandlerList;

/**
 * Executed when a cooldown is set on a player's stock. Listeners may cancel it or change when it
 * ends.
 */
public class StockCooldownSetEvent extends StockEvent {

    private static final HandlerList handlers = new HandlerList();

    /**
     * An absolute end time in milliseconds, unlike IStock.setCooldown, which takes a length from
     * now.
     */
    private long expire;

    public StockCooldownSetEvent(OfflinePlayer owner, IStock stock, long expire) {
        // The whole current holding is passed, so getShares on this event reports the stock's
        // size, not a trade.
        super(owner, stock, stock.getShares());
        this.expire = expire;
    }

    /**
     * @return the time in milliseconds when the cooldown ends
     */
    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

}
