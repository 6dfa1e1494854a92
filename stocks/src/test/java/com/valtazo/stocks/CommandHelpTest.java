/*
 * Drives the stocks command through the test server's console. It covers the help listing for a
 * player and for the console, argument and permission errors, and tab completion. A line typed as
 * "Name: command" runs as that player, and that player's replies are awaited with the "Name <- "
 * prefix. Plain commands run as the console, whose replies start with "CONSOLE <- ".
 */
package com.valtazo.stocks;


import org.junit.jupiter.api.Test;

class CommandHelpTest extends ServerTest {

    /**
     * Entries with nothing after the dash are expected to end with an empty description.
     */
    private static final String[] HELP = {
        "/stocks buy [symbol] [shares] - Buy shares of a stock",
        "/stocks check [symbol] - Check the price of a stock",
        "/stocks give [player] [symbol] [shares] - ",
        "/stocks giveall [symbol] [shares] - ",
        "/stocks popular - View stocks that are popular",
        "/stocks portfolio [player] - ",
        "/stocks sell [symbol] [shares] - Sell shares of a stock",
        "/stocks sellall - ",
        "/stocks split [symbol] [divisor] - ",
        "/stocks take [player] [symbol] [shares] - ",
        "/stocks takeall [symbol] [shares] - ",
    };

    @Test
    void helpListsEverySubcommandWithItsSyntax() {
        start();
        join("Steve", 0);
        assertHelp("Steve: stocks help", "Steve <- ");
        // The bare command with no subcommand also prints the full help, here to the console.
        assertHelp("stocks", "CONSOLE <- ");
    }

    private void assertHelp(String line, String to) {
        int mark = server.mark();
        server.console(line);
        for (String entry : HELP)
            await(mark, to + entry);
    }

    @Test
    void wrongArgumentsAreAnsweredWithTheSyntax() {
        start();
        join("Steve", 10000);
        int mark = server.mark();
        // A non-numeric share count gives two replies: first the parse error, then the usage line.
        server.console("Steve: stocks buy AAPL abc");
        await(mark, "Steve <- abc is not a number.");
        await(mark, "Steve <- Usage: /stocks buy [symbol] [shares]");

        mark = server.mark();
        server.console("Steve: stocks sell MSFT");
        await(mark, "Steve <- Not enough arguments.");
        await(mark, "Steve <- Usage: /stocks sell [symbol] [shares]");

        // The console is refused, because buying needs a player.
        run("stocks buy AAPL 1", "CONSOLE <- Only players can use this command.");

        run("perm Steve stocks.buy false", "perm Steve stocks.buy = false");
        run("Steve: stocks buy AAPL 1", "Steve <- You do not have permission to do that.");
        // A permission on an argument: another player's portfolio.
        join("Alex", 0);
        // Only the permission for other players' portfolios is removed, so the refusal comes from
        // the player argument.
        run("perm Steve stocks.portfolio.others false", "perm Steve");
        run("Steve: stocks portfolio Alex", "Steve <- You do not have permission to do that.");
    }

    @Test
    void tabCompletesSubcommandsAndOwnedSymbols() {
        start();
        join("Steve", 0);
        join("Alex", 0);
        // help is completed as a subcommand even though it is not an entry in HELP.
        run("tab Steve stocks ", "tab -> [buy, check, give, giveall, help, popular, portfolio, sell, sellall, split, take, takeall]");
        run("tab Steve stocks s", "tab -> [sell, sellall, split]");
        run("stocks give Steve MSFT 3", "You gave Steve");
        run("stocks give Steve AAPL 1", "You gave Steve");
        // Symbols complete from Steve's own holdings, in the order they were given; Alex owns
        // nothing and gets an empty list.
        run("tab Steve stocks sell ", "tab -> [MSFT, AAPL]");
        // The lower-case m completes to MSFT, so the prefix match ignores case.
        run("tab Steve stocks check m", "tab -> [MSFT]");
        run("tab Alex stocks sell ", "tab -> []");
    }
}
