package com.valtazo.stocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The MySQL storage on the MariaDB: its tables, the transfer to and from YAML, bulk grants and
 * automatic splits.
 */
class MysqlStorageTest extends ServerTest {

    /**
     * Same connection block useMysql writes, needed when use-mysql is false but transfer-saves
     * must still reach the database.
     */
    private static final String MYSQL_INFO = "mysql-info:\n  host: 127.0.0.1\n  port: 3306\n  database: test\n"
            + "  user: root\n  pass: \"\"\n";

    /**
     * The rows of a query, each as its values joined with " ", sorted.
     */
    private static List<String> rows(String query) throws SQLException {
        // Columns are joined with single spaces; a SQL NULL appears as "null", since StringBuilder
        // appends a null String that way.
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(MYSQL_URL, "root", "");
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(query)) {
            ResultSetMetaData meta = result.getMetaData();
            while (result.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    row.append(i > 1 ? " " : "").append(result.getString(i));
                rows.add(row.toString());
            }
        }
        // Sorting makes comparisons independent of the order the database returns rows in.
        Collections.sort(rows);
        return rows;
    }

    /**
     * Every plugin table with its definition and rows.
     */
    private static String database() throws SQLException {
        StringBuilder text = new StringBuilder();
        for (String table : rows("SHOW TABLES LIKE 'stocks%'")) {
            // Each SHOW CREATE TABLE row is the table name followed by its full definition, so a
            // change of column or index shows up in the text.
            text.append(rows("SHOW CREATE TABLE " + table)).append('\n');
            text.append(rows("SELECT * FROM " + table)).append('\n');
        }
        return text.toString();
    }

    @Test
    void updateCreatesTablesOnEmptyDatabaseAndKeepsThem() throws Exception {
        useMysql("");
        start();
        // An empty database gets all five tables, and the version table holds 1.0.
        assertEquals("[stocks_cooldowns, stocks_players, stocks_records, stocks_splits, stocks_version]",
                rows("SHOW TABLES LIKE 'stocks%'").toString());
        assertEquals("[1.0]", rows("SELECT version FROM stocks_version").toString());
        join("Steve", 1000);
        run("Steve: stocks buy AAPL 2", "You bought 2 shares");
        run("quit Steve", "Steve left");
        // Saves are queued, so the flush must come before reading stocks_players.
        StorageTest.flush(this);
        assertEquals("[" + StorageTest.uuid("Steve") + " Steve]", rows("SELECT * FROM stocks_players").toString());
        // Snapshot of every definition and row; the restart's update on a current database must
        // leave all of them unchanged.
        String before = database();
        restart();
        assertEquals(before, database());
        run("join Steve", "Steve <- [Stocks] Your stock profile has loaded.");
        assertEquals("AAPL=2", StorageTest.holdings(server, "Steve"));
    }

    @Test
    void transferSavesFromYamlToMysqlAndBack() throws Exception {
        start();
        join("Steve", 1000);
        run("Steve: stocks buy AAPL 2", "You bought 2 shares");
        run("quit Steve", "Steve left");
        StorageTest.flush(this);
        server.stop();

        // With MySQL on and transfer-saves true, the YAML saves are copied in, and the flag is
        // written back as false so the next start does not repeat it.
        useMysql("transfer-saves: true\n");
        start();
        assertTrue(server.output().contains("[INFO] [Stocks] Player saves were transferred successfully!"));
        assertTrue(read("plugins/Stocks/config.yml").contains("transfer-saves: false"));
        run("join Steve", "Steve <- [Stocks] Your stock profile has loaded.");
        assertEquals("AAPL=2", StorageTest.holdings(server, "Steve"));
        run("stocks give Steve MSFT 3", "You gave Steve");
        run("quit Steve", "Steve left");
        StorageTest.flush(this);
        server.stop();

        // Back on YAML with transfer-saves true, the saves come from MySQL, including the MSFT
        // shares given while MySQL was in use.
        writeConfig("use-mysql: false\ntransfer-saves: true\n" + MYSQL_INFO);
        start();
        assertTrue(server.output().contains("[INFO] [Stocks] Transferring player saves from MySQL to YML . . ."));
        assertTrue(server.output().contains("[INFO] [Stocks] Player saves were transferred successfully!"));
        assertTrue(read("plugins/Stocks/config.yml").contains("transfer-saves: false"));
        run("join Steve", "Steve <- [Stocks] Your stock profile has loaded.");
        assertEquals("AAPL=2 MSFT=3", StorageTest.holdings(server, "Steve"));
    }

    @Test
    void giveAllToOnlinePlayerKeepsOneRecordWithTheGrantTime() throws Exception {
        useMysql("");
        start();
        // Both have a saved profile; Alex is online for the grant, Bob offline.
        join("Alex", 0);
        join("Bob", 0);
        // Both quit first so each has a stored profile; only Alex rejoins and is online for the
        // grant.
        run("quit Alex", "Alex left");
        run("quit Bob", "Bob left");
        run("join Alex", "Alex <- [Stocks] Your stock profile has loaded.");
        run("stocks giveall AAPL 5", "You gave every player 5 shares of AAPL.");
        run("quit Alex", "Alex left");
        StorageTest.flush(this);
        List<String> alex = rows("SELECT purchase_time, shares FROM stocks_records WHERE uuid = '"
                + StorageTest.uuid("Alex") + "' AND stock = 'AAPL'");
        List<String> bob = rows("SELECT purchase_time, shares FROM stocks_records WHERE uuid = '"
                + StorageTest.uuid("Bob") + "' AND stock = 'AAPL'");
        assertEquals(1, alex.size(), alex.toString());
        // Alex has exactly one record, and its purchase time and shares equal Bob's, so the online
        // and offline grants share one timestamp.
        assertEquals(bob, alex);
    }

    @Test
    void sellAppliesAutomaticSplitFromMarketData() throws Exception {
        // Swaps the market file's split for one dated in the future with ratio 0.5; the next check
        // confirms the replaced text was present.
        String market = new String(Files.readAllBytes(marketFile), StandardCharsets.UTF_8).replace(
                "\"splits\": [{\"exDate\": \"2020-08-31\", \"ratio\": 0.25}]",
                "\"splits\": [{\"exDate\": \"2099-01-01\", \"ratio\": 0.5}]");
        assertTrue(market.contains("2099-01-01"));
        Files.write(marketFile, market.getBytes(StandardCharsets.UTF_8));
        useMysql("");
        start();
        join("Steve", 10000);
        // The sale applies the split first, 4 × 2 = 8, and then sells 1, leaving 7.
        run("Steve: stocks buy AAPL 4", "You bought 4 shares");
        // The split doubles the 4 shares before 1 is sold.
        run("Steve: stocks sell AAPL 1", "You sold 1 shares of AAPL");
        StorageTest.flush(this);
        assertEquals("AAPL=7", StorageTest.holdings(server, "Steve"));
        run("quit Steve", "Steve left");
        StorageTest.flush(this);
        // The shares column has three decimals, hence "7.000"; the price 190.25 / 2 = 95.125 is
        // stored as 95.13.
        assertEquals("[7.000]", rows("SELECT SUM(shares) FROM stocks_records WHERE stock = 'AAPL'").toString());
        // The split halved the price paid per share.
        assertEquals("[95.13]", rows("SELECT DISTINCT price FROM stocks_records WHERE stock = 'AAPL'").toString());
    }

    @Test
    void updateConvertsTheOldSavesTableOfPlayersWithSeveralStocks() throws Exception {
        start();
        run("join Steve", "Steve <- ");
        // Steve joined once on YAML; the tables are then dropped and rebuilt in the old layout
        // with one row per stock per player.
        server.stop();
        useMysql("");
        try (Connection connection = DriverManager.getConnection(MYSQL_URL, "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE stocks_players (uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(16) NOT NULL)");
            statement.execute("CREATE TABLE stocks_playersaves (uuid VARCHAR(36), stock VARCHAR(10), "
                    + "shares DECIMAL(12, 3), invested DECIMAL(15, 2), last_purchase BIGINT UNSIGNED)");
            String uuid = "'" + StorageTest.uuid("Steve") + "'";
            statement.execute("INSERT INTO stocks_players VALUES (" + uuid + ", 'Steve')");
            statement.execute("INSERT INTO stocks_playersaves VALUES (" + uuid + ", 'AAPL', 4, 600, 1000), ("
                    + uuid + ", 'MSFT', 2, 800, 2000)");
        }
        start();
        // The update converts the old saves table at start, and both of Steve's stocks remain with
        // their share counts.
        assertTrue(server.output().contains("[INFO] [Stocks] Database is up to date! You can delete player-saves.yml if you haven't already."));
        run("join Steve", "Steve <- [Stocks] Your stock profile has loaded.");
        assertEquals("AAPL=4 MSFT=2", StorageTest.holdings(server, "Steve"));
    }
}
