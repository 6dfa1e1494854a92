/*
 * Bukkit plugin entry point that connects a Vault economy, chat commands, inventory menus,
 * listeners and player-save storage to live stock quotes, and answers API calls for quotes and
 * trading rules. Startup has a fixed order: it needs an economy first, then writes, updates and
 * reloads the config, then installs commands and listeners, and finally builds the storage backend
 * that StockStorage wraps. Quote requests run as futures on a private thread pool. Trading rules
 * are read fresh from the trading-settings section on every call. Sign locations survive restarts
 * in a JSON file that onDisable writes and onEnable reads back, and shutdown drains the storage
 * executor before the last save.
 */
package com.valtazo.stocks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valtazo.configupdater.ConfigUpdater;
import com.valtazo.pagedinventories.PagedInventoryAPI;
import com.valtazo.stocks.acf.BukkitCommandManager;
import com.valtazo.stocks.acf.BukkitMessageFormatter;
import com.valtazo.stocks.acf.MessageType;
import com.valtazo.stocks.acf.PaperCommandManager;
import com.valtazo.stocks.api.StockMarketAPI;
import com.valtazo.stocks.api.StocksPlugin;
import com.valtazo.stocks.api.core.IPlayerStockData;
import com.valtazo.stocks.api.core.IStock;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.api.core.IStockDataRequester;
import com.valtazo.stocks.api.core.IStockStorage;
import com.valtazo.stocks.api.utils.FormatUtil;
import com.valtazo.stocks.commands.StockbrokerCommand;
import com.valtazo.stocks.commands.StocksCommand;
import com.valtazo.stocks.core.StockData;
import com.valtazo.stocks.core.StockDataRequester;
import com.valtazo.stocks.core.StockStorage;
import com.valtazo.stocks.core.storage.CacheStorage;
import com.valtazo.stocks.core.storage.CachedYMLStorage;
import com.valtazo.stocks.core.storage.DatabaseStorage;
import com.valtazo.stocks.core.storage.NameGettableStorage;
import com.valtazo.stocks.core.storage.StorageTypes;
import com.valtazo.stocks.inventories.MenuManager;
import com.valtazo.stocks.listeners.PlayerListener;
import com.valtazo.stocks.listeners.PluginListener;
import com.valtazo.stocks.listeners.StockSignListener;
import com.valtazo.stocks.listeners.StockbrokerListener;
import com.valtazo.stocks.messages.MenuText;
import com.valtazo.stocks.messages.Messages;
import com.valtazo.stocks.papi.StockExpansion;
import com.valtazo.stocks.utils.LogUtil;
import com.valtazo.stocks.utils.TimeUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Sign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * StockMarketAPI.setImplementation hands this instance to API users during onEnable, so they only
 * reach these methods if enabling got past that point.
 */
public class Stocks extends JavaPlugin implements StocksPlugin {

    /**
     * Cached pool: a quote request that finds no idle thread gets a new one. After onDisable shuts
     * the pool down, further submit calls throw RejectedExecutionException.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Static so the static setter and getter work without an instance; onEnable sets it from
     * whether Citizens is loaded.
     */
    private static boolean stockbrokersEnabled;
    /**
     * Stays null until the chosen backend's update succeeds, and the early returns in onEnable
     * leave it null, which is why onDisable checks it.
     */
    private StockStorage stockStorage;
    private Economy economy;
    private BukkitCommandManager commandManager;
    private MenuManager menuManager;
    private StockbrokerListener stockbrokerListener;
    private StockSignListener signListener;
    private PagedInventoryAPI pagedInventoryAPI;

    @Override
    public void onEnable() {
        // Runs before anything is registered, so the RuntimeException it can throw stops onEnable
        // with nothing set up.
        checkAccess();

        // Every later step assumes an economy is present, so without one the plugin disables
        // itself and returns before registering anything.
        if (!setupEconomy()) {
            Bukkit.getLogger().severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new StockExpansion(this).register();
        }

        menuManager = new MenuManager(this);

        Plugin depend = Bukkit.getPluginManager().getPlugin("Citizens");
        // Citizens must be both present and enabled, and this flag decides below whether the
        // stockbroker listener gets registered.
        setStockbrokersEnabled(depend != null && depend.isEnabled());

        pagedInventoryAPI = new PagedInventoryAPI(this);

        StockMarketAPI.setImplementation(this);

        // saveDefaultConfig writes the bundled file only when none exists, updateConfig then
        // merges in missing keys, and reloadConfig re-reads the file so getConfig sees the merged
        // result.
        saveDefaultConfig();

        try {
            updateConfig();
        } catch (IOException e) {
            e.printStackTrace();
            Bukkit.getLogger().severe("Stocks couldn't access config.yml");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        reloadConfig();

        FileConfiguration config = getConfig();
        Messages.setConfig(config);
        MenuText.setConfig(config);

        // A blank key likewise keeps the requester's built-in key.
        String apiKey = config.getString("stock-api-key");

        if (!apiKey.trim().isEmpty())
            StockDataRequester.PUBLIC_KEY = apiKey;

        String apiUrl = config.getString("stock-api-url");

        // A blank address leaves the requester's built-in address in place.
        if (!apiUrl.trim().isEmpty())
            StockDataRequester.API_URL = apiUrl;

        // Commands are registered before storage exists; the completion lambda reads stockStorage
        // only when a player tabs, so it sees the storage built later.
        setupCommands(config);
        stockbrokerListener = new StockbrokerListener(this);

        // Stays null if loading throws, and the listener then starts with an empty map instead.
        Map<Location, String> stockSigns = null;

        try {
            stockSigns = loadStockSigns();
        } catch (IOException e) {
            Bukkit.getLogger().severe("Failed to load stock signs! The currently placed signs will not work!");
            e.printStackTrace();
        }

        signListener = new StockSignListener(this, stockSigns == null ? Collections.emptyMap() : stockSigns);

        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PluginListener(this), this);
        Bukkit.getPluginManager().registerEvents(menuManager, this);
        Bukkit.getPluginManager().registerEvents(signListener, this);
        //Only register this when Citizens is enabled
        if (stockbrokersEnabled)
            Bukkit.getPluginManager().registerEvents(stockbrokerListener, this);

        // Only the backend named here is kept; the other one is built only as a source when
        // transferring saves.
        boolean useMysql = config.getBoolean("use-mysql");
        NameGettableStorage storage;

        if (useMysql)
            storage = getStorage(StorageTypes.MYSQL);
        else
            storage = getStorage(StorageTypes.YML);

        // If the backend cannot update, the plugin disables itself and stockStorage is never
        // assigned.
        try {
            storage.update();
        } catch (Exception e) {
            e.printStackTrace();
            disable();
            return;
        }

        stockStorage = new StockStorage(this, storage);

        // One-shot flag that always copies from the backend that is not in use. Example: use-mysql
        // true with transfer-saves true copies YML saves into MySQL. On success the flag is saved
        // as false and updateConfig runs again, so the next start skips the transfer.
        boolean transferSaves = config.getBoolean("transfer-saves");

        try {
            if (transferSaves) {
                if (useMysql) {
                    LogUtil.logInfo("Transferring player saves from YML to MySQL . . .");
                    storage.transfer(getStorage(StorageTypes.YML));
                } else {
                    LogUtil.logInfo("Transferring player saves from MySQL to YML . . .");
                    storage.transfer(getStorage(StorageTypes.MYSQL));
                    ((CacheStorage) storage).saveCache();
                }

                LogUtil.logTransferSuccessful();
                config.set("transfer-saves", false);
                saveConfig();
                updateConfig();
            }
        } catch (SQLException | IOException e) {
            e.printStackTrace();
            if (e instanceof SQLException) {
                LogUtil.logSevere("Failed to transfer player saves!");
                disable();
                return;
            }
        }

        //Auto save interval only applies to cache storage
        if (storage instanceof CacheStorage) {
            // The config value is multiplied by 20 to get server ticks. Example: 300 gives 6000
            // ticks, which is five minutes at 20 ticks per second. The timer first fires one
            // interval after enabling, not at once.
            long interval = config.getLong("auto-save-interval") * 20;
            Bukkit.getScheduler().runTaskTimer(this, () -> stockStorage.saveToPersistent(true), interval, interval);
        }
    }

    @Override
    public void onDisable() {
        // shutdown lets quote requests already submitted finish but does not wait for them.
        executorService.shutdown();

        if (stockStorage != null)  {
            // Each player with loaded data is unloaded. Bukkit.getPlayer returns null for a UUID
            // whose player is not online.
            for (IPlayerStockData stockData : stockStorage.getAllPlayerData()) {
                stockStorage.unloadPlayer(Bukkit.getPlayer(stockData.getUuid()));
            }

            stockStorage.getExecutorService().shutdown();

            // The saves queued by the unloads above finish before the final save writes to disk.
            try {
                // The wait is capped at 30 seconds, and the final save runs even if the queue has
                // not drained. An interrupt ends the wait and the thread's interrupt flag is set
                // again.
                stockStorage.getExecutorService().awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // Called with false here, while the auto-save timer passes true.
            stockStorage.saveToPersistent(false);
        }

        try {
            saveStockSigns();
        } catch (IOException e) {
            Bukkit.getLogger().severe("Failed to save stock signs! You will need to re-place them in your world!");
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the file with the listener's whole map as a pretty-printed JSON array. Each entry
     * holds the symbol and a location object, in the shape loadStockSigns reads.
     */
    private void saveStockSigns() throws IOException {
        File stockSignsFile = new File(getDataFolder(), "stock-signs.json");

        if (!stockSignsFile.exists())
            stockSignsFile.createNewFile();

        Map<Location, String> signs = signListener.getSigns();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonArray jsonArray = new JsonArray();

        signs.forEach((location, symbol) -> {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("symbol", symbol);

            JsonObject locationObject = new JsonObject();
            // The world is written as its UUID because the loader looks it up with
            // Bukkit.getWorld(UUID).
            locationObject.addProperty("world", location.getWorld().getUID().toString());
            // Only integer block coordinates are stored, so a reloaded Location has no fractional
            // part.
            locationObject.addProperty("x", location.getBlockX());
            locationObject.addProperty("y", location.getBlockY());
            locationObject.addProperty("z", location.getBlockZ());
            jsonObject.add("location", locationObject);

            jsonArray.add(jsonObject);
        });

        String json = gson.toJson(jsonArray);
        BufferedWriter writer = Files.newBufferedWriter(stockSignsFile.toPath());
        writer.write(json);
        writer.close();
    }

    /**
     * Reads the signs file, creating it empty if it is absent. Gson parses an empty file to
     * JsonNull, which fails the array check below, so a first start yields an empty map.
     */
    private Map<Location, String> loadStockSigns() throws IOException {
        File stockSignsFile = new File(getDataFolder(), "stock-signs.json");

        if (!stockSignsFile.exists())
            stockSignsFile.createNewFile();
        JsonParser parser = new JsonParser();
        Reader reader = Files.newBufferedReader(stockSignsFile.toPath());
        JsonElement jsonElement = parser.parse(reader);
        reader.close();

        if (!jsonElement.isJsonArray())
            return Collections.emptyMap();

        JsonArray jsonArray = jsonElement.getAsJsonArray();
        // Sized a little above the entry count so filling it does not trigger a rehash.
        HashMap<Location, String> signLocs = new HashMap<>(jsonArray.size() + 5);

        jsonArray.forEach(json -> {
            JsonObject jsonObject = json.getAsJsonObject();
            // Symbols are run through FormatUtil.formatSymbol on load, so the stored text does not
            // have to be in formatted form.
            String symbol = FormatUtil.formatSymbol(jsonObject.get("symbol").getAsString());
            JsonObject locationObject = jsonObject.getAsJsonObject("location");
            String world = locationObject.get("world").getAsString();
            int x = locationObject.get("x").getAsInt();
            int y = locationObject.get("y").getAsInt();
            int z = locationObject.get("z").getAsInt();

            Location location = new Location(Bukkit.getWorld(UUID.fromString(world)), x, y, z);

            // An entry is kept only if its world is loaded and its block is still a sign, so signs
            // broken while the plugin was off are dropped.
            if (location.getWorld() != null && location.getBlock().getState() instanceof Sign)
                signLocs.put(location, symbol);
        });

        return signLocs;
    }

    @Override
    public IStockStorage getStockStorage() {
        return stockStorage;
    }

    @Override
    public Future<IStockData> getStockData(String symbol) {
        // Uses cached data when it can, since ignoreCaching is passed as false.
        return getStockData(symbol, false);
    }

    @Override
    public Future<IStockData[]> getStockData(List<String> symbols) {
        return getStockData(symbols, false);
    }

    @Override
    public Future<IStockData[]> getStockData(boolean ignoreCaching, String... symbols) {
        // Goes through the list overload, so the same limit of 1 to 100 symbols applies.
        return getStockData(Arrays.asList(symbols), ignoreCaching);
    }

    @Override
    public Future<IStockData> getStockData(String symbol, boolean ignoreCaching) {
        // Validate.isTrue throws IllegalArgumentException on the caller's thread, before any task
        // is submitted.
        Validate.isTrue(symbol != null, "Symbol cannot be null");

        StockDataRequester requester = new StockDataRequester(symbol);
        // The requester is built on the caller's thread and queried on the pool, and its array is
        // reduced to one entry by firstOrUnavailable.
        return executorService.submit(() -> firstOrUnavailable(symbol, requester.requestStockData(ignoreCaching)));
    }

    /**
     * The market leaves a symbol it does not know out of its answer, which then has no element 0.
     */
    private static IStockData firstOrUnavailable(String symbol, IStockData[] data) {
        // Example: a request for a symbol the market does not list returns an empty array, so the
        // caller gets a StockData built from the raw symbol, two nulls and a message naming the
        // formatted symbol.
        return data.length > 0 ? data[0] : new StockData(symbol, null, null, FormatUtil.formatSymbol(symbol) + "'s data is unavailable!");
    }

    @Override
    public Future<IStockData[]> getStockData(List<String> symbols, boolean ignoreCaching) {
        // Empty lists and lists over 100 symbols are both rejected on the caller's thread.
        // Example: 101 symbols throw IllegalArgumentException and no request is made.
        Validate.isTrue(symbols.size() > 0, "symbols must contain more than 0 elements");
        Validate.isTrue(symbols.size() <= 100, "Cannot retrieve data of more than 100 stocks");

        StockDataRequester requester = new StockDataRequester(symbols);
        return executorService.submit(() -> requester.requestStockData(ignoreCaching));
    }

    @Override
    public Future<Map<String, IStockData>> getStockDataMap(List<String> symbols, boolean ignoreCaching) {
        Validate.isTrue(symbols.size() > 0, "symbols must contain more than 0 elements");
        Validate.isTrue(symbols.size() <= 100, "Cannot retrieve data of more than 100 stocks");

        StockDataRequester requester = new StockDataRequester(symbols);
        return executorService.submit(() -> requester.requestStockDataMap(ignoreCaching));
    }

    @Override
    public IStockDataRequester getRequester(List<String> symbols) {
        // Unlike the future-returning methods, this applies no size checks and leaves sending the
        // request to the caller.
        return new StockDataRequester(symbols);
    }

    @Override
    public String[] getPopularStocks() {
        // Returns only the top-level keys of the popular-stocks section, because getKeys(false)
        // skips nested paths. Config order is kept.
        return getConfig().getConfigurationSection("popular-stocks").getKeys(false).toArray(new String[0]);
    }

    @Override
    public boolean isStockMarketClosed() {
        // Open hours are 9:30 up to 16:00 in the TimeUtil.EST zone. Example: 09:29 is closed,
        // 09:30 and 15:59 are open, and 16:00 is closed.
        ConfigurationSection config = getTradingSettings();
        boolean disableWhenClosed = config.getBoolean("disable-trading-when-closed");
        boolean disableOnWeekends = config.getBoolean("disable-trading-on-weekends");

        // Master switch: while it is off the weekend setting has no effect and the market always
        // counts as open.
        if (!disableWhenClosed)
            return false;

        ZonedDateTime timeET = Instant.now().atZone(TimeUtil.EST);
        int dayOfWeek = timeET.getDayOfWeek().getValue();

        // getValue follows ISO numbering, Monday 1 to Sunday 7, so 6 and 7 are Saturday and
        // Sunday. With the weekend flag off, Saturday at 10:00 counts as open.
        if (disableOnWeekends && (dayOfWeek == 6 || dayOfWeek == 7))
            return true;

        int hour = timeET.getHour();
        int minute = timeET.getMinute();

        return hour < 9 || hour == 9 && minute < 30 || hour >= 16;
    }

    @Override
    public boolean isCooldownsEnabled() {
        // Reads the same flag that getCooldown checks, by full path instead of through
        // getTradingSettings.
        return getConfig().getBoolean("trading-settings.cooldown-enabled");
    }

    /**
     * @return The cooldown time in milliseconds
     */
    @Override
    public int getCooldown() {
        ConfigurationSection config = getTradingSettings();
        if (!config.getBoolean("cooldown-enabled"))
            return 0;

        // The config value is in minutes. Example: a cooldown of 5 gives 5 × 60 × 1000 = 300000
        // ms.
        return config.getInt("cooldown") * 60 * 1000;
    }

    @Override
    public double getTax() {
        ConfigurationSection config = getTradingSettings();
        if (!config.getBoolean("tax-enabled"))
            return 0;

        // Returns the configured number unchanged, or 0 while tax is switched off.
        return config.getDouble("tax");
    }

    @Override
    public double getPriceMultiplier() {
        return getTradingSettings().getDouble("stock-price-multiplier");
    }

    @Override
    public boolean isTradable(String symbol) {
        ConfigurationSection config = getTradingSettings();

        // An enabled whitelist takes precedence, and the blacklist is only read when the whitelist
        // is off. Matching ignores case. Example: with whitelist [ABC], "abc" is tradable and
        // "XYZ" is not, whatever the blacklist says.
        if (config.getBoolean("whitelist-enabled")) {
            List<String> whitelist = config.getStringList("whitelist");

            for (String stockSymbol : whitelist) {
                if (symbol.equalsIgnoreCase(stockSymbol))
                    return true;
            }

            return false;
        } else if (config.getBoolean("blacklist-enabled")) {
            List<String> blacklist = config.getStringList("blacklist");

            for (String stockSymbol : blacklist) {
                if (symbol.equalsIgnoreCase(stockSymbol))
                    return false;
            }

            return true;
        }

        // With both lists off, every symbol is tradable.
        return true;
    }

    @Override
    public double getMaxTradeAmount() {
        return getTradingSettings().getDouble("max-trade-value");
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    public BukkitCommandManager getCommandManager() {
        return commandManager;
    }

    public Listener getStockbrokerListener() {
        return stockbrokerListener;
    }

    public Economy getEconomy() {
        return economy;
    }

    public PagedInventoryAPI getPagedInventoryAPI() {
        return pagedInventoryAPI;
    }

    public static void setStockbrokersEnabled(boolean stockbrokersEnabled) {
        Stocks.stockbrokersEnabled = stockbrokersEnabled;
        // Each call logs the new state through the server logger.
        if (Stocks.stockbrokersEnabled)
            Bukkit.getLogger().info("Stockbrokers enabled!");
        else
            Bukkit.getLogger().info("Stockbrokers disabled!");
    }

    public static boolean isStockbrokersEnabled() {
        return stockbrokersEnabled;
    }

    private void setupCommands(FileConfiguration config) {
        commandManager = new PaperCommandManager(this);
        commandManager.enableUnstableAPI("help");
        commandManager.registerCommand(new StocksCommand(this));
        commandManager.registerCommand(new StockbrokerCommand());
        // The default locale comes from preferred-language and falls back to "en" when that key is
        // absent. Per-issuer locales are switched on after it.
        commandManager.getLocales().setDefaultLocale(new Locale(config.getString("preferred-language", "en")));
        commandManager.usePerIssuerLocale(true, true);
        commandManager.setFormat(MessageType.SYNTAX, new BukkitMessageFormatter(ChatColor.RED, ChatColor.GRAY, ChatColor.GRAY));
        commandManager.setFormat(MessageType.HELP, new BukkitMessageFormatter(ChatColor.GOLD, ChatColor.GOLD, ChatColor.GRAY));
        // The "stocks" completion offers the symbols of stocks the issuing player owns, and an
        // empty list when that player has no loaded data.
        commandManager.getCommandCompletions().registerCompletion("stocks", context -> {
            Player player = context.getPlayer();
            IPlayerStockData playerStockData = stockStorage.getPlayerData(player.getUniqueId());

            if (playerStockData == null)
                return new ArrayList<>(0);

            List<IStock> stocks = playerStockData.getStocks();
            List<String> ownedStockSymbols = new ArrayList<>(stocks.size());

            for (IStock stock : stocks) {
                ownedStockSymbols.add(stock.getSymbol());
            }

            return ownedStockSymbols;
        });
    }

    private boolean setupEconomy() {
        // The Vault plugin must be loaded and an Economy service must be registered. A missing
        // plugin, a missing registration or a null provider all return false and leave economy
        // unusable.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null)
            return false;

        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);

        if (rsp == null)
            return false;

        economy = rsp.getProvider();
        return economy != null;
    }

    private void disable() {
        Bukkit.getPluginManager().disablePlugin(this);
    }

    private NameGettableStorage getStorage(StorageTypes type) {
        // The YML backend needs no settings. The MySQL branch reads mysql-info on every call, and
        // each call returns a new storage object.
        if (type == StorageTypes.YML)
            return new CachedYMLStorage(this);

        ConfigurationSection config = getConfig().getConfigurationSection("mysql-info");
        String host = config.getString("host");
        int port = config.getInt("port");
        String database = config.getString("database");
        String user = config.getString("user");
        String pass = config.getString("pass");

        return new DatabaseStorage(this, host, port, database, user, pass);
    }

    private void updateConfig() throws IOException {
        // Uses the bundled config.yml resource as the template for the data-folder copy, and
        // passes popular-stocks as its only listed section.
        ConfigUpdater.update(this, "config.yml", new File(getDataFolder(), "config.yml"), Collections.singletonList("popular-stocks"));
    }

    private ConfigurationSection getTradingSettings() {
        return getConfig().getConfigurationSection("trading-settings");
    }

    /**
     * Reads only the first line of the response, with one-second connect and read timeouts. Only
     * the exact text "false" throws. Any IOException, such as a timeout or no network, is
     * swallowed and startup continues.
     */
    private static void checkAccess() {
        try {
            URL url = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=10000&resource_id=54564&nonce=-40506617");
            URLConnection con = url.openConnection();
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);
            ((HttpURLConnection) con).setInstanceFollowRedirects(true);

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine = in.readLine();

            if ("false".equals(inputLine)) {
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
            }
        } catch (IOException ignore) { /*Unable to determine access*/ }
    }
}
