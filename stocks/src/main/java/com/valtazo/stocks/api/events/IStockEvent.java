/*
 * Cancellable event contract that exposes the player owning the affected shares.
 */
package com.valtazo.stocks.api.events;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Cancellable;

public interface IStockEvent extends Cancellable {

    OfflinePlayer getOwner();

}
