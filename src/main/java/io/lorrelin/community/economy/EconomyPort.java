/*
 * Player balance abstraction: only withdraw must be implemented, and deposit reports failure
 * unless overridden.
 */
package io.lorrelin.community.economy;

import io.lorrelin.community.domain.MoneyAmount;

import java.util.UUID;

@FunctionalInterface
public interface EconomyPort {
    EconomyResult withdraw(UUID playerId, MoneyAmount amount);

    default EconomyResult deposit(UUID playerId, MoneyAmount amount) {
        return EconomyResult.failure("deposit not implemented");
    }
}
