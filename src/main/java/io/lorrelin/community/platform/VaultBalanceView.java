/*
 * Answers the market view's balance request by asking the Vault economy for the player's balance
 * and formatting it with the economy's own format. The lookup runs through the scheduler bridge's
 * global method, and the future it returns is handed back unchanged.
 */
package io.lorrelin.community.platform;

import io.lorrelin.community.ui.MarketBalanceView;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Server;

/** The player's balance as the economy provider formats it. */
public final class VaultBalanceView implements MarketBalanceView {
  private final Economy economy;
  private final Server server;
  private final PaperSchedulerBridge scheduler;

  public VaultBalanceView(Economy economy, Server server, PaperSchedulerBridge scheduler) {
    this.economy = Objects.requireNonNull(economy, "economy");
    this.server = Objects.requireNonNull(server, "server");
    this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
  }

  /**
   * The player is resolved with getOfflinePlayer, so the lookup does not need the player to be
   * online.
   */
  @Override
  public CompletableFuture<String> formattedBalance(UUID playerId) {
    // Vault is called on the global scheduler, as VaultEconomyPort does.
    return scheduler.global(() -> economy.format(economy.getBalance(server.getOfflinePlayer(playerId))));
  }
}
