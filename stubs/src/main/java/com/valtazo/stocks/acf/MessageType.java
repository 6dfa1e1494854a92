// Stand-in for the ACF command framework (relocated): the kinds of messages, each with its own colours.
package com.valtazo.stocks.acf;

import org.bukkit.ChatColor;

public enum MessageType {
    INFO(ChatColor.GREEN, ChatColor.WHITE, ChatColor.GRAY),
    SYNTAX(ChatColor.YELLOW, ChatColor.WHITE, ChatColor.GRAY),
    ERROR(ChatColor.RED, ChatColor.WHITE, ChatColor.GRAY),
    HELP(ChatColor.AQUA, ChatColor.WHITE, ChatColor.GRAY);

    private final ChatColor[] defaultColors;

    MessageType(ChatColor... defaultColors) {
        this.defaultColors = defaultColors;
    }

    BukkitMessageFormatter defaultFormatter() {
        return new BukkitMessageFormatter(defaultColors);
    }
}
