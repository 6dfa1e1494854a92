package com.valtazo.stocks.api.events;

import com.valtazo.stocks.api.utils.FormatUtil;

import java.math.BigDecimal;
import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Executed when a player sells all shares. Listeners may change the maps: the symbols left in
 * getShares are the ones sold.
 */
public class PlayerSellAllSharesEvent extends Event implements IStockEvent {

    /**
     * One static HandlerList per event class, returned by both getHandlers and getHandlerList, as
     * Bukkit requires of every event.
     */
    private static final HandlerList handlers = new HandlerList();

    private final OfflinePlayer owner;
    private final Map<String, Double> shares;
    private final Map<String, Double> prices;
    private boolean cancelled;

    /**
     * @param shares the shares sold, by symbol
     * @param prices the price of one share, by symbol
     */
    public PlayerSellAllSharesEvent(OfflinePlayer owner, Map<String, Double> shares, Map<String, Double> prices) {
        this.owner = owner;
        // Kept as given, so a listener that removes symbols here changes what sellAll removes and
        // pays for.
        this.shares = shares;
        this.prices = prices;
    }

    @Override
    public OfflinePlayer getOwner() {
        return owner;
    }

    /**
     * @return the shares sold by symbol; the map itself, not a copy
     */
    public Map<String, Double> getShares() {
        return shares;
    }

    /**
     * @return the price of one share by symbol; the map itself, not a copy
     */
    public Map<String, Double> getPrices() {
        return prices;
    }

    /**
     * @return the sum of shares times price over the symbols in getShares, rounded to money; a
     * symbol without a price adds nothing
     */
    public double getTotal() {
        // The sum is kept in BigDecimal and rounded only once, at the end. Example: 3 shares at
        // 1.10 and 2 at 0.35 give 3.30 + 0.70 = 4.00.
        BigDecimal total = BigDecimal.ZERO;

        for (Map.Entry<String, Double> entry : shares.entrySet()) {
            Double price = prices.get(entry.getKey());

            if (price == null || entry.getValue() == null)
                continue;

            // BigDecimal.valueOf starts from the double's shortest decimal string, so 1.1 stays
            // 1.1 rather than its binary expansion.
            total = total.add(BigDecimal.valueOf(entry.getValue()).multiply(BigDecimal.valueOf(price)));
        }

        return FormatUtil.formatMoney(total.doubleValue());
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
