// Stand-in for the Vault economy API, written from the plug-in's calls; not the real Vault.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy plug-in's accounts, as Vault hands them on. */
public interface Economy {
    /** Decimal places the economy keeps; -1 when it keeps any. */
    int fractionalDigits();

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    double getBalance(OfflinePlayer player);

    String format(double amount);
}
