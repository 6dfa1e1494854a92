package com.valtazo.stocks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.MarketServer;
import standin.StandInServer;

/**
 * Runs the plugin from target/classes on the stand-in server, with the market stand-in answering
 * from a copy of stubs/market.json, as the README's start command does.
 */
public abstract class ServerTest {

    /**
     * useMysql logs in here as root with an empty password; the plugin config it writes names the
     * same host, port and database.
     */
    protected static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&allowPublicKeyRetrieval=true";
    /**
     * Milliseconds that each await waits for its expected line.
     */
    private static final long TIMEOUT = 15000;

    @TempDir
    protected Path root;
    protected Path marketFile;
    protected StandInServer server;
    private MarketServer market;

    @BeforeEach
    void startMarket() throws IOException {
        marketFile = root.resolve("market.json");
        // Copied into the per-test folder so tests can edit the market answers. The relative path
        // needs the module folder as the working directory.
        Files.copy(Paths.get("../stubs/market.json"), marketFile);
        // Port 0 takes any free port. writeConfig reads it back, so the market must start before
        // the first writeConfig.
        market = new MarketServer(marketFile.toFile(), 0);
        market.start();
        writeConfig("");
    }

    @AfterEach
    void stopAll() {
        // Null when the test never called start.
        if (server != null)
            server.stop();
        market.stop();
    }

    /**
     * Writes the plugin's config.yml with the market address, trading at any hour and the given
     * extra top-level lines; the plugin's config update adds the other keys.
     */
    protected void writeConfig(String extra) throws IOException {
        Path config = root.resolve("plugins/Stocks/config.yml");
        Files.createDirectories(config.getParent());
        String text = "stock-api-url: \"http://127.0.0.1:" + market.getPort() + "\"\n"
                + "trading-settings:\n  disable-trading-when-closed: false\n" + extra;
        Files.write(config, text.getBytes(StandardCharsets.UTF_8));
    }

    protected void start() {
        server = new StandInServer(root.toFile(), new File("target/classes"));
        server.start();
    }

    protected void restart() {
        server.stop();
        start();
    }

    /**
     * Runs a console line and waits for an output line that contains the expected text.
     */
    protected String run(String line, String expected) {
        // Marked before the line is sent, so output printed at once still counts.
        int mark = server.mark();
        server.console(line);
        return server.await(mark, expected, TIMEOUT);
    }

    protected String await(int mark, String expected) {
        return server.await(mark, expected, TIMEOUT);
    }

    /**
     * Joins a player, waits for the profile and gives them money.
     */
    protected void join(String name, double money) {
        run("join " + name, name + " <- ");
        server.console("eco " + name + " " + money);
    }

    /**
     * Points the plugin at the MariaDB and drops the plugin's tables first.
     */
    protected void useMysql(String extra) throws IOException, SQLException {
        try (Connection connection = DriverManager.getConnection(MYSQL_URL, "root", "");
             Statement statement = connection.createStatement()) {
            for (String table : new String[] {"stocks_records", "stocks_cooldowns", "stocks_cooldowns_old",
                    "stocks_splits", "stocks_version", "stocks_playersaves", "stocks_players"})
                statement.execute("DROP TABLE IF EXISTS " + table);
        }

        // Lines of extra indented by two spaces fall under mysql-info here, while with writeConfig
        // alone they fall under trading-settings.
        writeConfig("use-mysql: true\nmysql-info:\n  host: 127.0.0.1\n  port: 3306\n  database: test\n"
                + "  user: root\n  pass: \"\"\n" + extra);
    }

    protected String read(String relative) throws IOException {
        return new String(Files.readAllBytes(root.resolve(relative)), StandardCharsets.UTF_8);
    }
}
