/*
 * Exercises stock signs, PlaceholderAPI placeholders and Citizens stockbroker menus by typing
 * console commands and awaiting the output lines they cause. The sign test stops and restarts the
 * server, checking that stock-signs.json keeps only signs that still exist; the AAPL price is
 * changed in between by rewriting the market data file. The placeholder test polls until a value
 * is cached. The stockbroker tests spawn an NPC, click menu slots, type anvil input, and disable
 * and re-enable Citizens.
 */
package com.valtazo.stocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.citizensnpcs.api.event.NPCRightClickEvent;
import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredListener;
import org.junit.jupiter.api.Test;

/**
 * Stock signs, PlaceholderAPI placeholders and Citizens stockbrokers, driven through the console.
 */
public class IntegrationsTest extends ServerTest {

    @Test
    void stockSignShowsPriceIsRefreshedAndKeptAcrossRestarts() throws Exception {
        // 0 minutes: the refresh timer runs every tick.
        writeConfig("stock-sign-refresh: 0\n");
        start();
        join("Steve", 0);
        // The symbol is upper-cased, and the four sign lines read header, symbol, price and
        // change.
        run("sign Steve 1 64 1 [Stocks] aapl", "sign 1 64 1: [Stocks] | AAPL | $190.25 | +1.23%");
        run("sign Steve 2 64 2 [Stocks] msft", "sign 2 64 2: [Stocks] | MSFT | $410.50 | -0.42%");
        run("sign Steve 3 64 3 [Stocks] googl", "sign 3 64 3: [Stocks] | GOOGL | $140.1");
        // Breaking the MSFT sign removes it from the saved list, as the checks after the stop
        // show.
        server.console("break Steve 2 64 2");
        // Rewriting a stock sign as plain text stops tracking it.
        run("sign Steve 3 64 3 plain", "sign 3 64 3: plain");
        // The price is changed while the server runs; the new value is checked on the sign after
        // the restart.
        setAaplPrice("190.25", "200.75");
        server.stop();

        String json = read("plugins/Stocks/stock-signs.json");
        assertTrue(json.contains("\"AAPL\""), json);
        assertFalse(json.contains("MSFT"), json);
        assertFalse(json.contains("GOOGL"), json);
        // A saved sign whose block is no longer a sign, or whose world is not loaded, is dropped on
        // load.
        Matcher world = Pattern.compile("\"world\": \"([^\"]+)\"").matcher(json);
        assertTrue(world.find(), json);
        // Replacing the first "[" puts the two new entries ahead of the saved ones in the JSON
        // array.
        Files.write(root.resolve("plugins/Stocks/stock-signs.json"), json.replaceFirst("\\[",
                "[{\"symbol\": \"tsla\", \"location\": {\"world\": \"" + world.group(1)
                        + "\", \"x\": 9, \"y\": 64, \"z\": 9}}, {\"symbol\": \"amzn\", \"location\": "
                        + "{\"world\": \"" + new UUID(0, 0) + "\", \"x\": 1, \"y\": 64, \"z\": 1}},")
                .getBytes(StandardCharsets.UTF_8));

        start();
        // The refresh after the restart shows the new price on the loaded sign.
        await(0, "sign 1 64 1: [Stocks] | AAPL | $200.75 | +1.23%");
        // The restart saves again, so the entries dropped on load must be gone from the rewritten
        // file.
        restart();
        json = read("plugins/Stocks/stock-signs.json");
        assertTrue(json.contains("\"AAPL\""), json);
        assertFalse(json.contains("TSLA"), json);
        assertFalse(json.contains("AMZN"), json);
    }

    @Test
    void stockSignErrorsAndPermission() {
        start();
        join("Steve", 0);
        int mark = server.mark();
        server.console("sign Steve 1 64 1 [Stocks] zzzz");
        // An unknown symbol sends the player an error and writes Error on both the price and the
        // change lines.
        await(mark, "Steve <- Error: ");
        await(mark, "sign 1 64 1: [Stocks] | ZZZZ | Error | Error");

        // An empty symbol and a missing permission break the sign: its lines are never written.
        mark = server.mark();
        server.console("sign Steve 2 64 2 [Stocks]");
        run("perm Steve stocks.signs.create false", "perm Steve");
        run("sign Steve 3 64 3 [Stocks] aapl", "Steve <- You do not have permission to do that.");
        run("sign Steve 4 64 4 plain", "sign 4 64 4: plain");
        for (String line : server.output().subList(mark, server.output().size()))
            assertFalse(line.startsWith("sign 2 64 2") || line.startsWith("sign 3 64 3"), line);
    }

    @Test
    void placeholdersAnswerOnceCachedAndReturnAfterPlaceholderApiIsEnabledAgain() throws Exception {
        start();
        join("Steve", 10000);
        // The first request answers N/A; papiUntil then polls until the price is available.
        run("papi Steve %stocks_symbol_AAPL_price%", "papi -> N/A");
        papiUntil("%stocks_symbol_AAPL_price%", "$190.25");
        // Once AAPL is known, the change answers at once, with no plus sign, unlike the "+1.23%"
        // on the sign.
        run("papi Steve %stocks_symbol_AAPL_percent-change%", "papi -> 1.23%");
        run("Steve: stocks buy AAPL 2", "You bought 2 shares of AAPL");
        run("papi Steve %stocks_portfolio-value%", "papi -> N/A");
        // 2 shares at 190.25 are worth 380.50, which this placeholder shows as $380.5.
        papiUntil("%stocks_portfolio-value%", "$380.5");

        run("disable PlaceholderAPI", "Disabling PlaceholderAPI");
        run("enable PlaceholderAPI", "Enabling PlaceholderAPI");
        // After PlaceholderAPI is enabled again, the price answers at once, with no N/A first.
        run("papi Steve %stocks_symbol_AAPL_price%", "papi -> $190.25");
    }

    @Test
    void stockbrokerMenuBuysAndOpensPortfolioAndPopular() {
        start();
        join("Steve", 10000);
        String npc = "npc Steve " + spawnBroker();
        openMenu(npc);
        // Slot 11 of the stockbroker menu opens an anvil whose paper is named with the expected
        // input form.
        run("click Steve 11", "Steve inv [0] PAPER x1 \"[Symbol]:[Shares]\"");
        int mark = server.mark();
        server.console("anvil Steve AAPL:2");
        // AAPL:2 buys 2 shares at 190.25 for $380.50, and the inventory then closes.
        await(mark, "Steve <- [Stocks] You bought 2 shares of AAPL for $380.50.");
        await(mark, "Steve inv closed");

        openMenu(npc);
        mark = server.mark();
        // Slot 13 opens a portfolio titled with the player's name, and slot 15 opens the popular
        // list.
        server.console("click Steve 13");
        await(mark, "Steve inv \"Steve - Portfolio\" size 54");
        await(mark, "Steve inv [0] EMERALD x1 \"AAPL\"");
        openMenu(npc);
        run("click Steve 15", "Steve inv \"Popular Stocks\" size 54");
    }

    @Test
    void stockbrokerAnvilRejectsBadInputAndFollowsCitizens() {
        start();
        join("Steve", 10000);
        String npc = "npc Steve " + spawnBroker();
        openMenu(npc);
        run("click Steve 11", "Steve inv \"Repairing\" size 3");
        // Each bad input renames the paper to describe the problem, and the anvil stays open.
        run("anvil Steve AAPL:x", "Steve inv [0] PAPER x1 \"Invalid shares\"");
        run("anvil Steve bad", "Steve inv [0] PAPER x1 \"[Symbol]:[Shares]\"");
        run("anvil Steve AAPL:0", "Steve inv [0] PAPER x1 \"You must buy at least 1 share\"");
        // None of the rejected inputs charged Steve: his balance still reads 10000.00.
        run("bal Steve", "bal Steve = 10000.00");

        run("disable Citizens", "Disabling Citizens");
        run("Steve: stockbroker spawn", "Steve <- [Stocks] Stockbrokers are disabled because Citizens is not enabled.");
        // Counts spawn lines across all output, so only the spawn made before Citizens was
        // disabled may appear.
        int spawned = 0;
        for (String line : server.output())
            if (line.contains("spawned \"Stockbroker\""))
                spawned++;
        assertEquals(1, spawned, "NPCs spawned");
        // A right-click does nothing: the anvil stays open.
        server.console(npc);
        // With Citizens disabled, the right-click is ignored, so the open inventory is still the
        // anvil.
        assertEquals("Repairing", Bukkit.getPlayer("Steve").getOpenInventory().getTitle());

        run("enable Citizens", "Enabling Citizens");
        openMenu(npc);
        int brokers = 0;
        // After Citizens is enabled again, exactly one Stocks listener for NPC clicks may be
        // registered, not one per enable.
        for (RegisteredListener listener : NPCRightClickEvent.getHandlerList().getRegisteredListeners())
            if (listener.getPlugin().getName().equals("Stocks"))
                brokers++;
        assertEquals(1, brokers, "stockbroker listeners registered");
        run("perm Steve stocks.brokers.use false", "perm Steve");
        run(npc, "Steve <- You do not have permission to do that.");
    }

    /**
     * Spawns a broker as Steve and returns the NPC id from the spawn line, the form that the npc
     * console command takes.
     */
    private String spawnBroker() {
        Matcher id = Pattern.compile("npc (\\d+) spawned \"Stockbroker\"")
                .matcher(run("Steve: stockbroker spawn", "spawned \"Stockbroker\""));
        assertTrue(id.find());
        return id.group(1);
    }

    private void openMenu(String npcLine) {
        int mark = server.mark();
        server.console(npcLine);
        await(mark, "Steve inv \"Stockbroker\" size 27");
        await(mark, "Steve inv [11] BOOK_AND_QUILL x1 \"Buy Stocks\"");
    }

    /**
     * Polls up to 100 times, 100 ms apart, about 10 seconds in all, then fails showing the last
     * output line.
     */
    private void papiUntil(String placeholder, String value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (run("papi Steve " + placeholder, "papi -> ").equals("papi -> " + value))
                return;
            Thread.sleep(100);
        }
        List<String> output = server.output();
        fail(placeholder + " never became " + value + ": " + output.get(output.size() - 1));
    }

    /**
     * Asserts that the old price is really present first, so a changed fixture makes the test fail
     * instead of silently leaving the price as it was.
     */
    private void setAaplPrice(String from, String to) throws Exception {
        String text = read("market.json");
        assertTrue(text.contains("\"latestPrice\": " + from));
        Files.write(marketFile, text.replace("\"latestPrice\": " + from, "\"latestPrice\": " + to)
                .getBytes(StandardCharsets.UTF_8));
    }
}
