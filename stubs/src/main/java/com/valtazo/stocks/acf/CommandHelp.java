// Stand-in for the ACF command framework (relocated): the help listing of a root command's subcommands.
package com.valtazo.stocks.acf;

import org.bukkit.command.CommandSender;

public class CommandHelp {

    private final BukkitCommandManager manager;
    private final BukkitRootCommand root;
    private final CommandSender issuer;

    CommandHelp(BukkitCommandManager manager, BukkitRootCommand root, CommandSender issuer) {
        this.manager = manager;
        this.root = root;
        this.issuer = issuer;
    }

    /**
     * Sends one line per subcommand the issuer may use, in name order, e.g.
     * "/stocks buy [symbol] [shares] - Buy shares of a stock".
     */
    public void showHelp() {
        // ACF splits help into pages. This stub sends every entry at once.
        for (RegisteredCommand command : root.getHelpEntries()) {
            if (!command.canUse(issuer)) {
                continue;
            }

            String syntax = command.getSyntax();
            String description = command.getDescription();
            manager.sendMessage(issuer, MessageType.HELP, MessageKeys.HELP_FORMAT,
                    "{command}", root.getName() + " " + command.getName(),
                    "{syntax}", syntax.isEmpty() ? "" : " <c2>" + syntax + "</c2>",
                    "{description}", description.isEmpty() ? "" : " <c3>- " + description + "</c3>");
        }
    }
}
