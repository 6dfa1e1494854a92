/*
 * Keeps players' stock holdings and per-symbol split times in two in-memory YAML configurations,
 * loaded from player-saves.yml and stock-splits.yml, with '~' as the path separator. Player data
 * sits under player-saves~<uuid>. Each player has a name, and each of their symbols has a cooldown
 * plus one record per purchase time holding shares and price. Split data sits under
 * <symbol>~split-time and <symbol>~last-checked. Reads rebuild PlayerStockData and Stock objects
 * from these sections, while save and the split setters change only memory. Besides saveCache,
 * only saveAllSplitInfo and update write to disk, and update also creates the player-saves section
 * that getUsingName, giveAll, takeAll and splitStock read directly.
 */
package com.valtazo.stocks.core.storage;

import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.api.core.IPlayerStockData;
import com.valtazo.stocks.api.core.IRecord;
import com.valtazo.stocks.api.core.IStock;
import com.valtazo.stocks.api.utils.FormatUtil;
import com.valtazo.stocks.core.PlayerStockData;
import com.valtazo.stocks.core.Stock;
import com.valtazo.stocks.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CachedYMLStorage implements CacheStorage {

    private static final char SEPARATOR = '~';
    private static final String LAST_SPLIT_KEY = "split-time";
    private static final String LAST_CHECKED_KEY = "last-checked";

    private final Stocks plugin;
    /**
     * Not final because update replaces it with a configuration reloaded from the converted file.
     */
    private FileConfiguration playerSaves;
    private final File persistentPlayerSaves;
    /**
     * Not final because update may swap in the configuration it rebuilds from the file's raw
     * lines.
     */
    private FileConfiguration stockSplits;
    private final File persistentStockSplits;

    /**
     * Both files live in the plugin's data folder, and a missing file gives an empty configuration
     * instead of an error.
     */
    public CachedYMLStorage(Stocks plugin) {
        this.plugin = plugin;
        persistentPlayerSaves = new File(plugin.getDataFolder(), "player-saves.yml");
        playerSaves = loadConfiguration(persistentPlayerSaves);
        persistentStockSplits = new File(plugin.getDataFolder(), "stock-splits.yml");
        stockSplits = loadConfiguration(persistentStockSplits);
    }

    /**
     * Does the same as the public constructor with a chosen directory; anything that is not an
     * existing directory is rejected with IllegalArgumentException before any file is read.
     */
    CachedYMLStorage(Stocks plugin, File workingDir) {
        if (!workingDir.isDirectory())
            throw new IllegalArgumentException("workingDir must be a directory!");

        this.plugin = plugin;
        persistentPlayerSaves = new File(workingDir, "player-saves.yml");
        playerSaves = loadConfiguration(persistentPlayerSaves);
        persistentStockSplits = new File(workingDir, "stock-splits.yml");
        stockSplits = loadConfiguration(persistentStockSplits);
    }

    /**
     * Writes player saves first, then splits; if either write throws, the error is logged and the
     * whole plugin is disabled, so a failure on player saves leaves the split file unwritten.
     */
    @Override
    public synchronized void saveCache() {
        try {
            playerSaves.save(persistentPlayerSaves);
            stockSplits.save(persistentStockSplits);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.logSevere("Stocks failed to save cache to persistent storage");
            Bukkit.getPluginManager().disablePlugin(plugin);
        }
    }

    /**
     * Gives null for a player with no section; otherwise name and stocks are rebuilt from the
     * section on each call, so changes to the result reach storage only through save.
     */
    @Override
    public synchronized IPlayerStockData get(UUID identifier) {
        ConfigurationSection section = getSection(identifier);

        if (section == null)
            return null;

        return new PlayerStockData(plugin, identifier, section.getString("name"), getStocks(identifier));
    }

    @Override
    public Split[] getAllSplitInfo() {
        // Each top-level key of the split file is one symbol, and its two times are read through
        // getSplitTime, so a missing time comes back as 0.
        List<String> symbols = new ArrayList<>(stockSplits.getKeys(false));
        Split[] splits = new Split[symbols.size()];

        for (int i = 0; i < symbols.size(); i++) {
            String s = FormatUtil.formatSymbol(symbols.get(i));
            splits[i] = new Split(s, getLastSplit(s), getLastSplitCheck(s));
        }

        return splits;
    }

    @Override
    public void saveAllSplitInfo(Split[] splits) {
        try {
            // Loading an empty string empties this configuration object in place, which keeps its
            // '~' separator; if that fails, the method returns with nothing changed.
            stockSplits.loadFromString("");
        } catch (InvalidConfigurationException e) {
            e.printStackTrace();
            LogUtil.logSevere("Couldn't clear stock splits file");
            return;
        }

        // Only the given splits are written after the clear, so symbols absent from the array are
        // dropped and an empty array leaves an empty file.
        for (Split split : splits) {
            String symbol = FormatUtil.formatSymbol(split.getSymbol());
            stockSplits.set(symbol + SEPARATOR + LAST_SPLIT_KEY, split.getSplitTime());
            stockSplits.set(symbol + SEPARATOR + LAST_CHECKED_KEY, split.getLastChecked());
        }

        // This writes the file at once instead of waiting for saveCache; a write failure is only
        // logged and the plugin stays enabled.
        try {
            stockSplits.save(persistentStockSplits);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.logSevere("Couldn't save stock splits file");
        }
    }

    @Override
    public synchronized long getLastSplit(String symbol) {
        return getSplitTime(symbol, LAST_SPLIT_KEY);
    }

    @Override
    public synchronized Map<String, Long> getLastSplits(List<String> symbols) {
        // Keys are the formatted symbols, so two inputs that format the same give one entry, and a
        // symbol with no stored split maps to 0.
        Map<String, Long> map = new HashMap<>(symbols.size());

        for (String s : symbols) {
            map.put(FormatUtil.formatSymbol(s), getSplitTime(s, LAST_SPLIT_KEY));
        }

        return map;
    }

    @Override
    public synchronized long getLastSplitCheck(String symbol) {
        return getSplitTime(symbol, LAST_CHECKED_KEY);
    }

    @Override
    public synchronized Map<String, Long> getLastSplitChecks(List<String> symbols) {
        // Builds the same kind of map as getLastSplits from last-checked times.
        Map<String, Long> map = new HashMap<>(symbols.size());

        for (String s : symbols) {
            map.put(FormatUtil.formatSymbol(s), getSplitTime(s, LAST_CHECKED_KEY));
        }

        return map;
    }

    /**
     * Stamps the current time in memory only; saveCache writes it out.
     */
    @Override
    public synchronized void setLastSplit(String symbol) {
        setSplitTime(symbol, LAST_SPLIT_KEY);
    }

    @Override
    public synchronized void setLastSplitCheck(String symbol) {
        setSplitTime(symbol, LAST_CHECKED_KEY);
    }

    @Override
    public synchronized void splitStock(String symbol, double multiplier) {
        // One timestamp is taken up front so the split time and the check time stored at the end
        // are equal.
        long currentTime = System.currentTimeMillis();
        String formattedSymbol = FormatUtil.formatSymbol(symbol);
        // Each purchase record's shares are divided by the multiplier and its price multiplied by
        // it, so the money invested stays. For example, 10 shares at 8.00 split with multiplier 0.5
        // become 20 at 4.00.
        ConfigurationSection section = playerSaves.getConfigurationSection("player-saves");

        // Only players holding the symbol have a section at <uuid>~<symbol>; all others are
        // skipped.
        for (String uuidKey : section.getKeys(false)) {
            ConfigurationSection stockSection = section.getConfigurationSection(uuidKey + SEPARATOR + formattedSymbol);

            if (stockSection == null)
                continue;

            for (String recordKey : stockSection.getKeys(false)) {
                // Only sub-sections are purchase records, so the stock's cooldown value is left
                // alone; new values pass through formatShares and formatMoney before being stored.
                if (stockSection.isConfigurationSection(recordKey)) {
                    stockSection.set(recordKey + SEPARATOR + "shares", FormatUtil.formatShares(stockSection.getDouble(recordKey + SEPARATOR + "shares") / multiplier));
                    stockSection.set(recordKey + SEPARATOR + "price", FormatUtil.formatMoney(stockSection.getDouble(recordKey + SEPARATOR + "price") * multiplier));
                }
            }
        }

        setSplitTime(formattedSymbol, LAST_SPLIT_KEY, currentTime);
        setSplitTime(formattedSymbol, LAST_CHECKED_KEY, currentTime);
    }

    @Override
    public synchronized IPlayerStockData getUsingName(String name) {
        // The local name hides the field. Names match case-insensitively, the first match in key
        // order wins, and no match gives null.
        ConfigurationSection playerSaves = this.playerSaves.getConfigurationSection("player-saves");

        for (String uuidKey : playerSaves.getKeys(false)) {
            String currentName = playerSaves.getString(uuidKey + SEPARATOR + "name");

            if (!name.equalsIgnoreCase(currentName))
                continue;

            UUID uuid = UUID.fromString(uuidKey);
            List<IStock> stocks = getStocks(uuid);
            return new PlayerStockData(plugin, uuid, currentName, stocks);
        }

        return null;
    }

    @Override
    public synchronized void giveAll(String symbol, double shares, long purchaseTime) {
        // Every saved player gets a new record of the given shares at price 0 dated purchaseTime
        // and is written back through save, which keeps the change in memory until saveCache.
        String formattedSymbol = symbol.trim().toUpperCase();
        ConfigurationSection playerSaves = this.playerSaves.getConfigurationSection("player-saves");

        for (String uuidString : playerSaves.getKeys(false)) {
            IPlayerStockData data = get(UUID.fromString(uuidString));
            data.addStock(formattedSymbol, shares, 0, purchaseTime);
            save(data);
        }
    }

    @Override
    public synchronized void takeAll(String symbol, double shares) {
        symbol = FormatUtil.formatSymbol(symbol);
        ConfigurationSection playerSaves = this.playerSaves.getConfigurationSection("player-saves");

        // Players without the symbol are neither changed nor saved again.
        for (String uuidString : playerSaves.getKeys(false)) {
            IPlayerStockData data = get(UUID.fromString(uuidString));
            IStock stock = data.getStock(symbol);

            if (stock == null)
                continue;

            // A holding of no more than the given amount removes the stock from the player.
            if (stock.getShares() <= shares)
                data.removeStock(symbol);
            else
                stock.subShares(shares, false);
            save(data);
        }
    }

    @Override
    public synchronized IPlayerStockData[] getAll() {
        // A missing player-saves section gives an empty array; otherwise the result holds one
        // freshly built PlayerStockData per UUID key, in the section's key order.
        ConfigurationSection configurationSection = playerSaves.getConfigurationSection("player-saves");

        if (configurationSection == null)
            return new IPlayerStockData[0];

        Set<String> keys = configurationSection.getKeys(false);
        List<IPlayerStockData> playerList = new ArrayList<>(keys.size());

        for (String key : keys) {
            playerList.add(get(UUID.fromString(key)));
        }

        return playerList.toArray(new IPlayerStockData[0]);
    }

    @Override
    public synchronized void saveAll(IPlayerStockData[] playerDataArray) {
        // Each entry goes through save, so nothing reaches disk until saveCache.
        for (IPlayerStockData playerData : playerDataArray) {
            save(playerData);
        }
    }

    @Override
    public synchronized void update() {
        //Rebuild stock-splits.yml from its raw "path~key: time" lines
        if (persistentStockSplits.exists()) {
            try {
                // Each line is read as raw text, and only lines with '~', such as AAPL~split-time:
                // 5, are used: the part before ':' becomes the path and the part after it a long.
                // A file that is already nested has no '~' on any line and yields nothing.
                List<String> lines = Files.readAllLines(persistentStockSplits.toPath());
                FileConfiguration convert = new YamlConfiguration();
                convert.options().pathSeparator(SEPARATOR);

                for (String line : lines) {
                    if (!line.contains("" + SEPARATOR))
                        continue;

                    String[] splitString = line.split(":");
                    long splitTime = Long.parseLong(splitString[1].trim());
                    convert.set(splitString[0], splitTime);
                }

                // The rebuilt configuration is taken and written only when it found keys and its
                // top-level symbols differ from those loaded; otherwise the file is left as it is.
                if (!convert.getKeys(false).isEmpty() && !stockSplits.getKeys(false).equals(convert.getKeys(false))) {
                    stockSplits = convert;
                    stockSplits.save(persistentStockSplits);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Created in memory only; the saveCache at the end writes it.
        if (!playerSaves.contains("player-saves")) {
            playerSaves.createSection("player-saves");
        }

        File cooldownsFile = new File(persistentPlayerSaves.getParentFile(), "cooldowns.yml");

        if (cooldownsFile.exists()) {
            // Read with the default '.' separator, as cooldowns.<uuid>.<symbol> mapped to a time.
            FileConfiguration cooldowns = YamlConfiguration.loadConfiguration(cooldownsFile);
            ConfigurationSection section = cooldowns.getConfigurationSection("cooldowns");

            if (section != null) {
                Set<String> uuids = section.getKeys(false);

                if (!uuids.isEmpty()) {
                    for (String uuidString : uuids) {
                        UUID uuid = UUID.fromString(uuidString);
                        ConfigurationSection uuidSection = section.getConfigurationSection(uuidString);
                        IPlayerStockData playerData = get(uuid);

                        // A player without saves has no stock to put a cooldown on.
                        if (playerData == null)
                            continue;

                        for (String symbol : uuidSection.getKeys(false)) {
                            // Each cooldown is copied onto the matching stock of that player, if
                            // they still hold it. The cooldowns file is then deleted so this step
                            // runs only once.
                            IStock stock = playerData.getStock(symbol);

                            if (stock != null)
                                stock.setCooldown(uuidSection.getLong(symbol));
                        }

                        save(playerData);
                    }
                }
            }

            // A failed delete only logs a warning, so the file stays in place and the import runs
            // again on the next update.
            if (!cooldownsFile.delete()) {
                LogUtil.logWarn("Unable to delete cooldowns file!");
            }
        }

        //Convert unversioned player saves into per-purchase records
        if (!playerSaves.contains("version")) {
            // The old layout keeps no purchase times, so every converted record gets this one
            // timestamp as its purchase time.
            long timeMillis = System.currentTimeMillis();
            // The new layout is built in a temporary file, and the old file is removed only after
            // that file has been saved.
            File tempPlayerSaves = new File(persistentPlayerSaves.getParentFile(), "temp-playersaves.yml");
            FileConfiguration convertedPlayerSaves = loadConfiguration(tempPlayerSaves);
            convertedPlayerSaves.set("version", "1.0");
            convertedPlayerSaves.createSection("player-saves");
            ConfigurationSection playerSavesSection = playerSaves.getConfigurationSection("player-saves");

            for (String uuidKey : playerSavesSection.getKeys(false)) {
                ConfigurationSection uuidSection = playerSavesSection.getConfigurationSection(uuidKey);

                String name = uuidSection.getString("name");
                // getCurrentPath gives player-saves~<uuid>, so the player paths stay the same in
                // the new file.
                convertedPlayerSaves.set(uuidSection.getCurrentPath() + SEPARATOR + "name", name);

                for (String stockKey : uuidSection.getKeys(false)) {
                    if (stockKey.equals("name"))
                        continue;

                    // Old stock entries hold cooldown, shares and invested. The price per share is
                    // invested over shares, for example 100 over 4 gives 25, and a share count of
                    // zero gives an infinite or NaN price by double division.
                    long cooldown = uuidSection.getLong(stockKey + SEPARATOR + "cooldown", 0);
                    double shares = uuidSection.getDouble(stockKey + SEPARATOR + "shares");
                    double invested = uuidSection.getDouble(stockKey + SEPARATOR + "invested");
                    double price = invested / shares;
                    convertedPlayerSaves.set(uuidSection.getCurrentPath() + SEPARATOR + stockKey + SEPARATOR + "cooldown", cooldown);
                    convertedPlayerSaves.set(uuidSection.getCurrentPath() + SEPARATOR + stockKey + SEPARATOR + timeMillis + SEPARATOR + "shares", shares);
                    convertedPlayerSaves.set(uuidSection.getCurrentPath() + SEPARATOR + stockKey + SEPARATOR + timeMillis + SEPARATOR + "price", price);
                }
            }

            try {
                // Every failure from here on logs, disables the plugin and returns before version
                // is set or anything is saved.
                convertedPlayerSaves.save(tempPlayerSaves);
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.logSevere("Failed to save temporary player saves!");
                Bukkit.getPluginManager().disablePlugin(plugin);
                return;
            }

            if (persistentPlayerSaves.exists()) {
                if (!persistentPlayerSaves.delete()) {
                    LogUtil.logSevere("Failed to delete old player saves file!");
                    Bukkit.getPluginManager().disablePlugin(plugin);
                    return;
                }
            }

            if (!tempPlayerSaves.renameTo(persistentPlayerSaves)) {
                LogUtil.logSevere("Failed to rename temp player saves folder!");
                Bukkit.getPluginManager().disablePlugin(plugin);
                return;
            }

            // Reloaded from the renamed file so that the field matches what is on disk.
            playerSaves = loadConfiguration(persistentPlayerSaves);
        }

        // Set on every run, whether or not a conversion happened, and then saveCache writes both
        // files.
        playerSaves.set("version", "1.0");
        saveCache();
    }

    @Override
    public synchronized StorageTypes getStorageType() {
        return StorageTypes.YML;
    }

    @Override
    public synchronized void update(UUID identifier, IPlayerStockData playerData) {
        // Rejects data whose UUID differs from the identifier. The player's old section is removed
        // first so that only what playerData holds remains, and the result is kept in memory only.
        Validate.isTrue(playerData.getUuid().equals(identifier), "The identifier/uuid and the new player stock data doesn't match");
        playerSaves.set("player-saves" + SEPARATOR + identifier, null);
        save(playerData);
    }

    /**
     * This storage does not offer deleting a player, so every call throws.
     */
    @Override
    public void delete(UUID identifier) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void save(IPlayerStockData playerData) {
        // Writes the name and, for each stock, its cooldown and one sub-section per record keyed
        // by purchase time; two records with the same purchase time share a key, so the later
        // one's values remain. Nothing reaches disk until saveCache.
        ConfigurationSection section = playerSaves.createSection("player-saves" + SEPARATOR + playerData.getUuid());
        section.set("name", playerData.getName());

        for (IStock stock : playerData.getStocks()) {
            ConfigurationSection stockSection = section.createSection(stock.getSymbol());
            stockSection.set("cooldown", stock.getCooldown());

            for (IRecord record : stock.getRecords()) {
                stockSection.set("" + record.getPurchaseTime() + SEPARATOR + "shares", record.getShares());
                stockSection.set("" + record.getPurchaseTime() + SEPARATOR + "price", record.getPrice());
            }
        }
    }

    /**
     * get checks that the player section exists, and getUsingName takes the UUID from the
     * section's keys. Every key but name is read as a symbol, and every key inside it but cooldown
     * as a purchase time parsed with Long.parseLong, so a non-numeric key throws
     * NumberFormatException.
     */
    private List<IStock> getStocks(UUID uuid) {
        List<IStock> stocks = new ArrayList<>();
        ConfigurationSection section = getSection(uuid);

        for (String key : section.getKeys(false)) {
            if (key.equals("name"))
                continue;

            ConfigurationSection stockSection = section.getConfigurationSection(key);
            long cooldown = stockSection.getLong("cooldown", 0);
            IStock stock = new Stock(plugin, key, uuid, cooldown);

            for (String stockInfoKey : stockSection.getKeys(false)) {
                if (stockInfoKey.equals("cooldown"))
                    continue;

                ConfigurationSection recordSection = stockSection.getConfigurationSection(stockInfoKey);
                long purchaseTime = Long.parseLong(stockInfoKey);
                double shares = recordSection.getDouble("shares");
                double price = recordSection.getDouble("price");
                stock.addShares(shares, price, purchaseTime);
            }

            stocks.add(stock);
        }

        return stocks;
    }

    private ConfigurationSection getSection(UUID identifier) {
        return playerSaves.getConfigurationSection("player-saves" + SEPARATOR + identifier);
    }

    /**
     * A missing symbol and a missing key both give 0, so 0 means that no time is recorded.
     */
    private long getSplitTime(String symbol, String key) {
        ConfigurationSection section = stockSplits.getConfigurationSection(FormatUtil.formatSymbol(symbol));

        if (section == null)
            return 0;

        return section.getLong(key, 0);
    }

    private void setSplitTime(String symbol, String key) {
        setSplitTime(symbol, key, System.currentTimeMillis());
    }

    /**
     * Sets <formatted symbol>~<key>, which creates the symbol's section when needed; the value
     * stays in memory until saveCache.
     */
    private void setSplitTime(String symbol, String key, long time) {
        stockSplits.set(FormatUtil.formatSymbol(symbol) + SEPARATOR + key, time);
    }

    /**
     * The separator is set before the file is read, so keys with dots, such as BRK.B, stay whole.
     */
    private FileConfiguration loadConfiguration(File file) {
        FileConfiguration configuration = new YamlConfiguration();
        configuration.options().pathSeparator(SEPARATOR);

        try {
            // A missing file is not an error; load failures are printed, and the configuration is
            // returned anyway, possibly empty.
            if (file.exists())
                configuration.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            e.printStackTrace();
        }

        return configuration;
    }

}
