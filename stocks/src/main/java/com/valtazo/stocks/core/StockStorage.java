/*
 * Keeps the stock profiles of online players in a map, and those of players who have left in a
 * bounded cache whose entries expire ten minutes after being written. All persistent reads and
 * writes are queued on one single-thread executor, so they run in submission order and off the
 * caller's thread. Loading a player reads from the cache or from storage, then hands the profile
 * to the main thread; unloading saves the profile and moves it into the cache. Give, take and
 * split change in-memory profiles first and then queue the same change on storage. Each map is
 * guarded by synchronizing on the map object itself.
 */
package com.valtazo.stocks.core;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.Futures;
import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.api.core.IPlayerStockData;
import com.valtazo.stocks.api.core.IStock;
import com.valtazo.stocks.api.core.IStockStorage;
import com.valtazo.stocks.api.utils.FormatUtil;
import com.valtazo.stocks.core.storage.CacheStorage;
import com.valtazo.stocks.core.storage.NameGettableStorage;
import com.valtazo.stocks.messages.MessageBuilder;
import com.valtazo.stocks.messages.Messages;
import com.valtazo.stocks.utils.LogUtil;
import com.valtazo.stocks.utils.TimeUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StockStorage implements IStockStorage {

    private final Stocks plugin;
    /**
     * Because this executor has a single thread, a save queued before a later read of the same
     * profile has finished before that read runs.
     */
    private final ExecutorService executorService;
    /**
     * Profiles of online players keyed by UUID; most accesses synchronize on this map.
     */
    private final Map<UUID, IPlayerStockData> playerStockData;
    /**
     * Holds profiles of players who left, so a quick rejoin or an offline lookup can skip storage;
     * guarded by synchronizing on the cache object.
     */
    private final Cache<UUID, IPlayerStockData> offlineStockDataCache;
    private final NameGettableStorage storage;

    public StockStorage(Stocks plugin, NameGettableStorage storage) {
        this(plugin, storage, new HashMap<>());
    }

    /**
     * The starting map is copied into a new HashMap, so later changes to the caller's map have no
     * effect here; the config value cache-max-size caps the number of cached profiles.
     */
    public StockStorage(Stocks plugin, NameGettableStorage storage, Map<UUID, IPlayerStockData> startingMap) {
        this.executorService = Executors.newSingleThreadExecutor();
        this.plugin = plugin;
        this.storage = storage;
        this.playerStockData = new HashMap<>(startingMap);
        offlineStockDataCache = CacheBuilder.newBuilder()
                .maximumSize(plugin.getConfig().getInt("cache-max-size"))
                .expireAfterWrite(10, TimeUnit.MINUTES)
                .build();
    }

    /**
     * Does nothing unless storage is a CacheStorage. In async mode each online profile save is
     * queued before saveCache, so the flush runs after them; in sync mode the flush runs at once
     * on the calling thread and online profiles are not queued first.
     */
    public void saveToPersistent(boolean async) {
        if (storage instanceof CacheStorage) {
            if (async) {
                // Loaded profiles go into the cache first, so an auto-save also writes them.
                for (IPlayerStockData loadedPlayerData : getAllPlayerData())
                    savePlayerData(loadedPlayerData);

                executorService.submit(((CacheStorage)storage)::saveCache);
            } else {
                ((CacheStorage) storage).saveCache();
            }
        }
    }

    public void loadPlayer(Player player) {
        // The future is obtained on the calling thread; it is already complete on a cache hit,
        // otherwise it waits on a queued storage read.
        final Future<IPlayerStockData> offlinePlayerData = getOfflinePlayerData(player.getUniqueId());

        // Blocking on the future happens in an async task so the main thread is not held while
        // storage is read.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            IPlayerStockData playerStockData;

            try {
                playerStockData = offlinePlayerData.get();
            } catch (InterruptedException | ExecutionException e) {
                LogUtil.logWarn("Failed to load stock profile for " + player.getName() + "(" + player.getUniqueId() + ")");

                // An ExecutionException wraps the exception thrown by the storage task, so its
                // cause is printed when present; otherwise the exception itself, such as an
                // InterruptedException, is printed.
                if (e.getCause() == null) {
                    e.printStackTrace();
                } else {
                    e.getCause().printStackTrace();
                }

                player.sendMessage(new MessageBuilder(Messages.ERROR_LOADING_PROFILE).build());
                return;
            }

            // Null means the player has never played before or storage holds no profile, so an
            // empty profile is built; an existing profile gets the player's current name, on the
            // assumption that it is a PlayerStockData.
            if (playerStockData == null) {
                playerStockData = new PlayerStockData(plugin, player.getUniqueId(), player.getName(), Collections.emptyList());
            } else {
                ((PlayerStockData) playerStockData).setName(player.getName());
            }

            // The profile is about to become the online copy, so any cached copy is dropped to
            // stop a later offline lookup from returning it; unloadPlayer puts it back.
            synchronized (offlineStockDataCache) {
                offlineStockDataCache.invalidate(playerStockData.getUuid());
            }

            final IPlayerStockData finalPlayerStockData = playerStockData;
            // The map is updated on the main thread. The isOnline check keeps a player who left
            // during the load from being added, since unloadPlayer already ran and would never
            // remove them.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    synchronized (this.playerStockData) {
                        this.playerStockData.put(player.getUniqueId(), finalPlayerStockData);
                    }

                    player.sendMessage(new MessageBuilder(Messages.PROFILE_LOADED).build());
                }
            });
        });
    }

    public void unloadPlayer(Player player) {
        IPlayerStockData playerData;

        synchronized (playerStockData) {
            playerData = playerStockData.remove(player.getUniqueId());
        }

        // Null when the player was never loaded or their load had not finished yet.
        if (playerData == null)
            return;

        // The save is queued before the profile enters the cache, so a later storage read for this
        // UUID runs after the save.
        savePlayerData(playerData);

        synchronized (offlineStockDataCache) {
            offlineStockDataCache.put(playerData.getUuid(), playerData);
        }
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    @Override
    public IPlayerStockData[] getAllPlayerData() {
        synchronized (this.playerStockData) {
            // Returns a snapshot array, so callers can iterate it without holding the lock.
            return playerStockData.values().toArray(new IPlayerStockData[0]);
        }
    }

    @Override
    public IPlayerStockData getPlayerData(UUID uuid) {
        Validate.isTrue(uuid != null, "uuid cannot be null");

        synchronized (playerStockData) {
            return playerStockData.get(uuid);
        }
    }

    @Override
    public IPlayerStockData getPlayerData(String playerName) {
        Validate.isTrue(playerName != null, "playerName cannot be null");

        IPlayerStockData playerStockData;

        synchronized (this.playerStockData) {
            Iterator<IPlayerStockData> iterator = this.playerStockData.values().iterator();

            while (iterator.hasNext()) {
                playerStockData = iterator.next();

                // Matching ignores case and the first match wins; null is returned when no online
                // profile matches.
                if (playerStockData.getName().equalsIgnoreCase(playerName))
                    return playerStockData;
            }
        }

        return null;
    }

    @Override
    public void giveAll(String symbol, double amount) {
        // The same timestamp is given to in-memory profiles and to storage, so both record the
        // same time.
        long timestamp = System.currentTimeMillis();

        //Add to loaded playerData
        for (IPlayerStockData playerStockData : playerStockData.values()) {
            playerStockData.addStock(symbol, amount, 0, timestamp);
        }

        invalidateOfflineCache();

        //Try to add to everyone including unloaded playerData via storage
        executorService.submit(() -> {
            try {
                storage.giveAll(symbol, amount, timestamp);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void takeAll(String symbol, double amount) {
        for (IPlayerStockData playerStockData : plugin.getStockStorage().getAllPlayerData()) {
            IStock stock = playerStockData.getStock(symbol);

            if (stock != null) {
                //Prevents negative stock amounts
                if (stock.getShares() <= amount) {
                    playerStockData.removeStock(symbol);
                } else {
                    stock.subShares(amount, false);
                }
            }
        }

        invalidateOfflineCache();

        executorService.submit(() -> {
            try {
                storage.takeAll(symbol, amount);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public Future<Boolean> savePlayerData(IPlayerStockData playerStockData) {
        Validate.isTrue(playerStockData != null, "Cannot save null for playerStockData");

        // The future yields true on success and false when storage throws, so callers never see
        // the exception through get.
        return executorService.submit(() -> {
            try {
                storage.save(playerStockData);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        });
    }

    @Override
    public Future<IPlayerStockData> getOfflinePlayerData(UUID uuid) {
        Validate.isTrue(uuid != null, "uuid cannot be null");
        final OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        // A player who has never joined gets a completed null future without any cache or storage
        // access; loadPlayer then builds a fresh profile.
        if (!offlinePlayer.hasPlayedBefore())
            return Futures.immediateFuture(null);

        synchronized (offlineStockDataCache) {
            // The cache values are scanned and the cached object itself is returned, so changes
            // made to it are also seen in the cache.
            for (IPlayerStockData cachedPlayerData : offlineStockDataCache.asMap().values()) {
                if (cachedPlayerData.getUuid().equals(uuid)) {
                    return Futures.immediateFuture(cachedPlayerData);
                }
            }
        }

        // Queued behind earlier saves, so the read sees a profile that unloadPlayer has just
        // saved.
        return executorService.submit(() -> storage.get(offlinePlayer.getUniqueId()));
    }

    @Override
    public Future<IPlayerStockData> getOfflinePlayerData(String name) {
        // Unlike the UUID lookup this skips the played-before check; names are matched ignoring
        // case in the cache, and storage is searched only on a miss.
        Validate.isTrue(name != null && !name.isEmpty(), "name cannot be null and cannot be empty");

        synchronized (offlineStockDataCache) {
            for (IPlayerStockData cachedPlayerData : offlineStockDataCache.asMap().values()) {
                if (cachedPlayerData.getName().equalsIgnoreCase(name)) {
                    return Futures.immediateFuture(cachedPlayerData);
                }
            }
        }

        return executorService.submit(() -> storage.getUsingName(name));
    }

    @Override
    public Future<Long> getLastSplit(String symbol) {
        Validate.isTrue(symbol != null, "symbol cannot be null");
        symbol = FormatUtil.formatSymbol(symbol);

        // The lambda can only capture an effectively final variable, and symbol was reassigned, so
        // it is copied first.
        final String finalSymbol = symbol;
        return executorService.submit(() -> storage.getLastSplit(finalSymbol));
    }

    @Override
    public Future<Map<String, Long>> getLastSplits(List<String> symbols) {
        Validate.isTrue(symbols != null, "symbols cannot be null");
        // An empty list is rejected here, so storage never receives one.
        Validate.isTrue(!symbols.isEmpty(), "symbols cannot be empty");

        return executorService.submit(() -> storage.getLastSplits(symbols));
    }

    @Override
    public Future<Long> getLastSplitCheck(String symbol) {
        Validate.isTrue(symbol != null, "symbol cannot be null");
        symbol = FormatUtil.formatSymbol(symbol);

        final String finalSymbol = symbol;
        return executorService.submit(() -> storage.getLastSplitCheck(finalSymbol));
    }

    @Override
    public Future<Map<String, Long>> getLastSplitChecks(List<String> symbols) {
        Validate.isTrue(symbols != null, "symbols cannot be null");
        Validate.isTrue(!symbols.isEmpty(), "symbols cannot be empty");

        return executorService.submit(() -> storage.getLastSplitChecks(symbols));
    }

    @Override
    public void setLastSplitCheck(String symbol) {
        Validate.isTrue(symbol != null, "symbol cannot be null");

        executorService.submit(() -> {
            try {
                storage.setLastSplitCheck(symbol);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void splitStock(String symbol, double splitAmount, boolean bypassDelay) {
        Validate.isTrue(symbol != null, "symbol cannot be null");

        // Time is taken on the calling thread, so the 24-hour check compares against the moment
        // the split was requested rather than when the task runs.
        final long currentTime = System.currentTimeMillis();

        executorService.submit(() -> {
            // Holding storage's monitor across the delay check, the storage split and the
            // in-memory split keeps any other code that locks storage from interleaving with them.
            synchronized (storage) {
                try {
                    if (!bypassDelay) {
                        long lastSplitTime = storage.getLastSplit(symbol);

                        // When TimeUtil reports the last split as within 24 hours of the request,
                        // the split is skipped in storage and in memory alike.
                        if (TimeUtil.within24Hours(lastSplitTime, currentTime))
                            return;
                    }

                    storage.splitStock(symbol, splitAmount);
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A storage failure returns before the in-memory split, so memory is not
                    // changed when storage was not.
                    return;
                }

                performSplit(symbol, splitAmount);
            }
        });
    }

    /**
     * Offline profiles cached in memory would hide a change made to every stored profile, so they
     * are read from storage again.
     */
    private void invalidateOfflineCache() {
        synchronized (offlineStockDataCache) {
            offlineStockDataCache.invalidateAll();
        }
    }

    private void performSplit(String symbol, double split) {
        // The map is locked before the cache; every other method holds at most one of these locks
        // at a time, so this nesting cannot deadlock against them.
        synchronized (playerStockData) {
            synchronized (offlineStockDataCache) {
                performSplit(symbol, split, this.playerStockData);
                // The cache's map view is passed, so the split changes the profile objects held in
                // the cache itself.
                performSplit(symbol, split, offlineStockDataCache.asMap());
            }
        }
    }

    private void performSplit(String symbol, double split, Map<UUID, IPlayerStockData> map) {
        for (Map.Entry<UUID, IPlayerStockData> entry : map.entrySet()) {
            IStock stock = entry.getValue().getStock(symbol);

            // Profiles that do not hold this symbol are skipped.
            if (stock == null)
                continue;

            stock.split(split);
        }
    }

}
