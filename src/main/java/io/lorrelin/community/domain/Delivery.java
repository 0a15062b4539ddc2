/*
 * Immutable record of one item owed to a recipient, holding the serialized item bytes, the reason
 * and a progress state. pending starts a record in PENDING with equal timestamps. withState
 * returns a copy with a new state and updatedAt, keeping id and createdAt.
 */
package io.lorrelin.community.domain;

import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public record Delivery(UUID id, UUID transactionId, UUID recipientId, byte[] itemBytes, DeliveryReason reason,
        DeliveryState state, Instant createdAt, Instant updatedAt) {
    public Delivery {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(recipientId, "recipientId");
        // The array is copied before the emptiness check, so later changes to the caller's array
        // cannot reach this record. A null array fails in requireNonNull before its length is
        // read. transactionId is not checked and may be null.
        itemBytes = Arrays.copyOf(Objects.requireNonNull(itemBytes, "itemBytes"), itemBytes.length);
        if (itemBytes.length == 0) {
            throw new IllegalArgumentException("item bytes must not be empty");
        }
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(updatedAt, "updatedAt");
    }

    @Override
    public byte[] itemBytes() {
        // Returns a fresh copy on each call so callers cannot change the stored bytes.
        return Arrays.copyOf(itemBytes, itemBytes.length);
    }

    public static Delivery pending(UUID id, UUID transactionId, UUID recipientId, byte[] itemBytes,
            DeliveryReason reason, Instant now) {
        return new Delivery(id, transactionId, recipientId, itemBytes, reason, DeliveryState.PENDING, now, now);
    }

    public Delivery withState(DeliveryState newState, Instant now) {
        return new Delivery(id, transactionId, recipientId, itemBytes, reason, newState, createdAt, now);
    }
}
