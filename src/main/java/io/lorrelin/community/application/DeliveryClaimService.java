/*
 * Claims a pending item delivery for its recipient in three steps: acquire it in the store, insert
 * the stored item bytes into the recipient's inventory, then complete or release it in the store.
 * Outcomes the code cannot settle mark the delivery ambiguous instead of releasing it. These are
 * an exception from the inventory, an ambiguous adapter answer, and a completion write that fails
 * after the item went in.
 */
package io.lorrelin.community.application;

import io.lorrelin.community.domain.Delivery;

import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class DeliveryClaimService {

    private final MarketStore store;
    private final InventoryPort inventory;
    private final Clock clock;

    public DeliveryClaimService(MarketStore store, InventoryPort inventory, Clock clock) {
        this.store = Objects.requireNonNull(store, "store");
        this.inventory = Objects.requireNonNull(inventory, "inventory");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public ClaimResult claim(UUID recipientId, UUID deliveryId) {
        // An empty result ends the claim before the inventory is touched; an acquired delivery is
        // later released, completed or marked ambiguous.
        Optional<Delivery> acquired = store.acquireDelivery(deliveryId, recipientId, clock.instant());
        if (acquired.isEmpty()) {
            return ClaimResult.of(ClaimStatus.NOT_AVAILABLE, deliveryId, "delivery is not pending");
        }

        InventoryInsertResult result;
        try {
            result = inventory.insertWholeStack(recipientId, acquired.get().itemBytes());
        } catch (RuntimeException exception) {
            store.markDeliveryAmbiguous(
                deliveryId, "inventory exception: " + safeMessage(exception), clock.instant()
            );
            return ClaimResult.of(ClaimStatus.AMBIGUOUS, deliveryId, "inventory result is uncertain");
        }

        return switch (result) {
            // If the item went in but completion returns false, the record no longer matches the
            // inventory, so it is marked ambiguous rather than left acquired.
            case INSERTED -> store.completeDelivery(deliveryId, recipientId, clock.instant())
                ? ClaimResult.of(ClaimStatus.SUCCESS, deliveryId, "")
                : ambiguousAfterInsert(deliveryId);
            // FULL and UNAVAILABLE mean nothing was inserted, so releasing the delivery returns it
            // for a later claim.
            case FULL -> {
                store.releaseDelivery(deliveryId, recipientId, clock.instant());
                yield ClaimResult.of(ClaimStatus.INVENTORY_FULL, deliveryId,
                    "inventory has no capacity for the whole stack");
            }
            case UNAVAILABLE -> {
                store.releaseDelivery(deliveryId, recipientId, clock.instant());
                yield ClaimResult.of(ClaimStatus.NOT_AVAILABLE, deliveryId, "player unavailable");
            }
            case AMBIGUOUS -> ambiguous(deliveryId, "inventory adapter reported ambiguous result");
        };
    }

    private ClaimResult ambiguousAfterInsert(UUID id) {
        return ambiguous(id, "item inserted but durable completion failed");
    }

    private ClaimResult ambiguous(UUID id, String reason) {
        store.markDeliveryAmbiguous(id, reason, clock.instant());
        return ClaimResult.of(ClaimStatus.AMBIGUOUS, id, reason);
    }

    /**
     * Falls back to the exception's simple class name, so a RuntimeException thrown without a
     * message is recorded as "RuntimeException".
     */
    private static String safeMessage(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }
}
