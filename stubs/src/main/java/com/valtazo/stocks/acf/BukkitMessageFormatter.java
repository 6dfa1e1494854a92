// Stand-in for the ACF command framework (relocated): colours a message with up to three colours.
package com.valtazo.stocks.acf;

import org.bukkit.ChatColor;

/**
 * The first colour starts the message; {@code <cN>} switches to colour N and {@code </cN>} back to
 * the first colour.
 */
public class BukkitMessageFormatter {

    private final ChatColor[] colors;

    public BukkitMessageFormatter(ChatColor... colors) {
        this.colors = colors.clone();
    }

    public ChatColor getColor(int index) {
        if (colors.length == 0) {
            return ChatColor.WHITE;
        }

        // Missing colours fall back to the last one given.
        return colors[Math.min(Math.max(index, 1), colors.length) - 1];
    }

    public String format(String message) {
        String first = getColor(1).toString();
        String result = message;

        for (int i = 1; i <= 3; i++) {
            result = result.replace("<c" + i + ">", getColor(i).toString()).replace("</c" + i + ">", first);
        }

        return first + result;
    }
}
