/*
 * Supplies PlaceholderAPI placeholders under the "stocks" identifier for stock quote fields and a
 * player's portfolio value. Quote placeholders read only cached stock data. On a cache miss they
 * ask the plugin to fetch it and show "N/A" until a later request finds it cached. The portfolio
 * placeholder works the same way: it starts an asynchronous recalculation when no value is held
 * yet. Unrecognised placeholders and options return null.
 */
package com.valtazo.stocks.papi;

import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.api.core.IPlayerStockData;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.core.StockDataRequester;
import com.valtazo.stocks.messages.Messages;

import java.math.BigDecimal;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class StockExpansion extends PlaceholderExpansion {

    private static final String VERSION = "1.0";
    private final Stocks plugin;

    public StockExpansion(Stocks plugin) {
        this.plugin = plugin;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "stocks";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "stockdev";
    }

    @NotNull
    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String placeholder) {
        if (placeholder.toLowerCase().startsWith("symbol_")) {
            // Example: "symbol_ABC_price" gives ["symbol", "ABC", "price"]. Any parts after the
            // third are ignored.
            String[] parts = placeholder.split("[_]");

            // Fewer than three parts means no option was given, as in "symbol_ABC".
            if (parts.length < 3)
                return null;

            String stockName = parts[1];
            IStockData cachedData = StockDataRequester.getCachedData(stockName);

            if (cachedData == null) {
                //Get the stock data, it'll be available a bit later
                plugin.getStockData(stockName, false);
                return "N/A";
            }

            // The option is lower-cased so "PRICE" matches "price", but the stock name is passed
            // on exactly as written.
            String option = parts[2].trim().toLowerCase();
            // Colour codes are stripped so the money symbol can sit inside other placeholder text
            // without altering its colours.
            String moneySymbol = ChatColor.stripColor(Messages.MONEY_SYMBOL.toString());

            // An option not listed falls out of the switch and reaches the final return of null.
            switch (option) {
                case "name":
                    return cachedData.getCompanyName();
                case "percent-change":
                    // The change is a fraction: 0.0123 is shown as 1.23%.
                    return cachedData.getChangePercent() == null ? "N/A" : cachedData.getChangePercent().movePointRight(2) + "%";
                case "open":
                    return getString(moneySymbol, cachedData.getOpenPrice());
                case "close":
                    return getString(moneySymbol, cachedData.getClosePrice());
                case "price":
                    return getString(moneySymbol, cachedData.getLatestPrice());
                case "year-high":
                    return getString(moneySymbol, cachedData.getYearHigh());
                case "year-low":
                    return getString(moneySymbol, cachedData.getYearLow());
                case "high":
                    return getString(moneySymbol, cachedData.getHighPrice());
                case "low":
                    return getString(moneySymbol, cachedData.getLowPrice());
            }
        } else if (placeholder.equalsIgnoreCase("portfolio-value")) {
            // Without a player there is no portfolio to look up.
            if (player == null)
                return "N/A";

            // Null here means the storage holds no data for this player's UUID.
            IPlayerStockData playerData = plugin.getStockStorage().getPlayerData(player.getUniqueId());

            if (playerData == null)
                return "N/A";

            // The first request starts the update and shows "N/A". Later requests show the value
            // once hasPortfolioValue reports true.
            if (!playerData.hasPortfolioValue()) {
                playerData.updatePortfolioValueAsync();
                return "N/A";
            }

            return ChatColor.stripColor(Messages.MONEY_SYMBOL.toString()) + playerData.getPortfolioValue();
        }

        return null;
    }

    private String getString(String moneySymbol, BigDecimal value) {
        // Missing fields become "N/A"; otherwise the symbol is put in front, so "$" and 12.50 give
        // "$12.50".
        return value == null ? "N/A" : moneySymbol + value;
    }

}
