/*
 * Tests the popular and portfolio menus of the stocks command and the buy and sell menus opened
 * from them: configured popular slots, buying and selling by clicking, and viewing another
 * player's portfolio with and without permission. Menus are seen as output lines of the form
 * "<player> inv [index] ...", and clicks are sent as "click <player> <index>" console lines.
 */
package com.valtazo.stocks;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * /stocks popular and /stocks portfolio, and the buy and sell menus their clicks open.
 */
class MenuTest extends ServerTest {

    /**
     * Slot 1 shows at index 0 and slot 45 at index 44, and the lower-case msft is listed as MSFT.
     */
    @Test
    void popularShowsConfiguredSlotsAndClickBuys() throws IOException {
        // Slots are 1-based; the symbols are normalised.
        writeConfig("popular-stocks:\n  msft:\n    slot: 1\n  TSLA:\n    slot: 45\n");
        start();
        join("Steve", 1000);

        // Both items are awaited from the same mark, so either may be printed first.
        int mark = server.mark();
        server.console("Steve: stocks popular");
        await(mark, "Steve inv [0] EMERALD x1 \"MSFT\" | Company: Microsoft Corp. | Price: $410.50 | Change: -0.42%");
        await(mark, "Steve inv [44] EMERALD x1 \"TSLA\"");
        assertFalse(String.join("\n", server.output()).contains("\"AAPL\""));

        // Clicking index 0 opens the 27-slot buy menu; index 10 buys 1 share at $410.50, leaving
        // 1000 − 410.50 = 589.50.
        run("click Steve 0", "Steve inv \"MSFT - Buy\" size 27");
        run("click Steve 10", "Steve <- [Stocks] You bought 1 shares of MSFT for $410.50.");
        run("bal Steve", "bal Steve = 589.50");
    }

    @Test
    void portfolioOwnAndOthers() {
        start();
        join("Steve", 0);
        join("Alex", 0);
        run("stocks give Steve AAPL 2", "You gave Steve");
        run("stocks give Alex MSFT 1", "You gave Alex");

        int mark = server.mark();
        server.console("Steve: stocks portfolio");
        // The shares were given, so nothing is invested, and the value is 2 × 190.25 = 380.50.
        await(mark, "Steve inv [0] EMERALD x1 \"AAPL\" | Company: Apple Inc. | Price: $190.25 | Change: +1.23%"
                + " | Shares: 2 | Invested: $0.00 | Value: $380.50");
        run("click Steve 0", "Steve inv \"AAPL - Sell\" size 27");
        // Selling 1 share from a zero balance leaves exactly the sale price, 190.25.
        run("click Steve 10", "Steve <- [Stocks] You sold 1 shares of AAPL for $190.25.");
        run("bal Steve", "bal Steve = 190.25");

        // Another player's portfolio: shown, but a click does not open their sell menu.
        mark = server.mark();
        server.console("Steve: stocks portfolio Alex");
        await(mark, "Steve inv \"Alex - Portfolio\" size 54");
        await(mark, "Steve inv [0] EMERALD x1 \"MSFT\"");
        mark = server.mark();
        // The click is sent without waiting; the reply to the next command then stands as the
        // point up to which output is scanned for any sell menu or message.
        server.console("click Steve 0");
        run("Steve: stocks check MSFT", "Steve <- [Stocks] MSFT is worth $410.50 a share.");
        List<String> after = server.output().subList(mark, server.mark());
        assertFalse(after.toString().toLowerCase().contains("sell"), after.toString());

        // With the permission removed, the same command is refused, and the check reply again
        // bounds the scan, which must find no portfolio inventory for Alex.
        run("perm Steve stocks.portfolio.others false", "= false");
        mark = server.mark();
        server.console("Steve: stocks portfolio Alex");
        await(mark, "Steve <- You do not have permission to do that.");
        run("Steve: stocks check MSFT", "worth");
        after = server.output().subList(mark, server.mark());
        assertFalse(after.toString().contains("Alex - Portfolio"), after.toString());
    }
}
