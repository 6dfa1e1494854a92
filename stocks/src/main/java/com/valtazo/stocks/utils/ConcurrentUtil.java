/*
 * Waits on futures produced elsewhere and turns their failures into a printed stack trace plus a
 * fallback result, instead of letting the exception propagate. Every helper ends in Future.get, so
 * calling one blocks the current thread until the task finishes. They differ in what a failure
 * returns: null, sometimes with a message to the sender or the console, or, for single stock data,
 * a StockData carrying the error text.
 */
package com.valtazo.stocks.utils;

import com.valtazo.stocks.api.core.IPlayerStockData;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.core.StockData;
import com.valtazo.stocks.messages.MessageBuilder;
import com.valtazo.stocks.messages.Messages;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class ConcurrentUtil {

    /**
     * With no sender, failures are only printed, never reported to anyone.
     */
    public static <T> T getFromFuture(Future<T> future) {
        return getFromFuture(null, future);
    }

    /**
     * @return null if the future threw an exception, otherwise the future's result
     */
    public static <T> T getFromFuture(CommandSender sender, Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();

            // Unlike sendMessage below, a null sender here means no message at all rather than a
            // console message.
            if (sender != null)
                sender.sendMessage("Error retrieving multiple stock data: " + e.getMessage());

            return null;
        }
    }

    public static IPlayerStockData getPlayerDataFromFuture(CommandSender sender, Future<IPlayerStockData> future, boolean notifyIfNull) {
        IPlayerStockData data;

        try {
            data = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            // For an ExecutionException the cause's own message is shown rather than the
            // wrapper's.
            sendMessage(sender, "Error retrieving stock profile: " + (e instanceof ExecutionException ? e.getCause().getMessage() : e.getMessage()));
            return null;
        }

        // When notifyIfNull is true the sender must not be null, since it is messaged directly
        // here.
        if (data == null && notifyIfNull)
            sender.sendMessage(new MessageBuilder(Messages.PLAYER_NOT_FOUND).build());

        return data;
    }

    public static IStockData getStockDataFromFuture(Future<IStockData> future) {
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            // On failure callers get an object instead of null, with the error message as the last
            // constructor argument.
            return new StockData(null, null, null, e instanceof ExecutionException ? e.getCause().getMessage() : e.getMessage());
        }
    }

    public static IStockData[] getStocksDataFromFuture(CommandSender sender, Future<IStockData[]> future) {
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            sendMessage(sender, "Error retrieving multiple stock data: " + e.getMessage());
            return null;
        }
    }

    //Send a message, handle a possible CommandSender of null by sending to console instead
    private static void sendMessage(CommandSender sender, String message) {
        if (sender != null)
            sender.sendMessage(message);
        else
            Bukkit.getConsoleSender().sendMessage(message);
    }

}
