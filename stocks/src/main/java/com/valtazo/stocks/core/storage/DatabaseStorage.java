/*
 * Persists player stock holdings, split timestamps and per-stock cooldowns in a MySQL database
 * through JDBC. Methods open their own connection through getConnection rather than sharing one,
 * and multi-table writes switch auto-commit off so their statements commit together, with
 * handleError or an inline rollback undoing the transaction before the exception is rethrown.
 * Holdings live in the records table as one row per purchase keyed by uuid, stock and purchase
 * time; get and getAll read them back in sorted order and regroup adjacent rows into Stock objects
 * inside a PlayerStockData. update() builds and migrates the players, records, cooldowns, splits
 * and version tables that the other methods query, and Lombok's @SneakyThrows lets checked SQL
 * exceptions escape undeclared.
 */
package com.valtazo.stocks.core.storage;

import com.valtazo.querybuilder.CreateTableQueryBuilder;
import com.valtazo.querybuilder.DeleteQueryBuilder;
import com.valtazo.querybuilder.InsertQueryBuilder;
import com.valtazo.querybuilder.SelectQueryBuilder;
import com.valtazo.querybuilder.UpdateQueryBuilder;
import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.api.core.IPlayerStockData;
import com.valtazo.stocks.api.core.IRecord;
import com.valtazo.stocks.api.core.IStock;
import com.valtazo.stocks.api.utils.FormatUtil;
import com.valtazo.stocks.core.PlayerStockData;
import com.valtazo.stocks.core.Stock;
import com.valtazo.stocks.utils.LogUtil;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Holds only the plugin and connection settings, never an open connection, so calls share no JDBC
 * state and each one pays for a new connection.
 */
public class DatabaseStorage implements NameGettableStorage {

    /**
     * Table and column names used to build every statement; changing one here renames it in all
     * queries but not in tables update() has already created.
     */
    private static final String SPLITS_TABLE_NAME = "stocks_splits";
    private static final String COOLDOWNS_TABLE_NAME = "stocks_cooldowns";
    private static final String SPLIT_TIME_COL = "split_time";
    private static final String LAST_CHECKED_COL = "last_checked";
    private static final String PLAYER_SAVES_TABLE_NAME = "stocks_playersaves";
    private static final String UUID_COL = "uuid";
    private static final String STOCK_COL = "stock";
    private static final String PRICE_COL = "price";
    private static final String SHARES_COL = "shares";
    private static final String PURCHASE_TIME_COL = "purchase_time";
    private static final String RECORDS_TABLE_NAME = "stocks_records";
    private static final String PLAYERS_TABLE_NAME = "stocks_players";
    private static final String NAME_COL = "name";
    private static final String VERSION_TABLE_NAME = "stocks_version";
    private static final String VERSION_COL = "version";
    /**
     * INVESTED_COL and LAST_PURCHASE_COL belong only to the older cooldowns layout that update()
     * converts into records rows and then drops.
     */
    private static final String INVESTED_COL = "invested";
    private static final String COOLDOWN_COL = "cooldown";
    private static final String LAST_PURCHASE_COL = "last_purchase";
    private final Stocks plugin;
    /**
     * Full MySQL JDBC URL, built once in the constructor and reused by getConnection.
     */
    private final String url;
    private final String username;
    private final String password;

    public DatabaseStorage(Stocks plugin, String host, int port, String databaseName, String username, String password) {
        this.plugin = plugin;
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + databaseName + "?autoReconnect=true&useSSL=false";
        this.username = username;
        this.password = password;
    }

    /**
     * Loads one player's holdings by left-joining records to cooldowns on uuid and stock and to
     * players on uuid, so records without a cooldown or player row still appear, with a NULL
     * cooldown read as 0 by getLong and a null name. Rows come sorted by stock, then purchase
     * time, which puts each symbol's rows together for the grouping loop. Returns null when the
     * player has no records at all.
     */
    @Override
    @SneakyThrows
    public IPlayerStockData get(UUID uuid) {
        Connection connection = getConnection();
        // Passing false asks for a scroll-insensitive result set; the loop itself only moves
        // forward with next().
        PreparedStatement statement = getPreparedStatement(connection, "SELECT " + RECORDS_TABLE_NAME + "." +
                STOCK_COL + ", " + PURCHASE_TIME_COL + ", " + PRICE_COL + ", " + SHARES_COL + ", " + COOLDOWN_COL + "," +
                " " + NAME_COL
                + "\nFROM " + RECORDS_TABLE_NAME + " LEFT JOIN " + COOLDOWNS_TABLE_NAME + " ON " + RECORDS_TABLE_NAME
                + "." + UUID_COL + "=" + COOLDOWNS_TABLE_NAME + "." + UUID_COL + " AND " + RECORDS_TABLE_NAME + "." + STOCK_COL + "="
                + COOLDOWNS_TABLE_NAME + "." + STOCK_COL
                + "\nLEFT JOIN " + PLAYERS_TABLE_NAME + " ON " + RECORDS_TABLE_NAME + "." +
                UUID_COL + "=" + PLAYERS_TABLE_NAME + "." + UUID_COL
                + "\nWHERE " + RECORDS_TABLE_NAME + "." + UUID_COL + "=?\n" +
                "ORDER BY " + RECORDS_TABLE_NAME + "." + STOCK_COL + " ASC, " + PURCHASE_TIME_COL + " ASC;",
                false);

        try {
            statement.setString(1, uuid.toString());

            ResultSet resultSet = statement.executeQuery();
            List<IStock> stocks = new ArrayList<>();
            IStock stock = null;
            String currentSymbol = null;
            String name = null;

            while (resultSet.next()) {
                // All rows share one uuid and so the same joined name; it is taken from the first
                // row that carries one.
                if (name == null)
                    name = resultSet.getString(NAME_COL);

                String symbol = resultSet.getString(STOCK_COL);

                // A change of symbol closes the previous Stock. Example: rows AAA t1, AAA t2, BBB
                // t3 build AAA from two addShares calls, add it to the list when BBB arrives, and
                // leave BBB to be added after the loop.
                if (!symbol.equals(currentSymbol)) {
                    if (currentSymbol != null)
                        stocks.add(stock);

                    // The cooldown is read from the symbol's first row; the join gives every row
                    // of one uuid and stock the same cooldown value.
                    stock = new Stock(plugin, symbol, uuid, resultSet.getLong(COOLDOWN_COL));
                }

                stock.addShares(resultSet.getDouble(SHARES_COL), resultSet.getDouble(PRICE_COL),
                        resultSet.getLong(PURCHASE_TIME_COL));
                currentSymbol = symbol;
            }

            // The last Stock is never added inside the loop, so it is added here; stock stays null
            // only when there were no rows.
            if (stock != null)
                stocks.add(stock);

            // An empty result means the player has no records, and null is returned instead of an
            // empty PlayerStockData.
            if (stocks.size() == 0) {
                closeConnection(connection);
                return null;
            }

            closeConnection(connection);
            return new PlayerStockData(plugin, uuid, name, stocks);
        } catch (SQLException e) {
            closeConnection(connection);
            throw e;
        }
    }

    /**
     * Reads every row of the splits table into Split objects; a NULL split_time or last_checked
     * comes back as 0 through getLong, and an empty table yields an empty array.
     */
    @Override
    @SneakyThrows
    public Split[] getAllSplitInfo() {
        Connection connection = getConnection();
        Statement statement = getStatement(connection, true);
        List<Split> splitList = new ArrayList<>();

        try {
            ResultSet resultSet = statement.executeQuery(new SelectQueryBuilder(false).from(SPLITS_TABLE_NAME).toString());

            while (resultSet.next()) {
                splitList.add(new Split(resultSet.getString(STOCK_COL), resultSet.getLong(SPLIT_TIME_COL),
                        resultSet.getLong(LAST_CHECKED_COL)));
            }
        } catch (SQLException e) {
            LogUtil.logSevere("Unable to retrieve stock split info");
            closeConnection(connection);
            throw e;
        }

        closeConnection(connection);
        return splitList.toArray(new Split[0]);
    }

    /**
     * Replaces the whole splits table with the given array: one delete of all rows followed by one
     * insert per split, run as a single batch and committed together, so a failure rolls back to
     * the earlier contents. An empty array leaves the table empty.
     */
    @Override
    @SneakyThrows
    public void saveAllSplitInfo(Split[] splits) {
        Connection connection = getConnection();
        connection.setAutoCommit(false);
        Statement statement = getStatement(connection, true);
        statement.addBatch(new DeleteQueryBuilder().from(SPLITS_TABLE_NAME).toString());

        for (Split split : splits) {
            // Symbols are normalised with FormatUtil.formatSymbol, the same call used when looking
            // symbols up, so stored keys match later queries.
            statement.addBatch(new InsertQueryBuilder(SPLITS_TABLE_NAME).withColumns(STOCK_COL, SPLIT_TIME_COL, LAST_CHECKED_COL)
                    .withValues(FormatUtil.formatSymbol(split.getSymbol()), split.getSplitTime(), split.getLastChecked())
                    .toString());
        }

        try {
            statement.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            handleError(connection, "Unable to save all split info");
            throw e;
        }

        closeConnection(connection);
    }

    /**
     * The four getters and two setters below share getSplitTime, getSplitTimes and setSplitTime,
     * differing only in whether they pass the split_time or the last_checked column.
     */
    @Override
    public long getLastSplit(String symbol) {
        return getSplitTime(symbol, SPLIT_TIME_COL);
    }

    @Override
    public Map<String, Long> getLastSplits(List<String> symbols) {
        return getSplitTimes(symbols, SPLIT_TIME_COL);
    }

    @Override
    public long getLastSplitCheck(String symbol) {
        return getSplitTime(symbol, LAST_CHECKED_COL);
    }

    @Override
    public Map<String, Long> getLastSplitChecks(List<String> symbols) {
        return getSplitTimes(symbols, LAST_CHECKED_COL);
    }

    /**
     * Stamps the current time, not a caller-supplied one.
     */
    @Override
    public void setLastSplit(String symbol) {
        setSplitTime(symbol, SPLIT_TIME_COL);
    }

    @Override
    public void setLastSplitCheck(String symbol) {
        setSplitTime(symbol, LAST_CHECKED_COL);
    }

    /**
     * Adjusts every player's records of one symbol for a split and stores when it happened, both
     * in one transaction. Shares are divided by ratio and price multiplied by it, keeping shares
     * times price unchanged apart from column rounding; with ratio 0.5, 10 shares at 100 become 20
     * shares at 50. The price and shares columns are DECIMAL(15, 2) and DECIMAL(12, 3), so with
     * ratio 3 the 10 shares are stored as 3.333.
     */
    @Override
    @SneakyThrows
    public void splitStock(String symbol, double ratio) {
        symbol = FormatUtil.formatSymbol(symbol);
        long current = System.currentTimeMillis();
        Connection connection = getConnection();
        connection.setAutoCommit(false);

        try {
            // ratio is concatenated into the SQL text as a double literal; only the symbol is a
            // bound parameter.
            PreparedStatement updateStatement = connection.prepareStatement("UPDATE " + RECORDS_TABLE_NAME + " SET "
                    + SHARES_COL + "=" + SHARES_COL + "/" + ratio + ", " + PRICE_COL + "=" + PRICE_COL + "*" + ratio
                    + "\nWHERE " + STOCK_COL + "=?;");
            updateStatement.setString(1, FormatUtil.formatSymbol(symbol));
            updateStatement.executeUpdate();

            // ON DUPLICATE KEY UPDATE depends on stock being the splits table's primary key, so an
            // existing row gets both timestamps set to the same current value and a new symbol
            // gets a fresh row.
            PreparedStatement insertStatement = connection.prepareStatement("INSERT INTO " + SPLITS_TABLE_NAME + " ("
                    + STOCK_COL + ", " + SPLIT_TIME_COL + ", "
                    + LAST_CHECKED_COL + ") VALUES(?, " + current + ", " + current + ")\n" +
                    "ON DUPLICATE KEY UPDATE " + SPLIT_TIME_COL + "=" + current + ", " + LAST_CHECKED_COL + "=" + current + ";");
            insertStatement.setString(1, symbol);
            insertStatement.executeUpdate();

            connection.commit();
        } catch (SQLException e) {
            handleError(connection, "Failed to split stock: " + symbol);
            throw e;
        }

        closeConnection(connection);
    }

    /**
     * Resolves the name through Bukkit's offline player lookup; a player who has never played on
     * the server gets null without any database query, otherwise the call falls through to get by
     * uuid.
     */
    @Override
    public IPlayerStockData getUsingName(String name) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(name);

        if (!offlinePlayer.hasPlayedBefore())
            return null;

        return get(offlinePlayer.getUniqueId());
    }

    /**
     * Inserts one new record of the symbol at price 0 for every uuid in the players table, so
     * players without a players row receive nothing. All inserts share purchaseTime, so a player
     * who already has a record of that symbol at exactly that time collides with the uuid, stock,
     * purchase_time primary key. Auto-commit stays on here, and the try-with-resources closes the
     * connection on success and on failure.
     */
    @Override
    @SneakyThrows
    public void giveAll(String symbol, double shares, long purchaseTime) {
        symbol = FormatUtil.formatSymbol(symbol);

        try (Connection connection = getConnection()) {
            // The players query is read to its end while the insert batch is built, and the batch
            // runs once after the loop.
            ResultSet resultSet = getStatement(connection, true).executeQuery("SELECT " + UUID_COL + " FROM " + PLAYERS_TABLE_NAME + ";");
            PreparedStatement statement = connection.prepareStatement("INSERT INTO " + RECORDS_TABLE_NAME
                    + " (" + String.join(", ", UUID_COL, STOCK_COL, PURCHASE_TIME_COL, PRICE_COL, SHARES_COL) + ")"
                    + " VALUES (?, ?, ?, 0, ?);");

            while (resultSet.next()) {
                String uuid = resultSet.getString(UUID_COL);

                statement.setString(1, uuid);
                statement.setString(2, symbol);
                statement.setLong(3, purchaseTime);
                statement.setDouble(4, shares);
                statement.addBatch();
            }

            statement.executeBatch();
        } catch (SQLException e) {
            Bukkit.getLogger().severe("Failed to give all players " + shares + " shares of " + symbol + "!");
            throw e;
        }
    }

    /**
     * Removes up to shares shares of the symbol from each player, newest purchases first, editing
     * rows in place through an updatable result set whose selected columns include the full
     * primary key, which the driver needs for updateRow and deleteRow. Example with shares 5 and a
     * player's records 3 (newest) then 4: the 3 row is deleted (total 3), then 3 + 4 = 7 exceeds
     * 5, so the 4 row is cut to 2. A player holding less than 5 loses every row of the symbol.
     */
    @Override
    @SneakyThrows
    public void takeAll(String symbol, double shares) {
        symbol = FormatUtil.formatSymbol(symbol);

        try (Connection connection = getConnection()) {
            // Rows arrive grouped by uuid and, within a player, in descending purchase time, which
            // is what the newest-first take and the per-player reset below depend on.
            PreparedStatement selectStatement = connection.prepareStatement("SELECT " +
                            String.join(", ", UUID_COL, STOCK_COL, PURCHASE_TIME_COL, SHARES_COL) +
                            " FROM " + RECORDS_TABLE_NAME +
                            " WHERE " + STOCK_COL + "=?" +
                            " ORDER BY " + UUID_COL + ", " + PURCHASE_TIME_COL + " DESC;",
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            selectStatement.setString(1, symbol);
            ResultSet resultSet = selectStatement.executeQuery();

            double total = 0;
            String lastUuid = null;

            while (resultSet.next()) {
                String uuid = resultSet.getString(UUID_COL);

                // A new uuid starts that player's running total at zero.
                if (!uuid.equals(lastUuid)) {
                    total = 0;
                    lastUuid = uuid;
                }

                // continue rather than break, because later rows may belong to another player who
                // still needs shares taken.
                if (total >= shares)
                    continue;

                double sharesOnRecord = resultSet.getDouble(SHARES_COL);
                double newTotal = total + sharesOnRecord;

                // When newTotal equals shares exactly, the row goes to the delete branch, since
                // nothing of it would remain.
                if (newTotal > shares) {
                    // The unused part of the row, newTotal minus shares, is written back as a
                    // BigDecimal; 7 - 5 leaves 2.
                    resultSet.updateBigDecimal(SHARES_COL, BigDecimal.valueOf(newTotal - shares));
                    resultSet.updateRow();
                    total = shares;
                } else {
                    resultSet.deleteRow();
                    total += sharesOnRecord;
                }
            }
        } catch (SQLException e) {
            Bukkit.getLogger().severe("Failed to take " + shares + " share(s) of " + symbol + " from all players!");
            throw e;
        }
    }

    /**
     * Loads every player's holdings with the same joins as get, sorted by uuid, then stock, then
     * purchase time, and regroups rows into one PlayerStockData per uuid. Symbols are normalised
     * with FormatUtil.formatSymbol as they are read. A player appears only with at least one
     * record, and an empty records table yields an empty array.
     */
    @Override
    @SneakyThrows
    public IPlayerStockData[] getAll() {
        try (Connection connection = getConnection()) {
            ResultSet resultSet = getStatement(connection, true).executeQuery("SELECT " + RECORDS_TABLE_NAME
                            + "." + UUID_COL + ", " + RECORDS_TABLE_NAME + "." + STOCK_COL + ", " + PURCHASE_TIME_COL + ", " + PRICE_COL + ", " + SHARES_COL + ", " + COOLDOWN_COL + ", " + NAME_COL
                            + "\nFROM " + RECORDS_TABLE_NAME + " LEFT JOIN " + COOLDOWNS_TABLE_NAME + " ON " + RECORDS_TABLE_NAME + "." + UUID_COL + "=" + COOLDOWNS_TABLE_NAME
                            + "." + UUID_COL + " AND " + RECORDS_TABLE_NAME + "." + STOCK_COL + "=" + COOLDOWNS_TABLE_NAME + "." + STOCK_COL
                            + "\nLEFT JOIN " + PLAYERS_TABLE_NAME + " ON " + RECORDS_TABLE_NAME + "." + UUID_COL + "=" + PLAYERS_TABLE_NAME + "." + UUID_COL
                            + "\nORDER BY " + RECORDS_TABLE_NAME + "." + UUID_COL + " ASC, " + RECORDS_TABLE_NAME + "." + STOCK_COL + " ASC, " + PURCHASE_TIME_COL
                            + " ASC;");
            List<IPlayerStockData> playerStockDataList = new ArrayList<>();
            List<IStock> stocks = new ArrayList<>();
            IStock stock = null;
            UUID uuid = null;
            String currentSymbol = null;
            String name = null;

            while (resultSet.next()) {
                UUID currentUuid = UUID.fromString(resultSet.getString(UUID_COL));
                String symbol = FormatUtil.formatSymbol(resultSet.getString(STOCK_COL));

                // A change of uuid closes both the current Stock and the current player; uuid and
                // name still hold the previous row's values here because they are updated only at
                // the end of each pass. Example: rows (P1, AAA), (P1, BBB), (P2, AAA) give P1 with
                // AAA and BBB, and P2 is finished after the loop.
                if (stock != null && !currentUuid.equals(uuid)) {
                    stocks.add(stock);
                    playerStockDataList.add(new PlayerStockData(plugin, uuid, name, stocks));
                    stock = null;
                    stocks = new ArrayList<>();
                } else if (stock != null && !symbol.equals(currentSymbol)) {
                    stocks.add(stock);
                    stock = null;
                }

                // stock is null on the first row or after a branch above closed a Stock; the new
                // Stock takes its cooldown from this row.
                if (stock == null) {
                    long endTime = resultSet.getLong(COOLDOWN_COL);
                    stock = new Stock(plugin, symbol, currentUuid, endTime);
                }

                long purchaseTime = resultSet.getLong(PURCHASE_TIME_COL);
                stock.addShares(resultSet.getDouble(SHARES_COL), resultSet.getDouble(PRICE_COL), purchaseTime);

                uuid = currentUuid;
                currentSymbol = symbol;
                name = resultSet.getString(NAME_COL);
            }

            // The last player is finished here because no later row triggers the uuid branch.
            if (stock != null) {
                stocks.add(stock);
                playerStockDataList.add(new PlayerStockData(plugin, uuid, name, stocks));
            }

            return playerStockDataList.toArray(new IPlayerStockData[0]);
        } catch (SQLException e) {
            Bukkit.getLogger().severe("Problem fetching all profiles");
            throw e;
        }
    }

    /**
     * Writes many players in one transaction: a players upsert each, a delete of each sold
     * symbol's records, an upsert per record that only changes shares on an existing key, and a
     * cooldown upsert per stock. Batches run players, deletes, records, cooldowns; players go
     * first because records and cooldowns reference players by uuid, and deletes precede inserts
     * so records of a symbol listed as sold yet still held are written back. Any SQL failure rolls
     * back everything.
     */
    @Override
    @SneakyThrows
    public void saveAll(IPlayerStockData[] playerStockDataArr) {
        Connection connection = getConnection();
        connection.setAutoCommit(false);

        try {
            PreparedStatement playerStatement = connection.prepareStatement("INSERT INTO " + PLAYERS_TABLE_NAME + " ("
                    + UUID_COL + ", " + NAME_COL + ") VALUES (?, ?) ON DUPLICATE KEY UPDATE "
                    + NAME_COL + "=?;");
            PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM " + RECORDS_TABLE_NAME
                    + "\nWHERE " + UUID_COL + "=? AND " + STOCK_COL + "=?;");
            PreparedStatement recordStatement = connection.prepareStatement("INSERT INTO " + RECORDS_TABLE_NAME
                    + " (" + String.join(", ", UUID_COL, STOCK_COL, PURCHASE_TIME_COL, SHARES_COL, PRICE_COL) + ")"
                    + "\nVALUES (?, ?, ?, ?, ?)"
                    + "\nON DUPLICATE KEY UPDATE " + SHARES_COL + "=?;");
            PreparedStatement cooldownStatement = getCooldownStatement(connection);

            for (IPlayerStockData playerStockData : playerStockDataArr) {
                // String.valueOf turns a null uuid or name into the text null, so the NOT NULL
                // name column receives a value even for a null name.
                String uuid = String.valueOf(playerStockData.getUuid());
                String name = String.valueOf(playerStockData.getName());
                playerStatement.setString(1, uuid);
                playerStatement.setString(2, name);
                playerStatement.setString(3, name);
                playerStatement.addBatch();

                // The cast means any IPlayerStockData other than PlayerStockData fails here with a
                // ClassCastException.
                for (String symbol : ((PlayerStockData) playerStockData).getSoldStocks()) {
                    deleteStatement.setString(1, uuid);
                    deleteStatement.setString(2, symbol);
                    deleteStatement.addBatch();
                }

                for (IStock stock : playerStockData.getStocks()) {
                    addCooldown(cooldownStatement, uuid, stock);

                    for (IRecord record : stock.getRecords()) {
                        recordStatement.setString(1, uuid);
                        recordStatement.setString(2, stock.getSymbol());
                        // Parameter 6 repeats the share count for the ON DUPLICATE KEY UPDATE
                        // clause; an existing record's price is left as stored.
                        recordStatement.setObject(3, record.getPurchaseTime());
                        recordStatement.setObject(4, record.getShares());
                        recordStatement.setObject(5, record.getPrice());
                        recordStatement.setObject(6, record.getShares());
                        recordStatement.addBatch();
                    }
                }
            }

            playerStatement.executeBatch();
            deleteStatement.executeBatch();
            recordStatement.executeBatch();
            cooldownStatement.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            LogUtil.logSevere("Unable to save player profiles!");

            try {
                // A rollback failure is only logged, so the connection is still closed and the
                // original exception rethrown.
                connection.rollback();
            } catch (SQLException ex) {
                LogUtil.logSevere("Couldn't rollback database after failing to save player profiles!");
                ex.printStackTrace();
            }

            closeConnection(connection);
            throw e;
        }

        closeConnection(connection);
    }

    /**
     * Brings the schema to the current layout in one transaction, in fixed order: players table,
     * records table, renaming the old saves table to cooldowns, copying old cooldowns data into
     * records, rebuilding cooldowns, the splits table, dropping old cooldowns columns, and writing
     * version 1.0. MySQL commits implicitly around CREATE, RENAME, ALTER and DROP, so a rollback
     * from handleError only undoes data changes made since the last such statement. Each step's
     * SQLException is logged, rolled back and rethrown, ending the update.
     */
    @Override
    @SneakyThrows
    public void update() {
        LogUtil.logInfo("Checking database for updates . . .");
        CachedYMLStorage playerSavesStorage = null;
        Connection connection = getConnection();
        connection.setAutoCommit(false);

        try {
            // SHOW TABLES results are opened scroll-insensitive because first() throws on a
            // forward-only result set; first() returns false when no table matched.
            if (!getStatement(connection, false).executeQuery("SHOW TABLES LIKE '" + PLAYERS_TABLE_NAME + "';").first()) {
                LogUtil.logInfo("Creating " + PLAYERS_TABLE_NAME + " table . . .");
                String sql = new CreateTableQueryBuilder(true, PLAYERS_TABLE_NAME)
                        .withColumn(UUID_COL, "VARCHAR(36)", "PRIMARY KEY")
                        .withColumn(NAME_COL, "VARCHAR(16)", "NOT NULL").toString();
                Statement statement = getStatement(connection, true);
                statement.addBatch(sql);

                // The YAML saves are loaded only when the players table is created in this run,
                // and kept for transfer once the cooldowns table is rebuilt.
                if (new File(plugin.getDataFolder(), "player-saves.yml").exists()) {
                    playerSavesStorage = new CachedYMLStorage(plugin);
                    playerSavesStorage.update();
                }

                statement.executeBatch();
            }
        } catch (SQLException e) {
            handleError(connection, "Failed to create " + PLAYERS_TABLE_NAME + " table!");
            throw e;
        }

        try {
            LogUtil.logInfo("Ensuring " + RECORDS_TABLE_NAME + " table exists . . .");
            String sql = new CreateTableQueryBuilder(true, RECORDS_TABLE_NAME)
                    .withColumn(UUID_COL, "VARCHAR(36)")
                    .withColumn(STOCK_COL, "VARCHAR(10)")
                    .withColumn(PURCHASE_TIME_COL, "BIGINT UNSIGNED")
                    .withColumn(PRICE_COL, "DECIMAL(15, 2)", "NOT NULL")
                    .withColumn(SHARES_COL, "DECIMAL(12, 3)", "NOT NULL")
                    .primaryKey(UUID_COL, STOCK_COL, PURCHASE_TIME_COL)
                    .foreignKey(UUID_COL, PLAYERS_TABLE_NAME, UUID_COL)
                    .toString();
            getStatement(connection, true).execute(sql);
        } catch (SQLException e) {
            handleError(connection, "Failed to create " + RECORDS_TABLE_NAME + " table!");
            throw e;
        }

        try {
            // A table still under the saves name is renamed, so the steps below only deal with the
            // cooldowns name.
            Statement statement = getStatement(connection, false);

            if (statement.executeQuery("SHOW TABLES LIKE '" + PLAYER_SAVES_TABLE_NAME + "';")
                    .first()) {
                statement.executeUpdate("RENAME TABLE " + PLAYER_SAVES_TABLE_NAME
                        + " TO " + COOLDOWNS_TABLE_NAME + ";");
            }
        } catch (SQLException e) {
            handleError(connection, "Failed to rename " + PLAYER_SAVES_TABLE_NAME + " table to "
                    + COOLDOWNS_TABLE_NAME + "!");
            throw e;
        }

        try {
            Statement statement = getStatement(connection, false);

            // The copy into records runs only while the version table is absent; this method
            // creates that table further down, so later runs skip the copy.
            if (!statement.executeQuery("SHOW TABLES LIKE '" + VERSION_TABLE_NAME + "';")
                    .first()) {
                if (statement.executeQuery("SHOW TABLES LIKE '" + COOLDOWNS_TABLE_NAME
                        + "';").first()) {
                    LogUtil.logInfo("Updating player save data . . .");
                    // Each old cooldowns row becomes one record: purchase time is last_purchase
                    // or, when that is NULL, the current time, and price is invested divided by
                    // shares. Example: invested 500 and shares 4 give a record of 4 shares at
                    // price 125.
                    statement.executeUpdate("INSERT INTO " + RECORDS_TABLE_NAME + " (" + String.join(", ", UUID_COL,
                            STOCK_COL, PURCHASE_TIME_COL, PRICE_COL, SHARES_COL)
                            + ")\n(SELECT " +
                            String.join(", ", UUID_COL, STOCK_COL, "IFNULL(" + LAST_PURCHASE_COL + ", "
                                    + System.currentTimeMillis() + ")") + " AS " +
                            String.join(", ", LAST_PURCHASE_COL, INVESTED_COL + "/" + SHARES_COL + " AS "
                                    + PRICE_COL, SHARES_COL) + " FROM " + COOLDOWNS_TABLE_NAME + ");");
                }
            }
        } catch (SQLException e) {
            handleError(connection, "Failed to convert data from "
                    + COOLDOWNS_TABLE_NAME + " to " + RECORDS_TABLE_NAME + "!");
            throw e;
        }

        try {
            LogUtil.logInfo("Ensuring " + COOLDOWNS_TABLE_NAME + " table exists . . .");
            String sql = new CreateTableQueryBuilder(true, COOLDOWNS_TABLE_NAME)
                    .withColumn(UUID_COL, "VARCHAR(36)", "NOT NULL")
                    .withColumn(STOCK_COL, "VARCHAR(10)", "NOT NULL")
                    .withColumn(COOLDOWN_COL, "BIGINT UNSIGNED", "NOT NULL")
                    .primaryKey(UUID_COL, STOCK_COL)
                    .foreignKey(UUID_COL, PLAYERS_TABLE_NAME, UUID_COL)
                    .toString();
            Statement statement = getStatement(connection, true);
            statement.execute(sql);

            // A cooldowns table without a cooldown column is in the old layout: it is moved aside
            // as a _old table, recreated with the new columns, filled from the YAML storage when
            // one was loaded, and checked against the old table's player count.
            if (!getStatement(connection, false).executeQuery("SHOW COLUMNS FROM " + COOLDOWNS_TABLE_NAME + " LIKE '"
                    + COOLDOWN_COL + "';").first()) {
                LogUtil.logInfo("Updating " + COOLDOWNS_TABLE_NAME + " table . . .");
                statement = getStatement(connection, true);
                statement.addBatch("RENAME TABLE " + COOLDOWNS_TABLE_NAME + " TO "
                        + COOLDOWNS_TABLE_NAME + "_old;");
                statement.addBatch(sql);
                statement.executeBatch();

                // transfer only runs when the players table was created in this run and
                // player-saves.yml existed.
                if (playerSavesStorage != null)
                    transfer(playerSavesStorage);

                statement = getStatement(connection, false);
                // COUNT yields a single row, reached with first() on this scroll-insensitive
                // statement.
                ResultSet resultSet = statement.executeQuery("SELECT COUNT(" + UUID_COL + ") FROM "
                        + PLAYERS_TABLE_NAME + ";");
                resultSet.first();
                int newPlayers = resultSet.getInt(1);
                resultSet = statement.executeQuery("SELECT COUNT(DISTINCT " + UUID_COL + ") FROM "
                        + COOLDOWNS_TABLE_NAME + "_old;");
                resultSet.first();

                //Fewer players in the new tables than in the old one means player data was not carried over
                if (newPlayers < resultSet.getInt(1))
                    throw new SQLDataException("New tables are missing data. Did you delete player-saves.yml before updating tables?");

                // A failed drop only logs, leaving the _old table in place without failing the
                // update.
                try {
                    getStatement(connection, true).execute("DROP TABLE "
                            + COOLDOWNS_TABLE_NAME + "_old;");
                } catch (SQLException e) {
                    LogUtil.logInfo("Failed to delete old table: " + COOLDOWNS_TABLE_NAME + "_old.");
                }
            }

            //Create splits table
            statement = getStatement(connection, false);
            boolean exists = statement.executeQuery("SHOW TABLES LIKE '" + SPLITS_TABLE_NAME + "';").first();
            // Closing a statement also closes its result set, which is why the answer is copied
            // into exists first.
            statement.close();

            if (!exists) {
                statement = getStatement(connection, true);
                statement.addBatch(new CreateTableQueryBuilder(true, SPLITS_TABLE_NAME)
                        .withColumn(STOCK_COL, "VARCHAR(10)", "PRIMARY KEY")
                        .withColumn(SPLIT_TIME_COL, "BIGINT UNSIGNED")
                        .withColumn(LAST_CHECKED_COL, "BIGINT UNSIGNED")
                        .toString());
                statement.executeBatch();
            }
        } catch (SQLException e) {
            handleError(connection, "Failed to create/update " + COOLDOWNS_TABLE_NAME + " table!");
            throw e;
        }

        try {
            // Columns left over from the old layout are dropped whenever last_purchase is still
            // present, after their data was copied into records above.
            if (getStatement(connection, false).executeQuery("SHOW COLUMNS FROM " + COOLDOWNS_TABLE_NAME + " LIKE '"
                    + LAST_PURCHASE_COL + "';").first()) {
                getStatement(connection, true).executeUpdate("ALTER TABLE " + COOLDOWNS_TABLE_NAME + "\n" +
                        "DROP COLUMN " + SHARES_COL + ",\n" +
                        "DROP COLUMN " + INVESTED_COL + ",\n" +
                        "DROP COLUMN " + LAST_PURCHASE_COL + ";");
            }
        } catch (SQLException e) {
            handleError(connection, "Failed to drop columns from "
                    + COOLDOWNS_TABLE_NAME + "!");
            throw e;
        }

        try {
            LogUtil.logInfo("Ensuring " + VERSION_TABLE_NAME + " table exists . . .");
            String sql = new CreateTableQueryBuilder(true, VERSION_TABLE_NAME)
                    .withColumn(VERSION_COL, "VARCHAR(15)")
                    .primaryKey(VERSION_COL)
                    .toString();
            getStatement(connection, true).execute(sql);
        } catch (SQLException e) {
            handleError(connection, "Failed to create " + VERSION_TABLE_NAME + "!");
            throw e;
        }

        try {
            Statement statement = getStatement(connection, true);
            // The version table is emptied and refilled each run, so it ends with exactly one row,
            // 1.0.
            statement.addBatch(new DeleteQueryBuilder().from(VERSION_TABLE_NAME).toString());
            statement.addBatch(new InsertQueryBuilder(VERSION_TABLE_NAME).withColumns(VERSION_COL)
                    .withValues("1.0").toString());
            statement.executeBatch();
        } catch (SQLException e) {
            handleError(connection, "Failed to set database version in "
                    + VERSION_TABLE_NAME + " table!");
            throw e;
        }

        try {
            // This single commit covers the data changes of all steps above.
            connection.commit();
        } catch (SQLException e) {
            handleError(connection, "Failed to update database!");
            throw e;
        }

        closeConnection(connection);
        LogUtil.logInfo("Database is up to date! You can delete player-saves.yml if you haven't already.");
    }

    @Override
    public StorageTypes getStorageType() {
        return StorageTypes.MYSQL;
    }

    /**
     * The uuid argument is ignored; save writes under playerStockData's own uuid.
     */
    @Override
    public void update(UUID uuid, IPlayerStockData playerStockData) {
        save(playerStockData);
    }

    @Override
    public void delete(UUID uuid) {
        //Never delete data
        throw new UnsupportedOperationException();
    }

    /**
     * Writes one player in one transaction, like saveAll but also deleting individual purchases
     * listed by Stock.getSoldRecords, matched on uuid, stock and purchase time. Batches run
     * players, sold symbols, sold records, record upserts, cooldowns, so a purchase deleted and
     * re-added with the same time ends up stored. Failures roll back the whole save.
     */
    @Override
    @SneakyThrows
    public void save(IPlayerStockData playerStockData) {
        Connection connection = getConnection();
        connection.setAutoCommit(false);

        try {
            String uuid = String.valueOf(playerStockData.getUuid());
            String name = String.valueOf(playerStockData.getName());
            // The insert has no column list, so it relies on the players table holding uuid then
            // name, the order update() creates.
            PreparedStatement playerStatement = connection.prepareStatement("INSERT INTO " + PLAYERS_TABLE_NAME
                    + " VALUES(?, ?) ON DUPLICATE KEY UPDATE " + NAME_COL + " = ?;");
            playerStatement.setString(1, uuid);
            playerStatement.setString(2, name);
            playerStatement.setString(3, name);
            playerStatement.addBatch();

            PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM " + RECORDS_TABLE_NAME
                    + "\nWHERE " + UUID_COL + "=? AND " + STOCK_COL + "=?;");

            for (String symbol : ((PlayerStockData) playerStockData).getSoldStocks()) {
                deleteStatement.setString(1, uuid);
                deleteStatement.setString(2, symbol);
                deleteStatement.addBatch();
            }

            PreparedStatement recordStatement = connection.prepareStatement("INSERT INTO " + RECORDS_TABLE_NAME
                    + " (" + String.join(", ", UUID_COL, STOCK_COL, PURCHASE_TIME_COL, SHARES_COL, PRICE_COL) + ")"
                    + "\nVALUES (?, ?, ?, ?, ?)"
                    + "\nON DUPLICATE KEY UPDATE " + SHARES_COL + "=?;");
            PreparedStatement cooldownStatement = getCooldownStatement(connection);
            PreparedStatement soldRecordStatement = connection.prepareStatement("DELETE FROM " + RECORDS_TABLE_NAME
                    + "\nWHERE " + UUID_COL + "=? AND " + STOCK_COL + "=? AND " + PURCHASE_TIME_COL + "=?;");

            for (IStock stock : playerStockData.getStocks()) {
                addCooldown(cooldownStatement, uuid, stock);

                // Purchases used up by a sale or a take are gone from the holding, so their rows go too.
                for (long purchaseTime : ((Stock) stock).getSoldRecords()) {
                    soldRecordStatement.setString(1, uuid);
                    soldRecordStatement.setString(2, stock.getSymbol());
                    soldRecordStatement.setLong(3, purchaseTime);
                    soldRecordStatement.addBatch();
                }

                for (IRecord record : stock.getRecords()) {
                    recordStatement.setString(1, uuid);
                    recordStatement.setString(2, stock.getSymbol());
                    recordStatement.setObject(3, record.getPurchaseTime());
                    recordStatement.setObject(4, record.getShares());
                    recordStatement.setObject(5, record.getPrice());
                    recordStatement.setObject(6, record.getShares());
                    recordStatement.addBatch();
                }
            }

            playerStatement.executeBatch();
            deleteStatement.executeBatch();
            soldRecordStatement.executeBatch();
            recordStatement.executeBatch();
            cooldownStatement.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            LogUtil.logSevere("Unable to save " + playerStockData.getName() + "'s(" + playerStockData.getUuid() + ") profile!");

            try {
                connection.rollback();
            } catch (SQLException ex) {
                LogUtil.logSevere("Couldn't rollback database after failing to save player profile!");
                ex.printStackTrace();
            }

            closeConnection(connection);
            throw e;
        }

        closeConnection(connection);
    }

    /**
     * Upsert keyed on the uuid and stock primary key; the fourth parameter supplies the new
     * cooldown when the row already exists.
     */
    private PreparedStatement getCooldownStatement(Connection connection) throws SQLException {
        return connection.prepareStatement("INSERT INTO " + COOLDOWNS_TABLE_NAME + " ("
                + String.join(", ", UUID_COL, STOCK_COL, COOLDOWN_COL) + ") VALUES (?, ?, ?)"
                + "\nON DUPLICATE KEY UPDATE " + COOLDOWN_COL + "=?;");
    }

    /**
     * Each stock's cooldown end is kept beside its records, so a cooldown survives a reload.
     */
    private void addCooldown(PreparedStatement statement, String uuid, IStock stock) throws SQLException {
        statement.setString(1, uuid);
        statement.setString(2, stock.getSymbol());
        // The same value is bound twice, once as the insert value and once for the update clause,
        // so an existing row is overwritten.
        statement.setLong(3, stock.getCooldown());
        statement.setLong(4, stock.getCooldown());
        statement.addBatch();
    }

    /**
     * Opens a new physical connection through DriverManager on every call; the caller owns it and
     * must close it.
     */
    @SneakyThrows
    private Connection getConnection() {
        return DriverManager.getConnection(url, username, password);
    }

    /**
     * Rollback must happen before close, since closing ends the session the transaction belongs
     * to; callers rethrow their exception afterwards.
     */
    private void handleError(Connection connection, String logMessage) {
        LogUtil.logSevere(logMessage);
        LogUtil.logInfo("Rolling back database . . .");
        rollback(connection);
        closeConnection(connection);
    }

    /**
     * A failing rollback is logged rather than thrown, so handleError still closes the connection
     * and the caller's original exception is the one that surfaces.
     */
    private void rollback(Connection connection) {
        try {
            connection.rollback();
            LogUtil.logInfo("Database rolled back");
        } catch (SQLException e) {
            LogUtil.logSevere("Failed to rollback transaction");
            e.printStackTrace();
        }
    }

    /**
     * Close failures are logged and swallowed so they never hide the calling method's result or
     * exception.
     */
    private void closeConnection(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            LogUtil.logWarn("Failed to close connection! Ignoring.");
            e.printStackTrace();
        }
    }

    /**
     * Reads one timestamp column for one normalised symbol. A missing row returns 0, and a NULL
     * column also reads as 0 through getLong; a symbol inserted by setLastSplitCheck has a NULL
     * split_time, so getLastSplit then returns 0.
     */
    @SneakyThrows
    private long getSplitTime(String symbol, String column) {
        Connection connection = getConnection();
        // Scroll-insensitive so that first() can be called.
        ResultSet rs = getStatement(connection, false).executeQuery(new SelectQueryBuilder(false, column)
                .from(SPLITS_TABLE_NAME)
                .where(STOCK_COL)
                .is(FormatUtil.formatSymbol(symbol))
                .toString());

        if (!rs.first()) {
            closeConnection(connection);
            return 0;
        }

        long time = rs.getLong(column);
        closeConnection(connection);
        return time;
    }

    /**
     * Reads one timestamp column for many symbols in a single IN query. Every normalised input
     * symbol is first mapped to 0, then each returned row overwrites the entry under the stock
     * value stored in the table. Example: symbols A and B with only A in the table give A its
     * stored time and B 0.
     */
    @SneakyThrows
    private Map<String, Long> getSplitTimes(List<String> symbols, String column) {
        Map<String, Long> results = new HashMap<>(symbols.size());

        // Symbols without a row are unknown, which reads as 0.
        for (String symbol : symbols)
            results.put(FormatUtil.formatSymbol(symbol), 0L);
        Connection connection = getConnection();
        Statement statement = getStatement(connection, true);
        ResultSet rs = statement.executeQuery(new SelectQueryBuilder(false, STOCK_COL, column)
                .from(SPLITS_TABLE_NAME)
                .where(STOCK_COL)
                .in(symbols.toArray(new String[0]))
                .toString());

        while (rs.next()) {
            results.put(rs.getString(STOCK_COL), rs.getLong(column));
        }

        closeConnection(connection);
        return results;
    }

    /**
     * Sets one timestamp column to now, trying an UPDATE first and inserting a row only when none
     * was affected. On insert the other column is left NULL, so setLastSplit on a new symbol
     * stores (symbol, now, NULL) and getLastSplitCheck then returns 0.
     */
    @SneakyThrows
    private void setSplitTime(String symbol, String column) {
        symbol = FormatUtil.formatSymbol(symbol);
        long time = System.currentTimeMillis();
        Connection connection = getConnection();
        Statement statement = getStatement(connection, true);
        int rowsAffected = statement.executeUpdate(new UpdateQueryBuilder(SPLITS_TABLE_NAME)
                .set(column, time)
                .where(STOCK_COL)
                .is(symbol).toString());

        if (rowsAffected > 0) {
            closeConnection(connection);
            return;
        }

        InsertQueryBuilder builder = new InsertQueryBuilder(SPLITS_TABLE_NAME)
                .withColumns(STOCK_COL, SPLIT_TIME_COL, LAST_CHECKED_COL);
        InsertQueryBuilder query;

        // Any column name other than SPLIT_TIME_COL is treated as last_checked when choosing which
        // value stays NULL.
        if (column.equals(SPLIT_TIME_COL)) {
            query = builder.withValues(symbol, time, null);
        } else {
            query = builder.withValues(symbol, null, time);
        }

        statement.executeUpdate(query.toString());
        closeConnection(connection);
    }

    //Doesn't prevent against sql injection
    @SneakyThrows
    private PreparedStatement getPreparedStatement(Connection connection, String query, boolean forwardOnly) {
        // forwardOnly false gives a scroll-insensitive result set for callers that use first();
        // every statement made here is read-only.
        return connection.prepareStatement(query, forwardOnly ?
                        ResultSet.TYPE_FORWARD_ONLY : ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Read-only shorthand; takeAll, the one method here using an updatable result set, prepares
     * its statement directly.
     */
    private Statement getStatement(Connection connection, boolean forwardOnly) {
        return getStatement(connection, forwardOnly, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Scroll type follows forwardOnly: callers that need first() pass false, callers that only
     * iterate with next() or run updates pass true.
     */
    @SneakyThrows
    private Statement getStatement(Connection connection, boolean forwardOnly, int resultSetConcurrency) {
        return connection.createStatement(forwardOnly ?
                ResultSet.TYPE_FORWARD_ONLY : ResultSet.TYPE_SCROLL_INSENSITIVE, resultSetConcurrency);
    }

}
