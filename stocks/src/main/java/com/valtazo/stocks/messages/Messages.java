/*
 * Maps each chat message constant to a key under the "messages" section of a Bukkit configuration
 * and renders it as coloured text. setConfig must run once before any constant is printed, because
 * toString and the nested Prefix enum both read the shared static config. A second setConfig call
 * throws. Each toString looks the text up again, prepends the configured prefix for the constant's
 * category when prefixes apply, then turns '&' colour codes into chat colours.
 */
package com.valtazo.stocks.messages;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

public enum Messages {

    /**
     * Each constant pairs a prefix category, a key relative to "messages", and a flag saying
     * whether the configured text already carries its own prefix.
     */
    MONEY_SYMBOL(Prefix.NONE, "money-symbol", false),
    ALL_STOCKS_HAVE_COOLDOWN(Prefix.NEGATIVE, "all-stocks-have-cooldown", false),
    COOLDOWN(Prefix.NEGATIVE, "cooldown", false),
    COOLDOWN_DAY_CHAR(Prefix.NONE, "cooldown-format.days", false),
    COOLDOWN_HOUR_CHAR(Prefix.NONE, "cooldown-format.hours", false),
    COOLDOWN_MINUTE_CHAR(Prefix.NONE, "cooldown-format.minutes", false),
    COOLDOWN_SECOND_CHAR(Prefix.NONE, "cooldown-format.seconds", false),
    INCORRECT_DIVISOR(Prefix.NEGATIVE, "incorrect-divisor", false),
    INCORRECT_SHARES(Prefix.NEGATIVE, "incorrect-shares", false),
    ERROR_RETRIEVING_STOCK(Prefix.NEGATIVE, "error-retrieving-stock", false),
    NOT_ENOUGH_MONEY(Prefix.NEGATIVE, "not-enough-money", false),
    BOUGHT_SHARES(Prefix.POSITIVE, "bought-shares", false),
    SOLD_SHARES(Prefix.POSITIVE, "sold-shares", false),
    SOLD_ALL(Prefix.POSITIVE, "sold-all", false),
    GAVE_ALL_SHARES(Prefix.POSITIVE, "gave-all-shares", false),
    GAVE_SHARES(Prefix.POSITIVE, "gave-shares", false),
    /**
     * With the flag true, as here, the category prefix is skipped even when prefixes are enabled.
     */
    SHARES_GIVEN(Prefix.POSITIVE, "shares-given", true),
    TOOK_SHARES(Prefix.POSITIVE, "took-shares", false),
    TOOK_ALL_SHARES(Prefix.POSITIVE, "took-all-shares", false),
    SHARES_TAKEN(Prefix.NEGATIVE, "shares-taken", true),
    STOCK_SPLIT(Prefix.POSITIVE, "stock-split", false),
    UPDATE_AVAILABLE(Prefix.NOTICE, "update-available", true),
    CHECK(Prefix.POSITIVE, "check", false),
    NOT_ENOUGH_SHARES(Prefix.NEGATIVE, "not-enough-shares", false),
    TAKER_NOT_ENOUGH_SHARES(Prefix.NEGATIVE, "taker-not-enough-shares", false),
    NO_STOCKS(Prefix.NEGATIVE, "no-stocks", false),
    SHARES_CHANGED(Prefix.NEGATIVE, "shares-changed", false),
    STOCKBROKERS_DISABLED(Prefix.NEGATIVE, "stockbrokers-disabled", false),
    MARKET_CLOSED(Prefix.NEGATIVE, "stock-market-closed", false),
    STOCK_NOT_ALLOWED(Prefix.NEGATIVE, "stock-not-allowed", false),
    PLAYER_NOT_FOUND(Prefix.NEGATIVE, "player-not-found", false),
    MAX_TRADE_VALUE_EXCEEDED(Prefix.NEGATIVE, "max-trade-value-exceeded", false),
    MAX_SHARES_EXCEEDED(Prefix.NEGATIVE, "max-shares-exceeded", false),
    OPENING_SELL_MENU(Prefix.NOTICE, "opening-sell-menu", false),
    PROFILE_NOT_LOADED(Prefix.NEGATIVE, "profile-not-loaded", false),
    PROFILE_LOADED(Prefix.NEGATIVE, "loaded-profile", true),
    ERROR_LOADING_PROFILE(Prefix.NEGATIVE, "error-loading-profile", true);

    private static final String SECTION = "messages";
    /**
     * Shared by every constant and by Prefix; until setConfig runs it is null, so printing any
     * message before then throws a NullPointerException.
     */
    private static FileConfiguration config = null;
    private static boolean prefixesEnabled;
    private final Prefix prefix;
    private final String path;
    private final boolean hasOwnPrefix;

    Messages(Prefix prefix, String path, boolean hasOwnPrefix) {
        this.prefix = prefix;
        this.path = path;
        this.hasOwnPrefix = hasOwnPrefix;
    }

    public static void setConfig(FileConfiguration config) {
        // Blocks re-initialisation, so the config and the prefix flag stay fixed once set.
        if (Messages.config != null)
            throw new IllegalStateException("config already set");

        Messages.config = config;
        // Read once here as a snapshot, so toString will not see a later change to
        // enable-prefixes.
        prefixesEnabled = config.getBoolean(SECTION + ".enable-prefixes");
    }

    private enum Prefix {
        POSITIVE("positive-prefix"), NOTICE("notice-prefix"), NEGATIVE("negative-prefix"), NONE("");

        private final String path;

        Prefix(String path) {
            this.path = path;
        }

        public String get() {
            // NONE has no key and contributes an empty string; the others look up a key such as
            // "messages.negative-prefix".
            return this == NONE ? "" : config.getString(SECTION + "." + path);
        }
    }

    @Override
    public String toString() {
        // Example: with prefixes enabled, NOT_ENOUGH_MONEY concatenates "messages.negative-prefix"
        // and "messages.not-enough-money" before colour translation, so '&' codes in either part
        // are converted.
        if (!prefixesEnabled || hasOwnPrefix)
            return ChatColor.translateAlternateColorCodes('&', config.getString(SECTION + "." + path));

        return ChatColor.translateAlternateColorCodes('&', prefix.get() + config.getString(SECTION + "." + path));
    }

}
