/*
 * Declares storage for player stock data keyed by UUID and adds split-time bookkeeping, lookup by
 * player name, bulk grants and removals of a symbol, and whole-store reads and writes to it, each
 * of which may throw SQLException.
 */
package com.valtazo.stocks.core.storage;

import com.valtazo.persistentstorageapi.SingleStorage;
import com.valtazo.stocks.api.core.IPlayerStockData;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface NameGettableStorage extends SingleStorage<IPlayerStockData, UUID> {

    Split[] getAllSplitInfo() throws SQLException;

    void saveAllSplitInfo(Split[] splits) throws SQLException;

    long getLastSplit(String symbol) throws SQLException;

    Map<String, Long> getLastSplits(List<String> symbols) throws SQLException;

    long getLastSplitCheck(String symbol) throws SQLException;

    Map<String, Long> getLastSplitChecks(List<String> symbols) throws SQLException;

    void setLastSplit(String symbol) throws SQLException;

    void setLastSplitCheck(String symbol) throws SQLException;

    void splitStock(String symbol, double multiplier) throws SQLException;

    IPlayerStockData getUsingName(String name) throws SQLException;

    void giveAll(String symbol, double shares, long purchaseTime) throws SQLException;

    void takeAll(String symbol, double shares) throws SQLException;

    IPlayerStockData[] getAll() throws SQLException;

    void saveAll(IPlayerStockData[] playerDataArray) throws SQLException;

    void update() throws SQLException;

    /**
     * Copies split info first and then every player from oldStorage into this store; for the YAML
     * store the split file is written at once, but player data stays in memory until saveCache.
     */
    default void transfer(NameGettableStorage oldStorage) throws SQLException {
        Split[] stockSplits = oldStorage.getAllSplitInfo();
        saveAllSplitInfo(stockSplits);
        IPlayerStockData[] playerDataArray = oldStorage.getAll();
        saveAll(playerDataArray);
    }

    StorageTypes getStorageType();

}
