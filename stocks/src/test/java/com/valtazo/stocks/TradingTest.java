/*
 * Runs stock trades end to end on a test server. Each test writes config entries and edits the
 * market JSON file, then starts the server and sends console lines, checking for the expected
 * replies. Balances and proceeds follow from the prices in that file: AAPL 190.25, MSFT 410.50,
 * GOOGL 140.10. The helpers at the end rewrite the market file in place. Most tests edit it before
 * start, and setAaplPrice also changes the AAPL price between trades while the server runs.
 */
package com.valtazo.stocks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * /stocks buy, sell, sellall and check, the trading rules they rest on, and the automatic splits
 * a sale checks for.
 */
class TradingTest extends ServerTest {

    /**
     * A YAML fragment, indented two spaces like every fragment given to writeConfig, that turns
     * the sale cooldown on.
     */
    private static final String COOLDOWN = "  cooldown-enabled: true\n";

    @Test
    void buyTakesMoneyRecordsSharesAndStartsCooldown() throws IOException {
        writeConfig(COOLDOWN);
        start();
        join("Steve", 1000);

        // The lowercase symbol is accepted and reported in upper case: 2 shares at 190.25 cost
        // 380.50.
        run("Steve: stocks buy aapl 2", "Steve <- [Stocks] You bought 2 shares of AAPL for $380.50.");
        // 1000 - 380.50 = 619.50.
        run("bal Steve", "bal Steve = 619.50");
        // Two shares held, both on cooldown.
        run("Steve: stocks sell AAPL 2", "Steve <- [Stocks] You must wait 5m 0s before you can sell AAPL.");
        // Asking for more shares than are held gives the shortfall message, not the cooldown one.
        run("Steve: stocks sell AAPL 3", "Steve <- [Stocks] You do not have 3 shares of AAPL.");
    }

    @Test
    void sellTaxesOnlyTheProfitOverTheSoldSharesCost() throws IOException {
        // Half of each sale's profit goes to tax.
        writeConfig("  tax-enabled: true\n  tax: 0.5\n");
        // The market answers a JSON null for AAPL's splits, which counts as no splits.
        replaceInMarket("[{\"exDate\": \"2020-08-31\", \"ratio\": 0.25}]", "null");
        start();
        join("Steve", 1000);
        run("Steve: stocks buy AAPL 2", "You bought 2 shares of AAPL for $380.50.");

        // Bought at 190.25, sold at 200.25: half of the 10.00 profit is taxed.
        setAaplPrice("200.25");
        // Profit 200.25 - 190.25 = 10.00, and tax at 0.5 is 5.00, so the sale pays 200.25 - 5.00 =
        // 195.25.
        run("Steve: stocks sell AAPL 1", "Steve <- [Stocks] You sold 1 shares of AAPL for $195.25.");
        // 1000 - 380.50 + 195.25 = 814.75.
        run("bal Steve", "bal Steve = 814.75");

        // Sold at a loss: no tax.
        setAaplPrice("180.25");
        // 814.75 + 180.25 = 995.00, the full price, because a loss carries no tax.
        run("Steve: stocks sell AAPL 1", "Steve <- [Stocks] You sold 1 shares of AAPL for $180.25.");
        run("bal Steve", "bal Steve = 995.00");
        // Both bought shares are gone.
        run("Steve: stocks sell AAPL 1", "Steve <- [Stocks] You do not have 1 shares of AAPL.");

        // A split halves the price paid per share: 2 bought at 180.25 become 4 at 90.13, so a sale
        // at 100.13 is taxed on a 10.00 profit.
        run("Steve: stocks buy AAPL 2", "You bought 2 shares of AAPL for $360.50.");
        // A console command applies a 0.5 ratio split by hand.
        run("stocks split AAPL 0.5", "AAPL was split");
        setAaplPrice("100.13");
        // Tax is 5.00 on the 10.00 profit, so the sale pays 100.13 - 5.00 = 95.13.
        run("Steve: stocks sell AAPL 1", "Steve <- [Stocks] You sold 1 shares of AAPL for $95.13.");
    }

    @Test
    void sellBeforeTheProfileLoadsIsRefused() throws IOException {
        // Steve has played before, and his saved purchase has no purchase time, so his profile
        // cannot be loaded.
        start();
        // This first join gives Steve a saved record, which the replaced save file then stands in
        // for.
        run("join Steve", "Steve <- ");
        // The server is stopped before the save file is replaced, and started again so it reads
        // that file.
        server.stop();
        Files.write(root.resolve("plugins/Stocks/player-saves.yml"), ("version: '1.0'\nplayer-saves:\n  "
                + StorageTest.uuid("Steve") + ":\n    name: Steve\n    AAPL:\n      cooldown: 0\n"
                + "      bad:\n        shares: 1.0\n        price: 1.0\n").getBytes(StandardCharsets.UTF_8));
        start();
        run("join Steve", "Steve <- [Stocks] Your stock profile could not be loaded!");
        // A profile that failed to load is never treated as loaded, so the sale is refused rather
        // than run on empty holdings.
        run("Steve: stocks sell AAPL 1", "Steve <- [Stocks] Your stock profile has not loaded yet, please wait a moment.");
    }

    @Test
    void sellAllKeepsStocksOnCooldown() throws IOException {
        writeConfig(COOLDOWN);
        start();
        join("Steve", 1000);
        // These given MSFT shares are not on cooldown, unlike the AAPL bought next.
        run("stocks give Steve MSFT 3", "You gave Steve 3 shares of MSFT.");
        run("Steve: stocks buy AAPL 1", "You bought 1 shares of AAPL");

        // Only MSFT is sold: 3 x 410.50 = 1231.50, and 1000 - 190.25 + 1231.50 = 2041.25.
        run("Steve: stocks sellall", "Steve <- [Stocks] You sold your shares of 1 stocks for $1231.50.");
        run("bal Steve", "bal Steve = 2041.25");
        run("Steve: stocks sell MSFT 1", "Steve <- [Stocks] You do not have 1 shares of MSFT.");
        run("Steve: stocks sell AAPL 1", "You must wait");
        // With only cooling AAPL left, sellall sells nothing.
        run("Steve: stocks sellall", "Steve <- [Stocks] All of your stocks are on cooldown.");
    }

    @Test
    void checkTellsThePrice() {
        start();
        // The console may check prices, and the symbol is upper-cased.
        run("stocks check tsla", "CONSOLE <- [Stocks] TSLA is worth $175.30 a share.");
    }

    @Test
    void refusals() throws IOException {
        // The whitelist wins over the blacklist while it is enabled.
        writeConfig(COOLDOWN + "  max-trade-value: 1000.0\n  whitelist-enabled: true\n"
                + "  whitelist:\n    - aapl\n    - GOOGL\n"
                + "  blacklist-enabled: true\n  blacklist:\n    - AAPL\n");
        start();
        join("Steve", 300);

        // MSFT is not on the whitelist.
        run("Steve: stocks buy MSFT 1", "Steve <- [Stocks] That stock cannot be traded here.");
        run("Steve: stocks buy AAPL 1", "You bought 1 shares of AAPL for $190.25.");
        // 300 - 190.25 = 109.75 is left, less than one more share.
        run("Steve: stocks buy AAPL 1", "Steve <- [Stocks] You need $190.25 to buy these shares.");
        run("bal Steve", "bal Steve = 109.75");
        run("Steve: stocks sell AAPL 1", "Steve <- [Stocks] You must wait");
        run("Steve: stocks sell AAPL 2", "Steve <- [Stocks] You do not have 2 shares of AAPL.");
        // 10 x 140.10 = 1401.00 is over the 1000.00 limit.
        run("Steve: stocks buy GOOGL 10", "Steve <- [Stocks] A single trade cannot be worth more than $1000.00.");
        // The limit holds for a sale too, and nothing is sold.
        run("stocks give Steve GOOGL 10", "You gave Steve");
        run("Steve: stocks sell GOOGL 10", "A single trade cannot be worth more than $1000.00.");
        // 109.75 + 140.10 = 249.85.
        run("Steve: stocks sell GOOGL 1", "You sold 1 shares of GOOGL for $140.10.");
        // Of the 10 given shares, 9 remain after the sale of one.
        run("Steve: stocks sell GOOGL 10", "You do not have 10 shares of GOOGL.");
        run("bal Steve", "bal Steve = 249.85");

        // No whitelist now, so the blacklist alone decides.
        writeConfig("  blacklist-enabled: true\n  blacklist:\n    - TSLA\n");
        restart();
        join("Steve", 300);
        run("Steve: stocks buy tsla 1", "Steve <- [Stocks] That stock cannot be traded here.");
        // A refused buy takes no money.
        run("bal Steve", "bal Steve = 300.00");

        // The error names the symbol and says why, not which exception the lookup threw.
        String unknown = run("Steve: stocks buy ZZZZ 1", "Steve <- [Stocks] Could not retrieve ZZZZ: ");
        assertFalse(unknown.contains("out of bounds"), unknown);
    }

    @Test
    void saleAppliesANewSplitOnceToEveryHolder() throws IOException {
        // Adds a second AAPL split with ratio 0.5, dated far in the future.
        replaceInMarket("\"ratio\": 0.25}", "\"ratio\": 0.25}, {\"exDate\": \"2099-01-01\", \"ratio\": 0.5}");
        start();
        join("Steve", 0);
        join("Alex", 0);
        run("stocks give Steve AAPL 2", "You gave Steve");
        run("stocks give Alex AAPL 3", "You gave Alex");
        // Alex is offline when Steve's sale applies the split.
        run("quit Alex", "Alex");

        // 2 shares become 4 before the sale; the second sale finds the split already applied.
        run("Steve: stocks sell AAPL 1", "You sold 1 shares of AAPL");
        run("Steve: stocks sell AAPL 1", "You sold 1 shares of AAPL");
        String held = run("Steve: stocks portfolio", "Steve inv [0] EMERALD x1 \"AAPL\"");
        // 2 shares become 4, less two sales is 2. Applying the split again on the second sale
        // would give (4 - 1) x 2 - 1 = 5.
        assertTrue(held.contains("| Shares: 2 |"), held);

        join("Alex", 0);
        // The mark makes await match only output after this point.
        int mark = server.mark();
        server.console("Alex: stocks portfolio");
        // Alex's 3 shares, split while he was offline, show as 6 when he rejoins.
        await(mark, "Alex inv [0] EMERALD x1 \"AAPL\" | Company: Apple Inc. | Price: $190.25 | Change: +1.23% | Shares: 6 |");
    }

    @Test
    void saleAppliesASplitDatedAfterTheLastCheck() throws IOException {
        // AAPL was last checked four days ago, and split two days ago.
        Files.write(root.resolve("plugins/Stocks/stock-splits.yml"), ("AAPL:\n  last-checked: "
                + (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)) + "\n").getBytes(StandardCharsets.UTF_8));
        // The 2020 split is replaced by one two UTC days ago, newer than the last check.
        replaceInMarket("{\"exDate\": \"2020-08-31\", \"ratio\": 0.25}",
                "{\"exDate\": \"" + LocalDate.now(ZoneOffset.UTC).minusDays(2) + "\", \"ratio\": 0.5}");
        start();
        join("Steve", 0);
        run("stocks give Steve AAPL 2", "You gave Steve");
        run("Steve: stocks sell AAPL 1", "You sold 1 shares of AAPL");
        String held = run("Steve: stocks portfolio", "Steve inv [0] EMERALD x1 \"AAPL\"");
        // 2 shares become 4 through the split, and the sale leaves 3.
        assertTrue(held.contains("| Shares: 3 |"), held);
    }

    private void replaceInMarket(String target, String replacement) throws IOException {
        String json = new String(Files.readAllBytes(marketFile), StandardCharsets.UTF_8);
        // String.replace changes every literal match. If the target is absent, the file is written
        // back unchanged.
        Files.write(marketFile, json.replace(target, replacement).getBytes(StandardCharsets.UTF_8));
    }

    private void setAaplPrice(String price) throws IOException {
        String json = new String(Files.readAllBytes(marketFile), StandardCharsets.UTF_8);
        // Only the first price followed by the 0.0123 change is rewritten, which the tests take to
        // be AAPL's. replaceFirst reads "$" and "\" in its replacement specially, and the prices
        // passed here hold only digits and a dot.
        json = json.replaceFirst("\"latestPrice\": [0-9.]+, \"changePercent\": 0.0123", "\"latestPrice\": " + price + ", \"changePercent\": 0.0123");
        Files.write(marketFile, json.getBytes(StandardCharsets.UTF_8));
    }
}
