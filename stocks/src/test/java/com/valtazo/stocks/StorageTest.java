package com.valtazo.stocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.yaml.snakeyaml.Yaml;
import standin.StandInServer;

/**
 * The admin commands on both storages, and the YAML storage: saving, loading, its update of the
 * old layout and its bulk edits of offline players.
 */
class StorageTest extends ServerTest {

    /**
     * Captures the quoted symbol and the share count of an emerald item line.
     */
    private static final Pattern ITEM = Pattern.compile(" EMERALD x1 \"(\\w+)\" .*\\| Shares: ([\\d.]+) \\|");

    /**
     * The offline-mode UUID Bukkit derives from a name; the save files are keyed by it.
     */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens the player's portfolio and returns the held stocks as sorted "SYMBOL=shares" words,
     * e.g. "AAPL=6 MSFT=4"; the player must hold at least one stock.
     */
    static String holdings(StandInServer server, String name) {
        int mark = server.mark();
        server.console(name + ": stocks portfolio");
        server.await(mark, name + " inv [0] EMERALD", 15000);
        List<String> lines = server.output();
        // Searched from the mark so that a portfolio opened earlier is not read.
        int first = mark;
        while (!lines.get(first).startsWith(name + " inv [0] EMERALD"))
            first++;
        // Slot 45 closes the list: held stocks come in the slots before it.
        server.await(first, name + " inv [45]", 15000);
        lines = server.output();
        Set<String> stocks = new TreeSet<>();
        for (int i = first; !lines.get(i).startsWith(name + " inv [45]"); i++) {
            Matcher matcher = ITEM.matcher(lines.get(i));
            // Other output can come between the item lines, so only this player's slots are read.
            if (lines.get(i).startsWith(name + " inv [") && matcher.find())
                stocks.add(matcher.group(1) + "=" + matcher.group(2));
        }
        return String.join(" ", stocks);
    }

    /**
     * Waits until the storage thread has run the saves queued before: the lookup of an unknown
     * player runs on it after them.
     */
    static void flush(ServerTest test) {
        test.run("stocks give Nobody AAPL 1", "That player could not be found.");
    }

    private String reply(String line) {
        // Assumes the reply line starts with this prefix.
        return run(line, "CONSOLE <- ").substring("CONSOLE <- [Stocks] ".length());
    }

    @ParameterizedTest(name = "use-mysql {0}")
    @ValueSource(booleans = {false, true})
    void adminCommandsReachOnlineAndOfflinePlayers(boolean mysql) throws Exception {
        if (mysql)
            useMysql("");
        start();
        // Carl (holding 2 bought shares of AAPL) and Dan (one of TSLA) are offline since the last
        // start; Bob leaves just before the commands, Alex stays online.
        join("Carl", 1000);
        run("Carl: stocks buy AAPL 2", "You bought 2 shares");
        join("Dan", 200);
        run("Dan: stocks buy TSLA 1", "You bought 1 shares");
        run("quit Carl", "Carl left");
        run("quit Dan", "Dan left");
        flush(this);
        // After the restart, Carl and Dan exist only in storage.
        restart();
        join("Alex", 0);
        join("Bob", 0);
        run("quit Bob", "Bob left");

        for (String name : new String[] {"Alex", "Bob", "Carl", "Dan"})
            assertEquals("You gave " + name + " 4 shares of AAPL.", reply("stocks give " + name + " AAPL 4"));
        assertEquals("That player could not be found.", reply("stocks give Nobody AAPL 4"));
        for (String name : new String[] {"Alex", "Bob", "Dan"})
            assertEquals("You took 1 shares of AAPL from " + name + ".", reply("stocks take " + name + " AAPL 1"));
        // Carl holds 2 bought and 4 given shares, so 7 is too many.
        assertEquals("Carl does not have 7 shares of AAPL.", reply("stocks take Carl AAPL 7"));
        // Takes back the whole given purchase, leaving the bought one.
        assertEquals("You took 4 shares of AAPL from Carl.", reply("stocks take Carl AAPL 4"));
        assertEquals("You gave every player 6 shares of MSFT.", reply("stocks giveall MSFT 6"));
        assertEquals("You took 2 shares of MSFT from every player.", reply("stocks takeall MSFT 2"));
        // The divisor 0.5 doubles AAPL: Alex, Bob and Dan go from 3 to 6, and Carl from 2 to 4.
        // MSFT stays at 6 - 2 = 4.
        assertEquals("AAPL was split with a divisor of 0.5.", reply("stocks split AAPL 0.5"));

        StringBuilder all = new StringBuilder();
        for (String name : new String[] {"Alex", "Bob", "Carl", "Dan"}) {
            // Alex stayed online; the others must load their profiles before the portfolio opens.
            if (!name.equals("Alex"))
                run("join " + name, name + " <- [Stocks] Your stock profile has loaded.");
            all.append(name).append(": ").append(holdings(server, name)).append("; ");
        }
        assertEquals("Alex: AAPL=6 MSFT=4; Bob: AAPL=6 MSFT=4; Carl: AAPL=4 MSFT=4; Dan: AAPL=6 MSFT=4 TSLA=1; ",
                all.toString());
    }

    /**
     * Sum of the player's shares of the symbol in player-saves.yml on disk, -1 if it has none.
     */
    private double savedShares(String name, String symbol) {
        try {
            Map<?, ?> file = (Map<?, ?>) new Yaml().load(read("plugins/Stocks/player-saves.yml"));
            Map<?, ?> player = (Map<?, ?>) ((Map<?, ?>) file.get("player-saves")).get(uuid(name).toString());
            // A file without a player-saves section throws and gives -2; a missing player gives
            // -1.
            Object stock = player == null ? null : player.get(symbol);
            if (!(stock instanceof Map))
                return -1;
            double shares = 0;
            for (Object record : ((Map<?, ?>) stock).values()) {
                // Skips the stock's cooldown entry, which is not a record.
                if (record instanceof Map)
                    shares += ((Number) ((Map<?, ?>) record).get("shares")).doubleValue();
            }
            return shares;
        } catch (Exception e) {
            return -2; // missing or half-written file
        }
    }

    private void awaitSaved(String name, String symbol, double shares) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Polled because the saves are written on the storage thread. A -2 from a half-written
        // file just polls again.
        while (savedShares(name, symbol) != shares) {
            if (System.currentTimeMillis() > end)
                fail(name + "'s " + symbol + " in player-saves.yml: expected " + shares + ", found "
                        + savedShares(name, symbol) + "\n" + read("plugins/Stocks/player-saves.yml"));
            Thread.sleep(50);
        }
    }

    @Test
    void yamlSavesOnQuitAutoSaveAndStopAndLoadsOnJoin() throws Exception {
        writeConfig("auto-save-interval: 1\n");
        start();
        join("Steve", 1000);
        run("Steve: stocks buy AAPL 2", "You bought 2 shares");
        // The auto-save writes a quit player's profile while the server runs.
        run("quit Steve", "Steve left");
        awaitSaved("Steve", "AAPL", 2);
        // Stopping saves the players still online.
        String[] online = {"Alex", "Bob", "Cid"};
        for (String name : online) {
            join(name, 0);
            run("stocks give " + name + " MSFT 3", "You gave " + name);
        }
        run("stocks give Cid BRK.B 1", "You gave Cid");
        restart();
        // Read without polling: the stop before the restart must already have written them.
        for (String name : online)
            assertEquals(3.0, savedShares(name, "MSFT"), name + "'s MSFT after the stop");
        // A symbol with a dot is read back whole.
        run("stocks take Cid BRK.B 1", "CONSOLE <- [Stocks] You took 1 shares of BRK.B from Cid.");
        run("join Steve", "Steve <- [Stocks] Your stock profile has loaded.");
        run("join Alex", "Alex <- [Stocks] Your stock profile has loaded.");
        assertEquals("AAPL=2", holdings(server, "Steve"));
        assertEquals("MSFT=3", holdings(server, "Alex"));
        // The auto-save writes the holding of a player who stays online.
        run("stocks give Alex MSFT 1", "You gave Alex");
        awaitSaved("Alex", "MSFT", 4);
    }

    @Test
    void yamlUpdateConvertsUnversionedSavesToRecords() throws Exception {
        start();
        run("join Steve", "Steve <- ");
        run("quit Steve", "Steve left");
        server.stop();
        // The unversioned layout, with shares, invested and cooldown directly under each stock.
        String old = "player-saves:\n  " + uuid("Steve") + ":\n    name: Steve\n"
                + "    AAPL:\n      shares: 4.0\n      invested: 600.0\n      cooldown: 0\n"
                + "    MSFT:\n      shares: 2.5\n      invested: 1000.0\n      cooldown: 0\n";
        Files.write(root.resolve("plugins/Stocks/player-saves.yml"), old.getBytes(StandardCharsets.UTF_8));
        start();
        assertTrue(read("plugins/Stocks/player-saves.yml").contains("version: '1.0'"));
        run("join Steve", "Steve <- [Stocks] Your stock profile has loaded.");
        assertEquals("AAPL=4 MSFT=2.5", holdings(server, "Steve"));
        // The price of the record is the invested money per share.
        boolean found = false;
        for (String line : server.output())
            found |= line.contains("\"AAPL\"") && line.contains("Shares: 4 | Invested: $600.00 |");
        assertTrue(found, "no AAPL line with 4 shares and $600.00 invested");

        // The cooldowns file of the older layout goes onto the stocks still held; a stock no longer
        // held and a player without saves are passed over.
        server.stop();
        Files.write(root.resolve("plugins/Stocks/cooldowns.yml"), ("cooldowns:\n  " + uuid("Steve")
                + ":\n    AAPL: 600000\n    TSLA: 600000\n  " + uuid("Nobody") + ":\n    MSFT: 600000\n")
                .getBytes(StandardCharsets.UTF_8));
        // Indented, so it falls under trading-settings, which writeConfig writes last.
        writeConfig("  cooldown-enabled: true\n");
        start();
        run("join Steve", "Steve <- [Stocks] Your stock profile has loaded.");
        run("Steve: stocks sell AAPL 1", "Steve <- [Stocks] You must wait");
        // MSFT got no cooldown from the file, so its sale goes through.
        run("Steve: stocks sell MSFT 1", "Steve <- [Stocks] You sold 1 shares of MSFT");
    }

    @Test
    void yamlSplitAndTakeAllChangeOfflineHolders() throws Exception {
        start();
        // Ann then Bob are saved, each with a given and a bought purchase of AAPL.
        join("Ann", 1000);
        join("Bob", 1000);
        // A purchase is keyed by its millisecond; a buy runs a tick after the command before it.
        run("stocks give Ann AAPL 2", "You gave Ann");
        run("Ann: stocks buy AAPL 1", "You bought 1 shares");
        run("Bob: stocks buy AAPL 1", "You bought 1 shares");
        run("Bob: stocks buy MSFT 1", "You bought 1 shares");
        // Given after the buys, so this is Bob's newest purchase.
        run("stocks give Bob AAPL 9", "You gave Bob");
        run("quit Ann", "Ann left");
        run("quit Bob", "Bob left");
        flush(this);
        restart();

        // Ann 2+1 -> 4+2 = 6 shares, Bob 1+9 -> 2+18 = 20 shares; Bob's bought pair is now at
        // 95.13 each.
        run("stocks split AAPL 0.5", "AAPL was split");
        // Ann holds fewer than taken (the stock goes), Bob more (20 - 8 = 12 are left, taken from
        // the newest purchase).
        run("stocks takeall AAPL 8", "You took 8 shares of AAPL from every player.");
        run("join Ann", "Ann <- [Stocks] Your stock profile has loaded.");
        run("join Bob", "Bob <- [Stocks] Your stock profile has loaded.");
        // All 6 of Ann's shares were taken, so she holds none.
        run("stocks take Ann AAPL 1", "Ann does not have 1 shares of AAPL.");
        // The 8 come out of the 18 given shares, leaving 10 beside the 2 bought ones. The $190.26
        // invested is 2 x 95.13, so the given shares add nothing to it.
        assertEquals("AAPL=12 MSFT=1", holdings(server, "Bob"));
        assertTrue(server.output().stream().anyMatch(line -> line.startsWith("Bob inv [") && line.contains("\"AAPL\"")
                && line.contains("| Shares: 12 | Invested: $190.26 |")), "Bob's AAPL invested");
    }
}
