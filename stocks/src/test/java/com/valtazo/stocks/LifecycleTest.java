/*
 * Tests the plugin's lifecycle on a server booted by ServerTest: refusing to run without an
 * economy, writing and merging config.yml, saving profiles on quit and on stop, and serving
 * another plugin through its API and events. Each test writes the config first, calls start(),
 * then drives the server with console lines through run(), which waits for a matching output line.
 * The API tests use reflection through the plugin's own class loader, via call() and invoke(), so
 * every type they touch is the one the plugin itself loaded. listen() registers executors directly
 * on an event's HandlerList.
 */
package com.valtazo.stocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class LifecycleTest extends ServerTest {

    /**
     * Suffix of the line a joining player gets once the stored profile is read; tests put the
     * player's name in front of it.
     */
    private static final String LOADED = " <- [Stocks] Your stock profile has loaded.";

    @Test
    void withoutAnEconomyStocksDisablesItself() {
        start();
        run("disable Stocks", "Disabling Stocks");
        // Vault's economy registration goes with Vault; the Vault plugin itself stays present.
        run("disable Vault", "Disabling Vault");
        // Re-enabling Stocks while Vault is disabled must fail the economy lookup, so the expected
        // line is the severe log message, and the plugin must turn itself back off.
        run("enable Stocks", "[SEVERE] [Stocks] - Disabled due to no Vault dependency found!");
        assertFalse(server.getPluginManager().getPlugin("Stocks").isEnabled());
    }

    @Test
    void configIsWrittenAndUpdatedKeepingTheUsersValues() throws Exception {
        // The leading two spaces put tax inside the trading-settings block that writeConfig ends
        // with, so the user's file holds tax 0.25, disable-trading-when-closed false and a single
        // popular stock.
        writeConfig("  tax: 0.25\npopular-stocks:\n  MSFT:\n    slot: 1\n");
        start();
        String text = read("plugins/Stocks/config.yml");
        Map<?, ?> disk = new Yaml().load(text);
        try (InputStream in = Files.newInputStream(Paths.get("src/main/resources/config.yml"))) {
            // Every key path of the bundled default config must exist in the written file; the
            // walk starts with an empty prefix.
            assertHasKeys(new Yaml().load(in), disk, "");
        }
        Map<?, ?> trading = (Map<?, ?>) disk.get("trading-settings");
        assertEquals(0.25, trading.get("tax"));
        // False comes from the text writeConfig wrote, so the user's values survive the update
        // alongside the tax of 0.25.
        assertEquals(false, trading.get("disable-trading-when-closed"));
        assertEquals(Collections.singletonMap("MSFT", Collections.singletonMap("slot", 1)), disk.get("popular-stocks"));
        // The comments of the default file are carried into the written file at the indentation of
        // the nested key.
        assertTrue(text.contains("\n  # Part of the profit that is taxed"), text);

        // The plugin runs on the updated file: the popular menu holds the user's entry only.
        join("Steve", 0);
        run("Steve: stocks popular", "Steve inv [0] EMERALD x1 \"MSFT\"");
        // No AAPL item appears anywhere in the output, so the default popular entries were not
        // merged into the user's map.
        assertFalse(server.output().stream().anyMatch(line -> line.contains("\"AAPL\"")));
    }

    /**
     * Recursively checks that each key of defaults exists in actual, building dotted names such as
     * "trading-settings.tax" for failure messages. A default map whose actual value is not a map
     * makes the cast throw.
     */
    static void assertHasKeys(Map<?, ?> defaults, Map<?, ?> actual, String path) {
        for (Map.Entry<?, ?> entry : defaults.entrySet()) {
            String key = path + entry.getKey();
            assertTrue(actual.containsKey(entry.getKey()), "missing " + key);
            // The name equals "popular-stocks" only at the top level, where path is empty; that
            // map is checked for presence only because its entries are the user's list.
            if (entry.getValue() instanceof Map && !key.equals("popular-stocks"))
                assertHasKeys((Map<?, ?>) entry.getValue(), (Map<?, ?>) actual.get(entry.getKey()), key + ".");
        }
    }

    @Test
    void profilesAreSavedOnQuitAndOnStop() {
        start();
        run("join Steve", "Steve" + LOADED);
        run("join Alex", "Alex" + LOADED);
        run("stocks give Steve MSFT 3", "You gave Steve 3 shares of MSFT.");
        run("stocks give Alex MSFT 2", "You gave Alex 2 shares of MSFT.");
        // Steve is saved on quit, while Alex is still online and is saved only by the stop inside
        // restart().
        run("quit Steve", "Steve left the game");
        // Alex is still online when the server stops.
        restart();

        run("join Steve", "Steve" + LOADED);
        // After the restart Steve's profile is read back with the 3 given shares.
        run("Steve: stocks portfolio", "Steve inv [0] EMERALD x1 \"MSFT\" | Company: Microsoft Corp. | Price: $410.50 | Change: -0.42% | Shares: 3 |");
        // Alex stays offline: found by name in the storage.
        run("stocks take Alex MSFT 3", "CONSOLE <- [Stocks] Alex does not have 3 shares of MSFT.");
        run("stocks take Alex MSFT 2", "CONSOLE <- [Stocks] You took 2 shares of MSFT from Alex.");
    }

    @Test
    void unknownNameOnNewStorageIsNotFound() {
        start();
        // run() matches on the prefix and returns the whole line, so the message at its end is
        // checked separately.
        String reply = run("stocks give Nobody MSFT 1", "CONSOLE <- ");
        assertTrue(reply.endsWith("That player could not be found."), reply);
    }

    @Test
    void otherPluginsReachThePublicApi() throws Exception {
        start();
        run("join Steve", "Steve" + LOADED);
        run("stocks give Steve MSFT 3", "You gave Steve 3 shares of MSFT.");

        Plugin stocks = server.getPluginManager().getPlugin("Stocks");
        ClassLoader loader = stocks.getClass().getClassLoader();
        // getImplementation is static, hence the null target; the implementation returned is the
        // plugin instance itself.
        Object api = call(loader, "StockMarketAPI", null, "getImplementation");
        assertSame(stocks, api);

        // The request is asynchronous, so the Future is waited on for up to 15 seconds; compareTo
        // ignores scale, so 190.25 and 190.250 both pass.
        Future<?> future = (Future<?>) call(loader, "StocksPlugin", api, "getStockData", "AAPL");
        BigDecimal price = (BigDecimal) call(loader, "core.IStockData", future.get(15, TimeUnit.SECONDS), "getLatestPrice");
        assertEquals(0, new BigDecimal("190.25").compareTo(price), "price " + price);

        // A JSON null quote still leaves the symbol's splits in a combined request.
        Files.write(marketFile, read("market.json").replaceFirst("\"quote\": \\{\"symbol\": \"AAPL\"[^}]*}", "\"quote\": null")
                .getBytes(StandardCharsets.UTF_8));
        // The regex rewrite above replaced AAPL's quote object with null before this request is
        // built.
        Object requester = call(loader, "StocksPlugin", api, "getRequester", Collections.singletonList("AAPL"));
        Map<?, ?> combined = (Map<?, ?>) call(loader, "core.IStockDataRequester", requester, "requestStockDataAndSplitsMap");
        // The combined map still holds an AAPL entry whose splits are not null.
        assertNotNull(call(loader, "core.IStockData", combined.get("AAPL"), "getSplits"));

        Object storage = call(loader, "StocksPlugin", api, "getStockStorage");
        Object data = call(loader, "core.IStockStorage", storage, "getPlayerData", server.getPlayer("Steve").getUniqueId());
        Object stock = call(loader, "core.IPlayerStockData", data, "getStock", "MSFT");
        // Steve's 3 given shares come back as the double 3.0.
        assertEquals(3.0, call(loader, "core.IStock", stock, "getShares"));
    }

    @Test
    void otherPluginsChangeAndCancelTradesThroughEvents() throws Exception {
        start();
        join("Steve", 1000);
        ClassLoader loader = server.getPluginManager().getPlugin("Stocks").getClass().getClassLoader();
        // A listener of another plugin halves the price of every buy and cancels every sale.
        listen(loader, "PlayerBuySharesEvent", (listener, event) -> invoke(event, "setPrice",
                (Double) invoke(event, "getPrice") / 2));
        // Counted down once the sale event has reached the listener, so the test knows the command
        // got that far.
        CountDownLatch sold = new CountDownLatch(1);
        listen(loader, "PlayerSellSharesEvent", (listener, event) -> {
            invoke(event, "setCancelled", true);
            sold.countDown();
        });

        // The listener halves the price, so 2 × 190.25 = 380.50 becomes 190.25, and the balance is
        // 1000 − 190.25 = 809.75.
        run("Steve: stocks buy AAPL 2", "Steve <- [Stocks] You bought 2 shares of AAPL for $190.25.");
        run("bal Steve", "bal Steve = 809.75");
        // Taken before the sale so that only its output is scanned afterwards.
        int mark = server.mark();
        server.console("Steve: stocks sell AAPL 1");
        assertTrue(sold.await(15, TimeUnit.SECONDS));
        // The rest of the sale runs in the same main-thread task as the event, before this line.
        run("bal Steve", "bal Steve = 809.75");
        // The balance stayed at 809.75, and no line since the mark reports a sale.
        for (String line : server.output().subList(mark, server.output().size()))
            assertFalse(line.contains("You sold"), line);
    }

    /**
     * Loads the event class through the plugin's loader, fetches its static HandlerList and
     * registers the executor with an empty Listener at NORMAL priority, owned by the Vault plugin,
     * with ignoreCancelled false.
     */
    private void listen(ClassLoader loader, String event, EventExecutor executor) throws Exception {
        HandlerList handlers = (HandlerList) loader.loadClass("com.valtazo.stocks.api.events." + event)
                .getMethod("getHandlerList").invoke(null);
        handlers.register(new RegisteredListener(new Listener() { }, executor, EventPriority.NORMAL,
                server.getPluginManager().getPlugin("Vault"), false));
    }

    /**
     * Takes the first public method matching name and argument count without checking types, so it
     * suits only names with one method per count; reflection failures become
     * IllegalStateException, and no match throws IllegalArgumentException carrying the name.
     */
    private static Object invoke(Object target, String name, Object... args) {
        try {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length)
                    return method.invoke(target, args);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Calls a member of a type in com.valtazo.stocks.api as loaded by the plugin, choosing the
     * overload by the number of arguments and the type of the first.
     */
    private static Object call(ClassLoader loader, String type, Object target, String name, Object... args) throws Exception {
        // Type names are relative to the api package, so "core.IStockData" resolves under
        // api.core; with no arguments any method of that name and count matches, and static
        // methods take a null target.
        for (Method method : loader.loadClass("com.valtazo.stocks.api." + type).getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (args.length == 0 || method.getParameterTypes()[0].isInstance(args[0])))
                return method.invoke(target, args);
        }
        // Thrown when no public method of the type matches the name, count and first argument.
        throw new NoSuchMethodException(type + "." + name);
    }
}
