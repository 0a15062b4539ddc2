/*
 * Looks up a player's balance as display text, delivered later through a CompletableFuture.
 */
package io.lorrelin.community.ui;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Read-only formatted balance lookup. */
@FunctionalInterface
public interface MarketBalanceView {
  CompletableFuture<String> formattedBalance(UUID playerId);
}
