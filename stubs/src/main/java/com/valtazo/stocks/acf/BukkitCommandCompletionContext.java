// Stand-in for the ACF command framework (relocated): what a completion handler is told about the request.
package com.valtazo.stocks.acf;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BukkitCommandCompletionContext {

    private final CommandSender sender;
    private final String input;

    BukkitCommandCompletionContext(CommandSender sender, String input) {
        this.sender = sender;
        this.input = input;
    }

    /** The issuer as a player, or null for the console. */
    public Player getPlayer() {
        return sender instanceof Player ? (Player) sender : null;
    }

    public CommandSender getSender() {
        return sender;
    }

    /** The text typed so far for the argument being completed. */
    public String getInput() {
        return input;
    }
}
