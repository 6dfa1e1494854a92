package com.valtazo.stocks.api.core;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Player profiles and split times. Online players' profiles are kept loaded; the Future methods
 * read the persistent storage off the calling thread.
 */
public interface IStockStorage {

    /**
     * @return the profiles of the loaded (online) players
     */
    IPlayerStockData[] getAllPlayerData();

    /**
     * @return the loaded profile, or null if the player's profile is not loaded
     */
    IPlayerStockData getPlayerData(UUID uuid);

    /**
     * @return the loaded profile with that name ignoring case, or null
     */
    IPlayerStockData getPlayerData(String playerName);

    /**
     * Gives every player, loaded or not, the shares at a price of 0.
     */
    void giveAll(String symbol, double amount);

    /**
     * Takes the shares from every player, loaded or not; a player with fewer loses the holding.
     */
    void takeAll(String symbol, double amount);

    /**
     * @return a Future of whether the save succeeded
     */
    Future<Boolean> savePlayerData(IPlayerStockData playerStockData);

    /**
     * @return a Future of the stored profile, holding null if there is none
     */
    Future<IPlayerStockData> getOfflinePlayerData(UUID uuid);

    /**
     * give and take fall back to this when no loaded profile has the typed name.
     */
    Future<IPlayerStockData> getOfflinePlayerData(String name);

    /**
     * @return a Future of the time of the symbol's last split in milliseconds, 0 if unknown
     */
    Future<Long> getLastSplit(String symbol);

    Future<Map<String, Long>> getLastSplits(List<String> symbols);

    /**
     * @return a Future of the time the symbol's splits were last checked in milliseconds, 0 if
     * unknown
     */
    Future<Long> getLastSplitCheck(String symbol);

    /**
     * trySplit treats a value of 0 as never checked. It also waits on this lookup after queuing
     * splits, relying on the storage running its tasks in order.
     */
    Future<Map<String, Long>> getLastSplitChecks(List<String> symbols);

    /**
     * Records that the market was asked about the symbol's splits now.
     */
    void setLastSplitCheck(String symbol);

    /**
     * Divides every player's shares of the symbol by splitAmount.
     *
     * @param bypassDelay if false, the split is skipped when the symbol was split in the last 24
     *                    hours
     */
    void splitStock(String symbol, double splitAmount, boolean bypassDelay);

}
