package io.lorrelin.community.domain;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * A purchase of one listing by one buyer, from reservation to finalization. Every component is
 * required.
 */
public record MarketTransaction(UUID id, UUID listingId, UUID buyerId, UUID sellerId, MoneyAmount amount,
        TransactionState state, Instant createdAt, Instant updatedAt) {
    public MarketTransaction {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(listingId, "listingId");
        Objects.requireNonNull(buyerId, "buyerId");
        Objects.requireNonNull(sellerId, "sellerId");
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(updatedAt, "updatedAt");
    }

    /**
     * Starts RESERVED, with createdAt and updatedAt both set to now.
     */
    public static MarketTransaction reserved(UUID id, UUID listingId, UUID buyerId, UUID sellerId,
            MoneyAmount amount, Instant now) {
        return new MarketTransaction(id, listingId, buyerId, sellerId, amount, TransactionState.RESERVED, now, now);
    }
}
