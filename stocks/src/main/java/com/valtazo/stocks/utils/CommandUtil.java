/*
 * Static helpers for command handling: rejecting share counts of zero or below with a configured
 * message, finding the owner of a stock profile by UUID, and messaging a player only while they
 * are online.
 */
package com.valtazo.stocks.utils;

import com.valtazo.stocks.api.core.IPlayerStockData;
import com.valtazo.stocks.messages.MessageBuilder;
import com.valtazo.stocks.messages.Messages;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandUtil {

    /**
     * Tells the sender when the shares are 0 or less.
     *
     * @return true if the shares are not valid
     */
    public static boolean notValidShares(double shares, CommandSender sender) {
        if (shares <= 0) {
            sender.sendMessage(new MessageBuilder(Messages.INCORRECT_SHARES).build());
            return true;
        }

        return false;
    }

    /**
     * Bukkit.getOfflinePlayer gives a player object for any UUID, including one that has never
     * joined.
     */
    public static OfflinePlayer getOwner(IPlayerStockData playerData) {
        return Bukkit.getOfflinePlayer(playerData.getUuid());
    }

    /**
     * Bukkit.getPlayer is null for a player who is not on the server, so nothing is sent then.
     */
    public static void sendMessageIfOnline(UUID uuid, String message) {
        Player player = Bukkit.getPlayer(uuid);

        if (player != null && player.isOnline())
            player.sendMessage(message);
    }

}
