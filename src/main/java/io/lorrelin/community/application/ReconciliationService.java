/*
 * Lets an administrator settle records left ambiguous. Each method maps the chosen resolution to
 * the matching store call with the actor and the current time. A confirmed withdrawal is then
 * finalized at once.
 */
package io.lorrelin.community.application;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

/** Administrative resolution of ambiguous external outcomes. */
public final class ReconciliationService {
    private final MarketStore store;
    private final Clock clock;
    private final Supplier<UUID> ids;

    public ReconciliationService(MarketStore store, Clock clock, Supplier<UUID> ids) {
        this.store = Objects.requireNonNull(store, "store");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.ids = Objects.requireNonNull(ids, "ids");
    }

    public boolean resolveTransaction(
            UUID transactionId, TransactionResolution resolution, UUID actorId) {
        Objects.requireNonNull(transactionId, "transactionId");
        Objects.requireNonNull(resolution, "resolution");
        // A failed withdrawal ends here; nothing is finalized.
        if (resolution == TransactionResolution.NOT_WITHDRAWN) {
            return store.reconcileAmbiguousTransactionAsFailed(
                    transactionId, actorId, clock.instant());
        }
        // Finalization runs only when the store accepts the withdrawn verdict, for example when
        // the transaction is actually ambiguous; otherwise the result is false.
        if (!store.reconcileAmbiguousTransactionAsWithdrawn(
                transactionId, actorId, clock.instant())) {
            return false;
        }
        return store.finalizePurchase(transactionId, ids.get(), ids.get(), clock.instant());
    }

    public boolean resolveDelivery(
            UUID deliveryId, ExternalResolution resolution, UUID actorId) {
        // Only COMPLETED maps to true, so any other value, including null, is passed on as not
        // completed; the same mapping applies to payouts and listings.
        return store.reconcileAmbiguousDelivery(
                deliveryId, resolution == ExternalResolution.COMPLETED, actorId, clock.instant());
    }

    public boolean resolvePayout(
            UUID payoutId, ExternalResolution resolution, UUID actorId) {
        return store.reconcileAmbiguousPayout(
                payoutId, resolution == ExternalResolution.COMPLETED, actorId, clock.instant());
    }

    public boolean resolveListing(
            UUID listingId, ListingResolution resolution, UUID actorId) {
        return store.reconcileAmbiguousListing(
                listingId, resolution == ListingResolution.ESCROWED, actorId, clock.instant());
    }
}
