/*
 * Bukkit event carrying an owner, stock, share count and price through PriceableStockEvent. Every
 * instance shares one static HandlerList, returned by getHandlers and by the static getHandlerList
 * that Bukkit requires.
 */
package com.valtazo.stocks.api.events;

import com.valtazo.stocks.api.core.IStock;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.HandlerList;

/**
 * Executed when a player buys shares
 */
public class PlayerBuySharesEvent extends PriceableStockEvent {

    private static final HandlerList handlers = new HandlerList();

    public PlayerBuySharesEvent(OfflinePlayer owner, IStock stock, double shares, double price) {
        super(owner, stock, shares, price);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
