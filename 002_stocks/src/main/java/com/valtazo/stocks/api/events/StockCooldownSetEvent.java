package com.valtazo.stocks.api.events;

import com.valtazo.stocks.api.core.IStock;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Executed when a cooldown is set on a player's stock. Listeners may cancel it or change when it
 * ends.
 */
public class StockCooldownSetEvent extends Event implements IStockEvent {

    private static final HandlerList handlers = new HandlerList();

    private final OfflinePlayer owner;
    private final IStock stock;
    private long expire;
    private boolean cancelled;

    public StockCooldownSetEvent(OfflinePlayer owner, IStock stock, long expire) {
        this.owner = owner;
        this.stock = stock;
        this.expire = expire;
    }

    @Override
    public OfflinePlayer getOwner() {
        return owner;
    }

    public IStock getStock() {
        return stock;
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
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

}
