// Part of the stand-in server program in stubs/: not the real Paper server.
package io.lorrelin.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/** An in-memory economy with two decimal places, as an economy plug-in would register. */
final class StandInEconomy implements Economy {
    private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();

    @Override
    public int fractionalDigits() {
        return 2;
    }

    @Override
    public synchronized boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()).compareTo(money(amount)) >= 0;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        BigDecimal current = balance(player.getUniqueId());
        if (amount < 0) {
            return new EconomyResponse(ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (current.compareTo(money(amount)) < 0) {
            return new EconomyResponse(ResponseType.FAILURE, "Insufficient funds");
        }
        return set(player.getUniqueId(), current.subtract(money(amount)));
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        BigDecimal current = balance(player.getUniqueId());
        if (amount < 0) {
            return new EconomyResponse(ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        return set(player.getUniqueId(), current.add(money(amount)));
    }

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balance(player.getUniqueId()).doubleValue();
    }

    @Override
    public String format(double amount) {
        return "$" + money(amount).toPlainString();
    }

    /**
     * Not part of Vault's Economy interface: it sets a balance directly, rounded half-even to two
     * places, so 1.005 is stored as 1.00.
     */
    synchronized void setBalance(UUID player, BigDecimal amount) {
        balances.put(player, amount.setScale(2, RoundingMode.HALF_EVEN));
    }

    synchronized BigDecimal balance(UUID player) {
        return balances.getOrDefault(player, BigDecimal.ZERO.setScale(2));
    }

    private EconomyResponse set(UUID player, BigDecimal balance) {
        balances.put(player, balance);
        return new EconomyResponse(ResponseType.SUCCESS, "");
    }

    private static BigDecimal money(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_EVEN);
    }
}
