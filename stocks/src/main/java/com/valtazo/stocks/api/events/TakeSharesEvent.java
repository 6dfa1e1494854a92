/*
 * Bukkit event carrying an owner, stock and share amount. Every instance shares one static
 * HandlerList, returned by getHandlers and by the static getHandlerList that Bukkit requires.
 */
package com.valtazo.stocks.api.events;

import com.valtazo.stocks.api.core.IStock;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.HandlerList;

/**
 * Executed when a player's shares are taken
 */
public class TakeSharesEvent extends StockEvent {

    private static final HandlerList handlers = new HandlerList();

    public TakeSharesEvent(OfflinePlayer owner, IStock stock, double shares) {
        super(owner, stock, shares);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
