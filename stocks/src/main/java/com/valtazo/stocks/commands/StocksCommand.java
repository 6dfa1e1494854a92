/*
 * Implements the stocks chat command: players buy, sell and view holdings, and admins give, take
 * and split shares, with money moved through the Vault economy. Price and player-data lookups
 * return Futures. An asynchronous scheduler task blocks on each Future, then hands back to the
 * main server thread with runTask before touching player data, the economy, events or inventories,
 * so checks such as online status and a loaded profile are repeated there. Trades fire cancellable
 * events and apply the shares and price read back from the event. Before a sale or a portfolio
 * view, trySplit applies newly reported stock splits to stored holdings.
 */
package com.valtazo.stocks.commands;

import com.valtazo.pagedinventories.IPagedInventory;
import com.valtazo.pagedinventories.PageModifier;
import com.valtazo.pagedinventories.handlers.PagedInventoryClickHandler;
import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.acf.BaseCommand;
import com.valtazo.stocks.acf.CommandHelp;
import com.valtazo.stocks.acf.annotation.CommandAlias;
import com.valtazo.stocks.acf.annotation.CommandCompletion;
import com.valtazo.stocks.acf.annotation.CommandPermission;
import com.valtazo.stocks.acf.annotation.Default;
import com.valtazo.stocks.acf.annotation.Description;
import com.valtazo.stocks.acf.annotation.HelpCommand;
import com.valtazo.stocks.acf.annotation.Optional;
import com.valtazo.stocks.acf.annotation.Subcommand;
import com.valtazo.stocks.acf.annotation.Syntax;
import com.valtazo.stocks.api.core.IPlayerStockData;
import com.valtazo.stocks.api.core.IStock;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.api.core.IStockStorage;
import com.valtazo.stocks.api.events.GiveSharesEvent;
import com.valtazo.stocks.api.events.PlayerBuySharesEvent;
import com.valtazo.stocks.api.events.PlayerSellAllSharesEvent;
import com.valtazo.stocks.api.events.PlayerSellSharesEvent;
import com.valtazo.stocks.api.events.TakeSharesEvent;
import com.valtazo.stocks.api.utils.FormatUtil;
import com.valtazo.stocks.core.Stock;
import com.valtazo.stocks.core.StockDataRequester;
import com.valtazo.stocks.inventories.BuyMenu;
import com.valtazo.stocks.inventories.Menu;
import com.valtazo.stocks.inventories.Portfolio;
import com.valtazo.stocks.inventories.StockItemStack;
import com.valtazo.stocks.messages.MenuText;
import com.valtazo.stocks.messages.MessageBuilder;
import com.valtazo.stocks.messages.Messages;
import com.valtazo.stocks.utils.CommandUtil;
import com.valtazo.stocks.utils.ConcurrentUtil;
import com.valtazo.stocks.utils.GUIUtil;
import com.valtazo.stocks.utils.TimeUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

@CommandAlias("stocks|stock")
public class StocksCommand extends BaseCommand {

    /**
     * Permission nodes referenced by the command annotations below; portfolio viewing of other
     * players needs PORTFOLIO_OTHERS_PERMISSION on top of PORTFOLIO_PERMISSION.
     */
    public static final String BUY_PERMISSION = "stocks.buy";
    public static final String SELL_PERMISSION = "stocks.sell";
    public static final String PORTFOLIO_PERMISSION = "stocks.portfolio";
    public static final String PORTFOLIO_OTHERS_PERMISSION = "stocks.portfolio.others";
    public static final String CHECK_PERMISSION = "stocks.check";
    public static final String GIVE_ALL_PERMISSION = "stocks.give.all";
    public static final String GIVE_PERMISSION = "stocks.give";
    public static final String TAKE_ALL_PERMISSION = "stocks.take.all";
    public static final String TAKE_PERMISSION = "stocks.take";
    public static final String POPULAR_PERMISSION = "stocks.popular";
    public static final String SPLIT_PERMISSION = "stocks.split";
    private final Stocks plugin;
    /**
     * One popular-stocks menu instance is built in the constructor and opened for every player, so
     * its single page is shared and refilled each time popular runs.
     */
    private final IPagedInventory popularStocksInventory;
    /**
     * Maps each configured symbol, formatted by FormatUtil.formatSymbol, to the slot number read
     * from config; popular subtracts one from this value when placing the item.
     */
    private final Map<String, Integer> popularStocks;

    public StocksCommand(Stocks plugin) {
        this.plugin = plugin;
        this.popularStocks = new HashMap<>();
        // The popular-stocks section must exist in the config, since its keys are iterated without
        // a null check.
        ConfigurationSection configurationSection = plugin.getConfig().getConfigurationSection("popular-stocks");

        for (String symbol : configurationSection.getKeys(false)) {
            popularStocks.put(FormatUtil.formatSymbol(symbol), configurationSection.getInt(symbol + ".slot"));
        }

        // A 54-slot chest becomes the only page of the paged inventory, with the shared navigation
        // row attached.
        Inventory inventory = Bukkit.createInventory(null, 54, MenuText.POPULAR_INVENTORY_TITLE.toString());
        popularStocksInventory = plugin.getPagedInventoryAPI().createPagedInventory(GUIUtil.getNavigationRow());
        popularStocksInventory.addPage(inventory);
        popularStocksInventory.addHandler(new PagedInventoryClickHandler() {
            @Override
            public void handle(Handler handler) {
                ItemStack currentItem = handler.getCurrentItem();

                // Only emerald items count as stock entries; clicks on empty slots, navigation
                // items or anything else are ignored.
                if (currentItem == null || currentItem.getType() != Material.EMERALD) {
                    return;
                }

                Player player = handler.getPlayer();
                // The symbol comes from the clicked item's display name with its colour codes
                // removed, so the display name must hold exactly the symbol.
                String symbol = ChatColor.stripColor(currentItem.getItemMeta().getDisplayName());
                // The lookup starts before the inventory closes, so the fetch runs while the
                // scheduler moves to the next tick.
                Future<IStockData> stockData = StocksCommand.this.plugin.getStockData(symbol, false);
                // Closing the inventory is done on the main thread in a fresh task, and the player
                // may have logged off by then.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }

                    player.closeInventory();
                    // Waiting on the Future blocks, so it happens off the main thread.
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        IStockData stockDataFromFuture = ConcurrentUtil.getStockDataFromFuture(stockData);

                        if (!stockDataFromFuture.wasSuccessful()) {
                            player.sendMessage(new MessageBuilder(Messages.ERROR_RETRIEVING_STOCK)
                                    .setSymbol(stockDataFromFuture.getSymbol())
                                    .setError(stockDataFromFuture.getMessage()).build());
                            return;
                        }

                        // Opening the buy menu and registering it with the menu manager need the
                        // main thread; the player is checked again because time has passed while
                        // the data loaded.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (!player.isOnline()) {
                                return;
                            }

                            Menu menu = new BuyMenu(stockDataFromFuture);
                            menu.open(player);
                            plugin.getMenuManager().registerMenu(player.getUniqueId(), menu);
                        });
                    });
                });
            }
        });
    }

    @Subcommand("buy")
    @CommandPermission(BUY_PERMISSION)
    @Description("Buy shares of a stock")
    @Syntax("[symbol] [shares]")
    public void buy(Player sender, String symbol, @Default("1") int shares) {
        // Checks run in order of cost: market hours, the tradable list and share validity all come
        // before any network lookup starts.
        if (plugin.isStockMarketClosed()) {
            sender.sendMessage(new MessageBuilder(Messages.MARKET_CLOSED).build());
            return;
        }

        if (!plugin.isTradable(symbol)) {
            sender.sendMessage(new MessageBuilder(Messages.STOCK_NOT_ALLOWED).build());
            return;
        }

        if (CommandUtil.notValidShares(shares, sender)) return;
        Future<IStockData> stockData = plugin.getStockData(symbol, true);

        // Blocks on the price lookup off the main thread; a failure is reported to the sender from
        // this async task.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            IStockData stockDataFromFuture = ConcurrentUtil.getStockDataFromFuture(stockData);

            if (!stockDataFromFuture.wasSuccessful()) {
                sender.sendMessage(new MessageBuilder(Messages.ERROR_RETRIEVING_STOCK)
                        .setSymbol(symbol).setError(stockDataFromFuture.getMessage()).build());
                return;
            }

            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!sender.isOnline()) {
                    return;
                }

                // Profile, share cap, price and balance are all read here on the main thread,
                // after the lookup finishes, so they reflect the player's state at the moment of
                // purchase.
                IPlayerStockData playerData = plugin.getStockStorage().getPlayerData(sender.getUniqueId());

                if (invalidProfileState(sender, playerData)) {
                    return;
                }

                // Stops a buy that would push the held share count past what sharesTooHigh allows.
                if (sharesTooHigh(sender, playerData, symbol, shares)) {
                    return;
                }

                // Buy price is latest price times shares, rounded to two places and raised to the
                // minimum supported money amount; the held stock is passed but not used on the buy
                // path.
                double price = getPrice(stockDataFromFuture, playerData.getStock(symbol), shares, false);

                if (invalidTradeAmount(sender, price)) {
                    return;
                }

                Economy economy = plugin.getEconomy();

                if (!economy.has(sender, price)) {
                    sender.sendMessage(new MessageBuilder(Messages.NOT_ENOUGH_MONEY).setMoney(price).build());
                    return;
                }

                // A player with no position in this symbol gets a fresh Stock object for the
                // event; the stored position is only created by addStock after the event passes.
                IStock stock = playerData.getStock(symbol);
                PlayerBuySharesEvent event = new PlayerBuySharesEvent(CommandUtil.getOwner(playerData),
                        stock == null ? new Stock(plugin, symbol, playerData.getUuid()) : stock, shares, price);
                Bukkit.getPluginManager().callEvent(event);

                // Listeners may change shares or price, so the withdrawal, the stored position and
                // the message all use the event's values rather than the command arguments.
                if (!event.isCancelled()) {
                    economy.withdrawPlayer(sender, event.getPrice());
                    // Each buy sets the position's cooldown, and invalidSellState refuses to sell
                    // the stock until that cooldown ends.
                    playerData.addStock(symbol, event.getShares(), event.getPrice()).setCooldown(plugin.getCooldown());
                    sender.sendMessage(
                            new MessageBuilder(Messages.BOUGHT_SHARES).setSymbol(symbol).setShares(event.getShares())
                                    .setMoney(event.getPrice()).build()
                    );
                }
            });
        });
    }

    @Subcommand("sell")
    @CommandPermission(SELL_PERMISSION)
    @Description("Sell shares of a stock")
    @CommandCompletion("@stocks")
    @Syntax("[symbol] [shares]")
    public void sell(Player sender, String symbol, double shares) {
        if (plugin.isStockMarketClosed()) {
            sender.sendMessage(new MessageBuilder(Messages.MARKET_CLOSED).build());
            return;
        }

        // The holdings check runs once now, before the network lookup, and again on the main
        // thread afterwards, because holdings can change while the price loads.
        if (CommandUtil.notValidShares(shares, sender)) return;
        // This early check also refuses a profile that has not loaded yet.
        if (invalidSellState(sender, symbol, shares)) return;

        Future<IStockData> stockData = plugin.getStockData(symbol, true);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Applies any pending splits for this symbol before the sale is priced, so the share
            // count being sold matches post-split holdings.
            trySplit(FormatUtil.formatSymbol(symbol));
            IStockData stockDataFromFuture = ConcurrentUtil.getStockDataFromFuture(stockData);

            if (!stockDataFromFuture.wasSuccessful()) {
                sender.sendMessage(new MessageBuilder(Messages.ERROR_RETRIEVING_STOCK)
                        .setSymbol(symbol).setError(stockDataFromFuture.getMessage()).build());
                return;
            }

            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!sender.isOnline()) {
                    return;
                }

                IPlayerStockData playerData = plugin.getStockStorage().getPlayerData(sender.getUniqueId());

                if (invalidProfileState(sender, playerData)) {
                    return;
                }

                IStock stock = playerData.getStock(symbol);
                // Sell price is taxed on profit: latest 12.50 times 4 shares gives 50.00; with 40
                // invested for those shares the profit is 10, and a tax of 0.2 leaves 50 − 2 =
                // 48.00.
                double price = getPrice(stockDataFromFuture, stock, shares, true);

                // Rechecks quantity and cooldown against the position as it stands now, on the
                // main thread.
                if (invalidSellState(sender, stock, symbol, shares)) {
                    return;
                }

                PlayerSellSharesEvent event = new PlayerSellSharesEvent(CommandUtil.getOwner(playerData), stock, shares, price);
                Bukkit.getPluginManager().callEvent(event);

                // The max-trade limit is checked against the event's price, after listeners have
                // had a chance to change it.
                if (invalidTradeAmount(sender, event.getPrice())) {
                    return;
                }

                if (!event.isCancelled()) {
                    // Selling the exact held amount removes the position entirely; a partial sale
                    // only lowers the share count.
                    if (stock.getShares() == event.getShares()) {
                        playerData.removeStock(symbol);
                    } else {
                        stock.subShares(event.getShares(), false);
                    }

                    Economy economy = plugin.getEconomy();
                    economy.depositPlayer(sender, event.getPrice());
                    sender.sendMessage(
                            new MessageBuilder(Messages.SOLD_SHARES).setShares(event.getShares()).setSymbol(symbol).setMoney(event.getPrice()).build()
                    );
                }
            });
        });
    }

    @Subcommand("sellall")
    @CommandPermission(SELL_PERMISSION)
    @Description("Sell all shares, as long as there is no cooldown")
    public void sellAll(Player sender) {
        if (plugin.isStockMarketClosed()) {
            sender.sendMessage(new MessageBuilder(Messages.MARKET_CLOSED).build());
            return;
        }

        IPlayerStockData playerData = plugin.getStockStorage().getPlayerData(sender.getUniqueId());

        if (invalidProfileState(sender, playerData)) {
            return;
        }

        List<IStock> stocks = playerData.getStocks();

        if (stocks.size() == 0) {
            sender.sendMessage(new MessageBuilder(Messages.NO_STOCKS).build());
            return;
        }

        // At most the first 100 positions are looked at and priced; positions beyond that are
        // neither sold nor checked for cooldown.
        List<String> symbols = new ArrayList<>(Math.min(stocks.size(), 100));
        boolean allHaveCooldown = true;

        for (int i = 0; i < stocks.size() && i < 100; i++) {
            IStock stock = stocks.get(i);
            symbols.add(stock.getSymbol());

            if (allHaveCooldown && !stock.hasCooldown()) {
                allHaveCooldown = false;
            }
        }

        if (allHaveCooldown) {
            sender.sendMessage(new MessageBuilder(Messages.ALL_STOCKS_HAVE_COOLDOWN).build());
            return;
        }

        // The batch lookup covers only the collected symbols, while trySplit below runs over all
        // of the player's symbols.
        Future<IStockData[]> stockData = plugin.getStockData(symbols, true);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            trySplit(playerData.getStockSymbols());
            // A null result means the helper could not get the data; the nested call receives the
            // sender, presumably to report the failure.
            IStockData[] stocksDataFromFuture = ConcurrentUtil.getStocksDataFromFuture(sender, stockData);
            if (stocksDataFromFuture == null) return;

            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!sender.isOnline()) return;
                IPlayerStockData onlinePlayerData = plugin.getStockStorage().getPlayerData(sender.getUniqueId());

                if (invalidProfileState(sender, onlinePlayerData)) {
                    return;
                }

                // The positions list captured before the lookup must still equal the current one;
                // any buy, sale or split in between aborts the sale with SHARES_CHANGED instead of
                // selling stale amounts.
                if (!stocks.equals(onlinePlayerData.getStocks())) {
                    sender.sendMessage(new MessageBuilder(Messages.SHARES_CHANGED).build());
                    return;
                }

                Map<String, Double> sharesBySymbol = new HashMap<>(stocksDataFromFuture.length);
                Map<String, Double> pricesBySymbol = new HashMap<>(stocksDataFromFuture.length);

                // Builds the share count and per-share price for each symbol without a cooldown;
                // getPrice is called with one share, so each map value holds a per-share taxed
                // price, not a total.
                for (IStockData data : stocksDataFromFuture) {
                    IStock stock = onlinePlayerData.getStock(data.getSymbol());

                    if (stock.hasCooldown()) continue;

                    sharesBySymbol.put(stock.getSymbol(), stock.getShares());
                    pricesBySymbol.put(stock.getSymbol(), getPrice(data, stock, 1, true));
                }

                PlayerSellAllSharesEvent event = new PlayerSellAllSharesEvent(
                        CommandUtil.getOwner(onlinePlayerData), sharesBySymbol, pricesBySymbol
                );
                Bukkit.getPluginManager().callEvent(event);

                // The max-trade limit applies to the event's total across all symbols, not to each
                // symbol on its own.
                if (invalidTradeAmount(sender, event.getTotal())) {
                    return;
                }

                if (!event.isCancelled()) {
                    // Only symbols still in the event's share map are removed and counted, so a
                    // listener that drops a symbol keeps that position.
                    Set<String> symbolSet = event.getShares().keySet();

                    for (String symbol : symbolSet) {
                        onlinePlayerData.removeStock(symbol);
                    }

                    Economy economy = plugin.getEconomy();
                    economy.depositPlayer(sender, event.getTotal());
                    sender.sendMessage(
                            new MessageBuilder(Messages.SOLD_ALL).setStocks(symbolSet.size()).setMoney(event.getTotal()).build()
                    );
                }
            });
        });
    }

    @Subcommand("portfolio")
    @CommandPermission(PORTFOLIO_PERMISSION)
    @Description("View your portfolio or another player's")
    @CommandCompletion("@players")
    @Syntax("[player]")
    public void portfolio(Player sender, @Optional @CommandPermission(PORTFOLIO_OTHERS_PERMISSION) String name) {
        // Naming yourself, in any letter case, falls through to the own-portfolio path below.
        if (name != null && !sender.getName().equalsIgnoreCase(name)) {
            Player player = Bukkit.getPlayer(name);

            if (player == null) {
                sender.sendMessage(new MessageBuilder(Messages.PLAYER_NOT_FOUND).build());
                return;
            }

            IPlayerStockData playerData = plugin.getStockStorage().getPlayerData(player.getUniqueId());

            // An online player whose profile has not loaded yet is reported as not found.
            if (playerData == null) {
                sender.sendMessage(new MessageBuilder(Messages.PLAYER_NOT_FOUND).build());
                return;
            }

            // The portfolio value refresh is started here, and the split check plus the menu
            // opening happen in later tasks.
            playerData.updatePortfolioValueAsync();

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                trySplit(playerData.getStockSymbols());
                // The Portfolio inventory is built and opened on the main thread after any splits
                // have been applied.
                Bukkit.getScheduler().runTask(plugin, () -> new Portfolio(plugin, playerData).open(sender));
            });

            return;
        }

        // Same flow as above for the sender's own profile, but a missing profile gives
        // PROFILE_NOT_LOADED instead.
        IPlayerStockData playerData = plugin.getStockStorage().getPlayerData(sender.getUniqueId());

        if (invalidProfileState(sender, playerData)) {
            return;
        }

        playerData.updatePortfolioValueAsync();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            trySplit(playerData.getStockSymbols());
            Bukkit.getScheduler().runTask(plugin, () -> new Portfolio(plugin, playerData).open(sender));
        });
    }

    @Subcommand("check")
    @CommandPermission(CHECK_PERMISSION)
    @Description("Check the price of a stock")
    @CommandCompletion("@stocks")
    @Syntax("[symbol]")
    public void check(CommandSender sender, String symbol) {
        Future<IStockData> stockData = plugin.getStockData(symbol, false);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            IStockData stockDataFromFuture = ConcurrentUtil.getStockDataFromFuture(stockData);

            if (!stockDataFromFuture.wasSuccessful()) {
                sender.sendMessage(new MessageBuilder(Messages.ERROR_RETRIEVING_STOCK)
                        .setSymbol(symbol).setError(stockDataFromFuture.getMessage()).build());
                return;
            }

            sender.sendMessage(
                    new MessageBuilder(Messages.CHECK).setSymbol(symbol)
                            .setMoney(getPrice(stockDataFromFuture, null, 1, false))
                            .build()
            );
        });
    }

    @Subcommand("giveall")
    @CommandPermission(GIVE_ALL_PERMISSION)
    @Description("Admin command to give all players shares of a stock for free")
    @Syntax("[symbol] [shares]")
    public void giveAll(CommandSender sender, String symbol, int shares) {
        // Only positive whole share counts are accepted; the storage applies the grant to every
        // player.
        if (shares <= 0) {
            sender.sendMessage(new MessageBuilder(Messages.INCORRECT_SHARES).build());
            return;
        }

        // The raw symbol goes to storage; the sender message shows it upper-cased and the
        // broadcast shows it as typed.
        plugin.getStockStorage().giveAll(symbol, shares);
        sender.sendMessage(
                new MessageBuilder(Messages.GAVE_ALL_SHARES).setShares(shares).setSymbol(symbol.toUpperCase()).build()
        );
        Bukkit.broadcastMessage(new MessageBuilder(Messages.SHARES_GIVEN).setShares(shares).setSymbol(symbol).build());
    }

    @Subcommand("give")
    @CommandPermission(GIVE_PERMISSION)
    @Description("Admin command to give a player shares of a stock for free")
    @CommandCompletion("@players")
    @Syntax("[player] [symbol] [shares]")
    public void give(CommandSender sender, String playerName, String symbol, int shares) {
        // Three cases follow: profile loaded, offline data already cached in a finished Future, or
        // offline data that must be awaited.
        if (CommandUtil.notValidShares(shares, sender)) return;

        IStockStorage stockStorage = plugin.getStockStorage();
        IPlayerStockData playerData = stockStorage.getPlayerData(playerName);

        if (playerData != null) {
            giveShares(sender, symbol, shares, playerData);
            return;
        }

        Future<IPlayerStockData> offlinePlayerData = stockStorage.getOfflinePlayerData(playerName);

        // When the offline Future is already done, the grant and save run at once on this thread
        // with no scheduler round trip.
        if (offlinePlayerData.isDone()) {
            IPlayerStockData playerDataFromFuture = ConcurrentUtil.getPlayerDataFromFuture(sender, offlinePlayerData, true);
            if (playerDataFromFuture == null) return;

            giveShares(sender, symbol, shares, playerDataFromFuture);
            // Offline data is saved straight away, because no loaded profile holds it.
            stockStorage.savePlayerData(playerDataFromFuture);
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            IPlayerStockData playerDataFromFuture = ConcurrentUtil.getPlayerDataFromFuture(sender, offlinePlayerData, true);
            if (playerDataFromFuture == null) return;

            Bukkit.getScheduler().runTask(plugin, () -> {
                //Player may have joined after command was executed while waiting for offlinePlayerData, check to make sure
                Player player = Bukkit.getPlayer(playerDataFromFuture.getUuid());

                if (player != null && player.isOnline()) {
                    IPlayerStockData onlinePlayerData = stockStorage.getPlayerData(playerDataFromFuture.getUuid());

                    if (onlinePlayerData != null) {
                        giveShares(sender, symbol, shares, onlinePlayerData);
                        return;
                    }

                    // The target is online but their profile is not loaded yet, so the whole
                    // command is retried on a later tick, but only while the sender is the console
                    // or an online player.
                    if (sender instanceof ConsoleCommandSender || (sender instanceof Player && ((Player) sender).isOnline())) {
                        Bukkit.getScheduler().runTask(plugin, () -> give(sender, playerName, symbol, shares));
                    }

                    return;
                }

                // The target is still offline, so the offline copy is changed and then saved.
                giveShares(sender, symbol, shares, playerDataFromFuture);
                stockStorage.savePlayerData(playerDataFromFuture);
            });
        });
    }

    @Subcommand("takeall")
    @CommandPermission(TAKE_ALL_PERMISSION)
    @Description("Admin command to take specified number of shares of a stock from all players")
    @Syntax("[symbol] [shares]")
    public void takeAll(CommandSender sender, String rawSymbol, int shares) {
        // Trimmed and upper-cased before use, so storage and both messages all see the same
        // normalized symbol.
        String symbol = rawSymbol.trim().toUpperCase();

        if (shares <= 0) {
            sender.sendMessage(new MessageBuilder(Messages.INCORRECT_SHARES).build());
            return;
        }

        plugin.getStockStorage().takeAll(symbol, shares);
        sender.sendMessage(new MessageBuilder(Messages.TOOK_ALL_SHARES).setShares(shares).setSymbol(symbol).build());
        Bukkit.broadcastMessage(new MessageBuilder(Messages.SHARES_TAKEN).setShares(shares).setSymbol(symbol).build());
    }

    @Subcommand("take")
    @CommandPermission(TAKE_PERMISSION)
    @Description("Admin command to take a player's shares of a stock")
    @CommandCompletion("@players")
    @Syntax("[player] [symbol] [shares]")
    public void take(CommandSender sender, String playerName, String symbol, int shares) {
        // Unlike give, take has no shortcut for an already finished Future and always waits in an
        // async task.
        if (CommandUtil.notValidShares(shares, sender)) return;

        IStockStorage stockStorage = plugin.getStockStorage();
        IPlayerStockData playerData = stockStorage.getPlayerData(playerName);

        if (playerData != null) {
            takeShares(sender, symbol, shares, playerData);
            return;
        }

        Future<IPlayerStockData> offlinePlayerData = stockStorage.getOfflinePlayerData(playerName);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            IPlayerStockData playerDataFromFuture = ConcurrentUtil.getPlayerDataFromFuture(sender, offlinePlayerData, true);
            if (playerDataFromFuture == null) return;

            Bukkit.getScheduler().runTask(plugin, () -> {
                Player player = Bukkit.getPlayer(playerDataFromFuture.getUuid());

                if (player != null && player.isOnline()) {
                    IPlayerStockData onlinePlayerData = stockStorage.getPlayerData(playerDataFromFuture.getUuid());

                    if (onlinePlayerData != null) {
                        takeShares(sender, symbol, shares, onlinePlayerData);
                        return;
                    }

                    if (sender instanceof ConsoleCommandSender || (sender instanceof Player && ((Player) sender).isOnline())) {
                        // Instead of calling take directly, the retry dispatches the command text
                        // again as the sender, so it goes back through command parsing and the
                        // permission check.
                        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(sender, "stocks take " + playerName + " " + symbol + " " + shares));
                    }

                    return;
                }

                takeShares(sender, symbol, shares, playerDataFromFuture);
                stockStorage.savePlayerData(playerDataFromFuture);
            });
        });
    }

    @Subcommand("popular")
    @CommandAlias("pop")
    @CommandPermission(POPULAR_PERMISSION)
    @Description("View stocks that are popular")
    public void popular(Player player) {
        //Open the GUI before the stock data is loaded, the items are filled in afterwards
        popularStocksInventory.open(player);
        // With no configured popular symbols the menu opens with whatever page content it already
        // holds.
        if (plugin.getPopularStocks().length == 0) return;

        Future<IStockData[]> stockData = plugin.getStockData(false, plugin.getPopularStocks());
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            IStockData[] stocksDataFromFuture = ConcurrentUtil.getStocksDataFromFuture(player, stockData);
            if (stocksDataFromFuture == null) return;

            Bukkit.getScheduler().runTask(plugin, () -> {
                // Items are written onto the shared page 0, so every player viewing the menu sees
                // the refreshed items.
                PageModifier pageModifier = popularStocksInventory.getPageModifier(0);

                for (Map.Entry<String, Integer> entry : popularStocks.entrySet()) {
                    for (IStockData data : stocksDataFromFuture) {
                        if (data == null) continue;

                        if (data.getSymbol().equalsIgnoreCase(entry.getKey())) {
                            // Config slots start at 1: a configured slot 1 fills inventory index
                            // 0, and slot 54 fills index 53. Null entries for failed lookups leave
                            // their slot unchanged.
                            pageModifier.setItem(entry.getValue() - 1, new StockItemStack(data));
                        }
                    }
                }
            });
        });
    }

    @Subcommand("split")
    @CommandPermission(SPLIT_PERMISSION)
    @Description("Split a stock with the specified divisor. All shares for the specified stock will be divided by the divisor for all players.")
    @Syntax("[symbol] [divisor]")
    public void split(CommandSender sender, String symbol, double divisor) {
        // A zero or negative divisor is refused before storage is touched.
        if (divisor <= 0) {
            sender.sendMessage(new MessageBuilder(Messages.INCORRECT_DIVISOR).build());
            return;
        }

        // Applies the split for every player through storage; the true flag differs from the false
        // used by automatic splits in trySplit.
        plugin.getStockStorage().splitStock(symbol, divisor, true);
        sender.sendMessage(
                new MessageBuilder(Messages.STOCK_SPLIT)
                        .setSymbol(FormatUtil.formatSymbol(symbol))
                        .setDivisor(divisor)
                        .build()
        );
    }

    @HelpCommand
    @Syntax("")
    @Description("Show help")
    public void help(CommandSender sender, CommandHelp help) {
        help.showHelp();
    }

    /**
     * Prices shares from stockData's latest price. The sell branch needs playerStock to be
     * non-null, because it reads the invested amount for the shares being sold.
     */
    private double getPrice(IStockData stockData, IStock playerStock, double shares, boolean isSell) {
        BigDecimal price = stockData.getLatestPrice().multiply(BigDecimal.valueOf(shares)).setScale(2, FormatUtil.ROUNDING_MODE);

        if (!isSell) {
            return Math.max(price.doubleValue(), FormatUtil.getMinSupportedMoney());
        }

        // Profit is the rounded sale value minus what was invested in those shares.
        BigDecimal profit = price.subtract(BigDecimal.valueOf(playerStock.getInvested(shares)));

        // A break-even or losing sale is not taxed, so the player gets the full rounded value,
        // down to the minimum supported money floor.
        if (profit.doubleValue() <= 0) {
            return Math.max(price.doubleValue(), FormatUtil.getMinSupportedMoney());
        }

        // Tax is charged only on the profit part: the result is price − profit × tax, never less
        // than the minimum supported money.
        return Math.max(price.subtract(profit.multiply(BigDecimal.valueOf(plugin.getTax()))).doubleValue(), FormatUtil.getMinSupportedMoney());
    }

    /**
     * Shared by both give paths; it makes no save call, so callers holding offline data save it
     * afterwards.
     */
    private void giveShares(CommandSender sender, String symbol, int shares, IPlayerStockData playerData) {
        if (sharesTooHigh(sender, playerData, symbol, shares)) return;

        IStock stock = playerData.getStock(symbol);
        GiveSharesEvent event = new GiveSharesEvent(CommandUtil.getOwner(playerData),
                stock == null ? new Stock(plugin, symbol, playerData.getUuid()) : stock, shares);
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            if (stock != null) {
                // Given shares add zero invested money, so a later profitable sale of them is
                // taxed on their full value.
                stock.addShares(event.getShares(), 0);
            } else {
                playerData.addStock(symbol, event.getShares(), 0);
            }

            sender.sendMessage(
                    new MessageBuilder(Messages.GAVE_SHARES)
                            .setPlayer(playerData.getName())
                            .setShares(event.getShares())
                            .setSymbol(symbol)
                            .build()
            );
            // The target is only told when online, while the sender always gets a confirmation.
            CommandUtil.sendMessageIfOnline(
                    playerData.getUuid(),
                    new MessageBuilder(Messages.SHARES_GIVEN).setShares(event.getShares()).setSymbol(symbol).build()
            );
        }
    }

    private void takeShares(CommandSender sender, String symbol, int shares, IPlayerStockData playerData) {
        IStock stock = playerData.getStock(symbol);

        // A missing position or fewer held shares than requested is refused; the check uses the
        // requested count, not the event's.
        if (stock == null || stock.getShares() < shares) {
            sender.sendMessage(new MessageBuilder(Messages.TAKER_NOT_ENOUGH_SHARES).setPlayer(playerData.getName()).setShares(shares).setSymbol(symbol).build());
            return;
        }

        TakeSharesEvent event = new TakeSharesEvent(CommandUtil.getOwner(playerData), stock, shares);
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            // Taking exactly the held amount removes the position; taking less lowers the share
            // count.
            if (stock.getShares() == event.getShares()) {
                playerData.removeStock(symbol);
            } else {
                stock.subShares(event.getShares(), false);
            }

            sender.sendMessage(
                    new MessageBuilder(Messages.TOOK_SHARES)
                            .setShares(event.getShares())
                            .setSymbol(symbol)
                            .setPlayer(playerData.getName())
                            .build()
            );
            CommandUtil.sendMessageIfOnline(
                    playerData.getUuid(), new MessageBuilder(Messages.SHARES_TAKEN).setShares(event.getShares()).setSymbol(symbol).build()
            );
        }
    }

    /**
     * A null profile means the player's stock data is not loaded; the player is told and the
     * caller must stop.
     */
    private boolean invalidProfileState(Player player, IPlayerStockData playerData) {
        if (playerData == null) {
            player.sendMessage(new MessageBuilder(Messages.PROFILE_NOT_LOADED).build());
            return true;
        }

        return false;
    }

    /**
     * Reads the current profile and position, then runs the same checks as the overload below;
     * used before the price lookup.
     */
    private boolean invalidSellState(Player player, String symbol, double shares) {
        IPlayerStockData playerData = plugin.getStockStorage().getPlayerData(player.getUniqueId());

        if (invalidProfileState(player, playerData)) {
            return true;
        }

        IStock stock = playerData.getStock(symbol);
        return invalidSellState(player, stock, symbol, shares);
    }

    /**
     * Checks quantity before cooldown, so a player without enough shares hears about that even
     * while a cooldown runs.
     */
    private boolean invalidSellState(Player player, IStock stock, String symbol, double shares) {
        if (stock == null || stock.getShares() < shares) {
            player.sendMessage(new MessageBuilder(Messages.NOT_ENOUGH_SHARES).setSymbol(symbol).setShares(shares).build());
            return true;
        }

        if (stock.hasCooldown()) {
            player.sendMessage(new MessageBuilder(Messages.COOLDOWN).setCooldown(stock.getCooldown()).setSymbol(symbol).build());
            return true;
        }

        return false;
    }

    /**
     * Prices above the configured maximum are refused; a price equal to the maximum is allowed.
     */
    private boolean invalidTradeAmount(Player player, double price) {
        if (price > plugin.getMaxTradeAmount()) {
            player.sendMessage(new MessageBuilder(
                    Messages.MAX_TRADE_VALUE_EXCEEDED).setMoney(plugin.getMaxTradeAmount()).build()
            );
            return true;
        }

        return false;
    }

    /**
     * Refuses when the current holding plus the added shares comes out below zero, reporting
     * Integer.MAX_VALUE as the cap; a player with no position always passes.
     */
    private boolean sharesTooHigh(CommandSender sender, IPlayerStockData playerData, String symbol, int shares) {
        IStock stock = playerData.getStock(symbol);

        if (stock != null && stock.getShares() + shares < 0) {
            sender.sendMessage(new MessageBuilder(Messages.MAX_SHARES_EXCEEDED).setShares(Integer.MAX_VALUE).build());
            return true;
        }

        return false;
    }

    private void trySplit(String symbol) {
        trySplit(Collections.singletonList(symbol));
    }

    /**
     * Synchronized because several async command tasks can call it at once, which keeps one
     * player's split check from overlapping another's for the same symbols.
     */
    private synchronized void trySplit(List<String> symbols) {
        if (symbols.isEmpty()) return;
        IStockStorage stockStorage = plugin.getStockStorage();

        Future<Map<String, Long>> lastSplitChecks = stockStorage.getLastSplitChecks(symbols);
        // A null map means the lookup failed, and no splits are applied.
        Map<String, Long> lastSplitCheckMap = ConcurrentUtil.getFromFuture(lastSplitChecks);
        if (lastSplitCheckMap == null) return;

        // Drops symbols whose last check is non-zero and passes TimeUtil.isAfter9UTC, so only
        // unchecked or out-of-date symbols are requested again.
        for (Iterator<Map.Entry<String, Long>> iterator = lastSplitCheckMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Long> entry = iterator.next();

            //Time is actually 0 if split has not been checked for the specific stock prior
            if (entry.getValue() != 0 && TimeUtil.isAfter9UTC(entry.getValue())) {
                iterator.remove();
            }
        }

        if (lastSplitCheckMap.isEmpty()) return;

        // Only the remaining symbols are sent in the split request.
        StockDataRequester stockDataRequester = new StockDataRequester(new ArrayList<>(lastSplitCheckMap.keySet()));
        long currentTimeMillis = System.currentTimeMillis();

        for (IStockData stockData : stockDataRequester.requestStockSplits()) {
            // Each symbol the market answered for counts as checked now.
            if (stockData.getSymbol() != null)
                stockStorage.setLastSplitCheck(stockData.getSymbol());

            // The check time is recorded above before any split data is read, so a symbol that
            // answered with no splits still counts as checked.
            if (stockData.getSplits() != null) {
                Map<String, Double> splitsMap = stockData.getSplits().getData();
                // A zero timestamp means never checked, so today's date is used as the cutoff and
                // only splits dated after today apply, not past splits.
                long epochMillis = lastSplitCheckMap.get(stockData.getSymbol());
                String lastChecked = epochMillis == 0 ? TimeUtil.getDate(currentTimeMillis) : TimeUtil.getDate(epochMillis);

                for (String date : splitsMap.keySet()) {
                    //Checks if String date occurs later (is higher) lexicographically than the parameter String lastChecked
                    if (date.compareTo(lastChecked) > 0) {
                        // Each newer split date applies its ratio once to all holders of the
                        // symbol.
                        stockStorage.splitStock(stockData.getSymbol(), splitsMap.get(date), false);
                    }
                }
            }
        }

        // The storage runs its tasks in order, so once this lookup answers the splits queued above
        // have been applied, before the caller prices its sale.
        ConcurrentUtil.getFromFuture(stockStorage.getLastSplitChecks(symbols));
    }

}
