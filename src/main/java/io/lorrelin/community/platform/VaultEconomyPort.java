/*
 * Moves money into and out of a player's account through a Vault Economy and reports each outcome
 * as an EconomyResult. withdraw and deposit each wrap their work in a Callable, which await hands
 * to the global scheduler of the bridge and then waits on with join, so the Vault calls run there
 * while the calling thread blocks. Inside the callable, the amount is first checked against the
 * provider's fractional digits. Only then is the UUID resolved to an OfflinePlayer and the amount
 * converted to a double for Vault.
 */
package io.lorrelin.community.platform;

import io.lorrelin.community.domain.MoneyAmount;
import io.lorrelin.community.economy.EconomyPort;
import io.lorrelin.community.economy.EconomyResult;
import io.lorrelin.community.economy.VaultAmountRules;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;

/** Vault-backed economy adapter. */
public final class VaultEconomyPort implements EconomyPort {
  private final Economy economy;
  private final Server server;
  private final PaperSchedulerBridge scheduler;

  public VaultEconomyPort(Economy economy, Server server, PaperSchedulerBridge scheduler) {
    this.economy = Objects.requireNonNull(economy, "economy");
    this.server = Objects.requireNonNull(server, "server");
    this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
  }

  @Override
  public EconomyResult withdraw(UUID playerId, MoneyAmount amount) {
    return await(
        () -> {
          // The check runs before asVaultDouble, so an amount the provider cannot hold exactly
          // yields a failure result and no Vault balance call is made.
          if (!VaultAmountRules.supports(amount, economy.fractionalDigits())) {
            return EconomyResult.failure("amount is not exactly supported by the economy provider");
          }
          OfflinePlayer player = server.getOfflinePlayer(playerId);
          double value = asVaultDouble(amount);
          // The balance check comes before the withdrawal, so a short balance yields
          // insufficientFunds, kept apart from a provider refusal.
          if (!economy.has(player, value)) {
            return EconomyResult.insufficientFunds("insufficient funds");
          }
          EconomyResponse response = economy.withdrawPlayer(player, value);
          // A provider refusal passes Vault's errorMessage through as the failure reason.
          return response.transactionSuccess()
              ? EconomyResult.success()
              : EconomyResult.failure(response.errorMessage);
        });
  }

  @Override
  public EconomyResult deposit(UUID playerId, MoneyAmount amount) {
    return await(
        () -> {
          if (!VaultAmountRules.supports(amount, economy.fractionalDigits())) {
            return EconomyResult.failure("amount is not exactly supported by the economy provider");
          }
          OfflinePlayer player = server.getOfflinePlayer(playerId);
          EconomyResponse response = economy.depositPlayer(player, asVaultDouble(amount));
          return response.transactionSuccess()
              ? EconomyResult.success()
              : EconomyResult.failure(response.errorMessage);
        });
  }

  // Runs the Vault call on the global scheduler and blocks for its result.
  private EconomyResult await(Callable<EconomyResult> operation) {
    try {
      return scheduler.global(operation).join();
    } catch (CompletionException exception) {
      Throwable cause = exception.getCause();
      // Runtime causes, such as the IllegalArgumentException from asVaultDouble, are rethrown as
      // they are. Checked causes are wrapped in IllegalStateException.
      if (cause instanceof RuntimeException runtime) {
        throw runtime;
      }
      throw new IllegalStateException("Vault operation failed", cause);
    }
  }

  private static double asVaultDouble(MoneyAmount amount) {
    double value = amount.value().doubleValue();
    // Infinite, NaN, zero and negative values throw; for example an amount of 0 escapes as an
    // exception, not as a failure result.
    if (!Double.isFinite(value) || value <= 0.0) {
      throw new IllegalArgumentException("amount cannot be represented by Vault");
    }
    return value;
  }
}
