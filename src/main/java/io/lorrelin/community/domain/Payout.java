/*
 * Immutable record of money owed to a recipient for a transaction. pending starts it in PENDING
 * with equal timestamps. withState returns a copy with a new state and updatedAt, while id, amount
 * and createdAt stay unchanged.
 */
package io.lorrelin.community.domain;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record Payout(UUID id, UUID transactionId, UUID recipientId, MoneyAmount amount, PayoutState state,
        Instant createdAt, Instant updatedAt) {
    /**
     * Every field is required, transactionId included; MoneyAmount already ensures the amount is
     * positive.
     */
    public Payout {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(transactionId, "transactionId");
        Objects.requireNonNull(recipientId, "recipientId");
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(updatedAt, "updatedAt");
    }

    public static Payout pending(UUID id, UUID transactionId, UUID recipientId, MoneyAmount amount, Instant now) {
        return new Payout(id, transactionId, recipientId, amount, PayoutState.PENDING, now, now);
    }

    public Payout withState(PayoutState newState, Instant now) {
        return new Payout(id, transactionId, recipientId, amount, newState, createdAt, now);
    }
}
