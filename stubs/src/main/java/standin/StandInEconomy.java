// Stand-in for an economy plugin behind Vault: balances in memory, keyed by player UUID.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {

    private final Map<UUID, BigDecimal> balances = new HashMap<>();

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public String format(double amount) {
        return "$" + String.format(Locale.ROOT, "%.2f", amount);
    }

    @Override
    public synchronized boolean hasAccount(OfflinePlayer player) {
        return balances.containsKey(player.getUniqueId());
    }

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balance(player.getUniqueId()).doubleValue();
    }

    @Override
    public synchronized boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()).compareTo(BigDecimal.valueOf(amount)) >= 0;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        BigDecimal balance = balance(player.getUniqueId());
        if (amount < 0)
            return new EconomyResponse(0, balance.doubleValue(), ResponseType.FAILURE, "Cannot withdraw negative funds");
        BigDecimal after = balance.subtract(BigDecimal.valueOf(amount));
        if (after.signum() < 0)
            return new EconomyResponse(0, balance.doubleValue(), ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), after);
        return new EconomyResponse(amount, after.doubleValue(), ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        BigDecimal balance = balance(player.getUniqueId());
        if (amount < 0)
            return new EconomyResponse(0, balance.doubleValue(), ResponseType.FAILURE, "Cannot deposit negative funds");
        BigDecimal after = balance.add(BigDecimal.valueOf(amount));
        balances.put(player.getUniqueId(), after);
        return new EconomyResponse(amount, after.doubleValue(), ResponseType.SUCCESS, null);
    }

    public synchronized void setBalance(UUID uuid, double amount) {
        balances.put(uuid, BigDecimal.valueOf(amount));
    }

    public synchronized String formatBalance(UUID uuid) {
        return balance(uuid).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private BigDecimal balance(UUID uuid) {
        BigDecimal balance = balances.get(uuid);
        return balance == null ? BigDecimal.ZERO : balance;
    }
}
