package com.valtazo.stocks.core.storage;

/**
 * Storage that keeps changes in memory until saveCache writes them out.
 */
public interface CacheStorage extends NameGettableStorage {

    /**
     * Writes the changes held in memory to persistent storage.
     */
    void saveCache();

}
