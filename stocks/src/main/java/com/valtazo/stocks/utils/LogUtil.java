package com.valtazo.stocks.utils;

import org.bukkit.Bukkit;

/**
 * Logs through the server logger with a "[Stocks] " prefix.
 */
public class LogUtil {

    /**
     * Bukkit.getLogger is the server's logger, not the plugin's, so the prefix is added here by
     * hand.
     */
    private static final String PREFIX = "[Stocks] ";

    public static void logInfo(String message) {
        Bukkit.getLogger().info(PREFIX + message);
    }

    public static void logWarn(String message) {
        Bukkit.getLogger().warning(PREFIX + message);
    }

    public static void logSevere(String message) {
        Bukkit.getLogger().severe(PREFIX + message);
    }

    /**
     * The transfer-saves option is cleared by the plugin afterwards, so it runs once.
     */
    public static void logTransferSuccessful() {
        logInfo("Player saves were transferred successfully!");
    }

}
