// Stand-in for Vault: net.milkbowl.vault.economy.Economy (the OfflinePlayer members the plugin calls).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    boolean isEnabled();

    String getName();

    String format(double amount);

    boolean hasAccount(OfflinePlayer player);

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
