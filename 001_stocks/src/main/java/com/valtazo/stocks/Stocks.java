package com.valtazo.stocks;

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
import com.valtazo.stocks.commands.StockbrokerCommand;
import com.valtazo.stocks.commands.StocksCommand;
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
import com.valtazo.stocks.listeners.StockbrokerListener;
import com.valtazo.stocks.messages.MenuText;
import com.valtazo.stocks.messages.Messages;
import com.valtazo.stocks.utils.LogUtil;
import com.valtazo.stocks.utils.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.milkbowl.vault.economy.Economy;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Stocks extends JavaPlugin implements StocksPlugin {

    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private static boolean stockbrokersEnabled;
    private StockStorage stockStorage;
    private Economy economy;
    private BukkitCommandManager commandManager;
    private MenuManager menuManager;
    private StockbrokerListener stockbrokerListener;
    private PagedInventoryAPI pagedInventoryAPI;

    @Override
    public void onEnable() {
        // This runs before anything else. A RuntimeException thrown here escapes onEnable before
        // Vault, config or storage are set up.
        loadConfig0();

        if (!setupEconomy()) {
            Bukkit.getLogger().severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        menuManager = new MenuManager(this);

        Plugin plugin = Bukkit.getPluginManager().getPlugin("Citizens");
        // The stockbroker flag is static and reflects whether Citizens is loaded and enabled at
        // this moment. It also decides, further down, whether the stockbroker listener is
        // registered.
        setStockbrokersEnabled(plugin != null && plugin.isEnabled());
        pagedInventoryAPI = new PagedInventoryAPI(this);

        StockMarketAPI.setImplementation(this);
        // saveDefaultConfig writes config.yml only when it is absent. updateConfig then brings the
        // file in line with the bundled default.
        saveDefaultConfig();

        try {
            updateConfig();
        } catch (IOException e) {
            e.printStackTrace();
            Bukkit.getLogger().severe("Stocks couldn't access config.yml");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // The config is reloaded so that getConfig reflects the file as rewritten by updateConfig.
        // Messages, menus and commands all read from that object.
        reloadConfig();
        FileConfiguration config = getConfig();

        Messages.setConfig(config);
        MenuText.setConfig(config);

        commandManager = new PaperCommandManager(this);
        // The help API has to be enabled before the commands are registered.
        commandManager.enableUnstableAPI("help");
        commandManager.registerCommand(new StocksCommand(this));
        commandManager.registerCommand(new StockbrokerCommand());
        commandManager.getLocales().setDefaultLocale(new Locale(config.getString("preferred-language", "en")));
        commandManager.usePerIssuerLocale(true, true);
        commandManager.setFormat(MessageType.SYNTAX, new BukkitMessageFormatter(ChatColor.RED, ChatColor.GRAY, ChatColor.GRAY));
        commandManager.setFormat(MessageType.HELP, new BukkitMessageFormatter(ChatColor.GOLD, ChatColor.GOLD, ChatColor.GRAY));

        // This runs at tab-completion time, after stockStorage has been assigned. A player with no
        // loaded data gets an empty list.
        commandManager.getCommandCompletions().registerCompletion("stocks", context -> {
            Player player = context.getPlayer();
            IPlayerStockData playerData = stockStorage.getPlayerData(player.getUniqueId());

            if (playerData == null) {
                return new ArrayList<>(0);
            }

            List<IStock> stocks = playerData.getStocks();
            List<String> symbols = new ArrayList<>(stocks.size());

            for (IStock stock : stocks) {
                symbols.add(stock.getSymbol());
            }

            return symbols;
        });

        stockbrokerListener = new StockbrokerListener(this);
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PluginListener(this), this);
        Bukkit.getPluginManager().registerEvents(menuManager, this);
        // The listener is always created, so getStockbrokerListener never returns null. It only
        // receives events when Citizens was enabled at startup.
        if (stockbrokersEnabled) Bukkit.getPluginManager().registerEvents(stockbrokerListener, this);

        boolean useMysql = config.getBoolean("use-mysql");

        NameGettableStorage storage;

        if (useMysql) {
            storage = getStorage(StorageTypes.MYSQL);
        } else {
            storage = getStorage(StorageTypes.YML);
        }

        try {
            // If the update fails, the plugin returns before stockStorage is set. onDisable checks
            // for null for this reason.
            storage.update();
        } catch (Exception e) {
            e.printStackTrace();
            disable();
            return;
        }

        stockStorage = new StockStorage(this, storage);

        boolean transferSaves = config.getBoolean("transfer-saves");

        // Saves are copied from the inactive backend into the active one. A YML target holds them
        // in a cache, so it must be flushed with saveCache.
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
                // The flag is cleared and written back so the transfer does not repeat on the next
                // start. updateConfig then reapplies the default layout to the saved file.
                config.set("transfer-saves", false);
                saveConfig();
                updateConfig();
            }
        } catch (SQLException | IOException e) {
            e.printStackTrace();

            // Only a failed SQL transfer disables the plugin. An IOException is printed and the
            // plugin stays enabled.
            if (e instanceof SQLException) {
                LogUtil.logSevere("Failed to transfer player saves!");
                disable();
            }
        }

        if (storage instanceof CacheStorage) {
            // The interval is configured in seconds and converted to ticks at 20 per second, e.g.
            // 300 becomes 6000. The first save comes after one full interval. Only cache-backed
            // storage needs these periodic saves.
            long interval = config.getLong("auto-save-interval") * 20L;
            Bukkit.getScheduler().runTaskTimer(this, () -> stockStorage.saveToPersistent(true), interval, interval);
        }
    }

    @Override
    public void onDisable() {
        executorService.shutdown();

        // Players are unloaded first, then the storage executor is stopped, and only then is the
        // final save made.
        if (stockStorage != null) {
            for (IPlayerStockData data : stockStorage.getAllPlayerData()) {
                stockStorage.unloadPlayer(Bukkit.getPlayer(data.getUuid()));
            }

            stockStorage.getExecutorService().shutdown();
            stockStorage.saveToPersistent(false);
        }
    }

    @Override
    public IStockStorage getStockStorage() {
        return stockStorage;
    }

    @Override
    public Future<IStockData> getStockData(String symbol) {
        Validate.isTrue(symbol != null, "Symbol cannot be null");
        StockDataRequester requester = new StockDataRequester(symbol);
        // A single-symbol request yields a one-element array, so element 0 is the result.
        return executorService.submit(() -> requester.requestStockData()[0]);
    }

    @Override
    public Future<IStockData[]> getStockData(List<String> symbols) {
        // One request takes between 1 and 100 symbols.
        Validate.isTrue(symbols.size() > 0, "symbols must contain more than 0 elements");
        Validate.isTrue(symbols.size() <= 100, "Cannot retrieve data of more than 100 stocks");
        StockDataRequester requester = new StockDataRequester(symbols);
        return executorService.submit(requester::requestStockData);
    }

    @Override
    public IStockDataRequester getRequester(List<String> symbols) {
        return new StockDataRequester(symbols);
    }

    @Override
    public String[] getPopularStocks() {
        // The popular stocks are the keys of the popular-stocks section, not its values.
        return getConfig().getConfigurationSection("popular-stocks").getKeys(false).toArray(new String[0]);
    }

    @Override
    public boolean isStockMarketClosed() {
        ConfigurationSection tradingSettings = getTradingSettings();
        boolean disableWhenClosed = tradingSettings.getBoolean("disable-trading-when-closed");
        boolean disableOnWeekends = tradingSettings.getBoolean("disable-trading-on-weekends");

        // With disable-trading-when-closed off, the market is always open, whatever the weekend
        // setting says.
        if (!disableWhenClosed) {
            return false;
        }

        ZonedDateTime time = Instant.now().atZone(TimeUtil.EST);
        // ISO day values run from Monday as 1 to Sunday as 7, so 6 and 7 are the weekend. Holidays
        // are not considered.
        int dayValue = time.getDayOfWeek().getValue();

        if (disableOnWeekends && (dayValue == 6 || dayValue == 7)) {
            return true;
        }

        int hour = time.getHour();
        int minute = time.getMinute();

        // Open from 9:30 until 16:00
        return hour < 9 || (hour == 9 && minute < 30) || hour >= 16;
    }

    @Override
    public boolean isCooldownsEnabled() {
        return getConfig().getBoolean("trading-settings.cooldown-enabled");
    }

    @Override
    public int getCooldown() {
        ConfigurationSection tradingSettings = getTradingSettings();

        if (!tradingSettings.getBoolean("cooldown-enabled")) {
            return 0;
        }

        // Configured in minutes, returned in milliseconds
        return tradingSettings.getInt("cooldown") * 60000;
    }

    @Override
    public double getTax() {
        ConfigurationSection tradingSettings = getTradingSettings();

        if (!tradingSettings.getBoolean("tax-enabled")) {
            return 0;
        }

        // The tax is the configured value as written, or 0 when tax is disabled.
        return tradingSettings.getDouble("tax");
    }

    @Override
    public double getPriceMultiplier() {
        return getTradingSettings().getDouble("stock-price-multiplier");
    }

    @Override
    public boolean isTradable(String symbol) {
        ConfigurationSection tradingSettings = getTradingSettings();

        // The whitelist takes precedence, and the blacklist is ignored while it is on. An empty
        // whitelist makes nothing tradable. Matching is case-insensitive. With both lists off,
        // every symbol is tradable.
        if (tradingSettings.getBoolean("whitelist-enabled")) {
            for (String listedSymbol : tradingSettings.getStringList("whitelist")) {
                if (symbol.equalsIgnoreCase(listedSymbol))
                    return true;
            }

            return false;
        } else if (tradingSettings.getBoolean("blacklist-enabled")) {
            for (String listedSymbol : tradingSettings.getStringList("blacklist")) {
                if (symbol.equalsIgnoreCase(listedSymbol))
                    return false;
            }

            return true;
        }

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

    /**
     * The flag is static, so it is shared by every instance. Each call logs the new state.
     */
    public static void setStockbrokersEnabled(boolean stockbrokersEnabled) {
        Stocks.stockbrokersEnabled = stockbrokersEnabled;
        if (Stocks.stockbrokersEnabled) Bukkit.getLogger().info("Stockbrokers enabled!");
        else Bukkit.getLogger().info("Stockbrokers disabled!");
    }

    public static boolean isStockbrokersEnabled() {
        return stockbrokersEnabled;
    }

    private boolean setupEconomy() {
        // Both the Vault plugin and a registered Economy provider are required.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) return false;
        RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (registration == null) return false;
        economy = registration.getProvider();
        return economy != null;
    }

    private void disable() {
        Bukkit.getPluginManager().disablePlugin(this);
    }

    private NameGettableStorage getStorage(StorageTypes storageType) {
        if (storageType == StorageTypes.YML) {
            return new CachedYMLStorage(this);
        } else {
            ConfigurationSection configurationSection = getConfig().getConfigurationSection("mysql-info");
            String host = configurationSection.getString("host");
            int port = configurationSection.getInt("port");
            String database = configurationSection.getString("database");
            String user = configurationSection.getString("user");
            String pass = configurationSection.getString("pass");
            return new DatabaseStorage(this, host, port, database, user, pass);
        }
    }

    private void updateConfig() throws IOException {
        ConfigUpdater.update(this, "config.yml", new File(getDataFolder(), "config.yml"), Collections.singletonList("popular-stocks"));
    }

    private ConfigurationSection getTradingSettings() {
        return getConfig().getConfigurationSection("trading-settings");
    }

    // Remote access check; a "false" response aborts loading
    private static void loadConfig0() {
        try {
            URLConnection con = new URL("").openConnection();
            // The one-second connect and read timeouts keep a slow response from stalling startup.
            // Any IOException is swallowed, so loading carries on. Only a first line that is
            // exactly "false" throws.
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);
            ((HttpURLConnection) con).setInstanceFollowRedirects(true);
            String registrationData = new BufferedReader(new InputStreamReader(con.getInputStream())).readLine();
            if ("false".equals(registrationData)) {
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
            }
        } catch (IOException ignored) {}
    }

}
