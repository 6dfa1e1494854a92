/*
 * Keeps signs that display live stock quotes, mapping each sign location to its symbol. A player
 * writes such a sign by putting [Stocks] on the first line and a symbol on the second. That
 * registers the sign and fills it with one quote. A repeating task refreshes every registered
 * sign, and breaking the block removes its entry. Each update follows the same path: the data
 * future is requested on the main thread, awaited on an async task, then the sign is written back
 * on the main thread through setSignLines.
 */
package com.valtazo.stocks.listeners;

import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.acf.MessageKeys;
import com.valtazo.stocks.acf.MessageType;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.api.utils.FormatUtil;
import com.valtazo.stocks.core.StockData;
import com.valtazo.stocks.messages.Messages;
import com.valtazo.stocks.utils.ConcurrentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;

public class StockSignListener implements Listener {

    private static final String CREATE_PERMISSION = "stocks.signs.create";
    private final Stocks plugin;
    private final Map<Location, String> signs;

    public StockSignListener(Stocks plugin, Map<Location, String> signs) {
        this.plugin = plugin;
        // The map is copied on the way in, and getSigns returns another copy, so outside callers
        // never hold the live map.
        this.signs = new HashMap<>(signs);
        // The config value is in minutes and a minute is 1200 ticks at 20 ticks per second; for
        // example, 5 gives a 6000-tick period, used both as the first delay and as the repeat
        // interval.
        long updateInterval = plugin.getConfig().getLong("stock-sign-refresh") * 1200L;

        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (this.signs.isEmpty())
                return;

            // All symbols are requested in one call; two signs showing the same symbol put that
            // symbol in the list twice.
            Future<Map<String, IStockData>> dataFuture = plugin.getStockDataMap(new ArrayList<>(this.signs.values()), false);

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                Map<String, IStockData> data = ConcurrentUtil.getFromFuture(dataFuture);

                if (data == null)
                    return;

                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (Map.Entry<Location, String> entry : this.signs.entrySet()) {
                        BlockState blockState = entry.getKey().getBlock().getState();

                        // Locations whose block is no longer a sign are skipped but stay in the
                        // map.
                        if (!(blockState instanceof Sign))
                            continue;

                        IStockData stockData = data.get(entry.getValue());
                        // A symbol missing from the result map is given a StockData built from the
                        // symbol and the text Unknown, so setSignLines always receives a non-null
                        // value.
                        setSignLines(null, entry.getValue(), (Sign) blockState, stockData == null ? new StockData(entry.getValue(), null, null, "Unknown") : stockData);
                    }
                });
            });
        }, updateInterval, updateInterval);
    }

    public Map<Location, String> getSigns() {
        return new HashMap<>(signs);
    }

    @EventHandler
    public void onSignChangeEvent(SignChangeEvent event) {
        // Any edit at this location first drops its old registration, so rewriting a stock sign as
        // plain text stops its refreshes.
        signs.remove(event.getBlock().getLocation());

        // The header is matched ignoring case; setSignLines later rewrites it as exactly [Stocks].
        if (!event.getLine(0).equalsIgnoreCase("[Stocks]"))
            return;

        Player player = event.getPlayer();

        if (!player.hasPermission(CREATE_PERMISSION)) {
            // A player without permission has the sign broken and dropped instead of just left
            // unregistered.
            event.getBlock().breakNaturally();
            plugin.getCommandManager().sendMessage(player, MessageType.ERROR, MessageKeys.PERMISSION_DENIED);
            return;
        }

        String symbol = FormatUtil.formatSymbol(event.getLine(1));

        // A second line that formats to an empty symbol also breaks the sign.
        if (symbol.isEmpty()) {
            event.getBlock().breakNaturally();
            return;
        }

        Sign sign = (Sign) event.getBlock().getState();
        // The sign is registered before its first quote arrives, so a refresh that runs in between
        // may also write it.
        signs.put(sign.getLocation(), symbol);
        Future<IStockData> dataFuture = plugin.getStockData(symbol);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            IStockData stockData = ConcurrentUtil.getStockDataFromFuture(dataFuture);

            Bukkit.getScheduler().runTask(plugin, () -> setSignLines(player, symbol, sign, stockData));
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockBreakEvent(BlockBreakEvent event) {
        if (event.isCancelled())
            return;

        signs.remove(event.getBlock().getLocation());
    }

    private void setSignLines(Player player, String symbol, Sign sign, IStockData stockData) {
        sign.setLine(0, "[Stocks]");
        sign.setLine(1, ChatColor.BLUE + symbol);

        // On failure both data lines show Error, and the player is told only when this call comes
        // from sign creation.
        if (!stockData.wasSuccessful()) {
            sign.setLine(2, ChatColor.RED + "Error");
            sign.setLine(3, ChatColor.RED + "Error");
            if (player != null)//No player to notify during a scheduled refresh
                player.sendMessage(ChatColor.RED + "Error: " + stockData.getMessage());
        } else {
            sign.setLine(2, ChatColor.GREEN + "" + Messages.MONEY_SYMBOL + stockData.getLatestPrice());
            // The change is scaled to a percentage before formatting; for example, 0.0123 becomes
            // 1.23.
            double changePercent = FormatUtil.formatMoney(stockData.getChangePercent().doubleValue() * 100);
            String percent = changePercent + "%";
            String changeString;

            // Negative values show red, positive values show green with a leading plus, and
            // exactly zero shows grey 0%.
            if (changePercent < 0)
                changeString = ChatColor.RED + percent;
            else if (changePercent > 0)
                changeString = ChatColor.GREEN + "+" + percent;
            else
                changeString = ChatColor.GRAY + "0%";

            sign.setLine(3, changeString);
        }

        // Without update() the changed lines stay on this BlockState copy and never reach the
        // world.
        sign.update();
    }

}
