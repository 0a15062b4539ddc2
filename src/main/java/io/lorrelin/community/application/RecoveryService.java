/*
 * Scans the store for operations stuck mid-way and moves each into a settled or reviewable state
 * without calling the economy or inventory. Reservations not yet withdrawn are released. Withdrawn
 * transactions are finalized. In-progress withdrawals, deliveries and payouts, and listings still
 * being created, are marked ambiguous. A RecoveryReport returns the counts.
 */
package io.lorrelin.community.application;

import io.lorrelin.community.domain.Delivery;
import io.lorrelin.community.domain.DeliveryState;
import io.lorrelin.community.domain.Listing;
import io.lorrelin.community.domain.ListingState;
import io.lorrelin.community.domain.MarketTransaction;
import io.lorrelin.community.domain.Payout;
import io.lorrelin.community.domain.PayoutState;
import io.lorrelin.community.domain.TransactionState;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

/** Recovers interrupted operations without issuing external calls. */
public final class RecoveryService {
    private final MarketStore store;
    private final Clock clock;
    private final Supplier<UUID> ids;
    /**
     * Caps each of the six queries separately, so the default of 1000 lets one pass touch up to
     * 6000 records; a larger backlog needs repeated calls.
     */
    private final int batchSize;

    public RecoveryService(MarketStore store, Clock clock, Supplier<UUID> ids) {
        this(store, clock, ids, 1_000);
    }

    public RecoveryService(MarketStore store, Clock clock, Supplier<UUID> ids, int batchSize) {
        this.store = Objects.requireNonNull(store, "store");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.ids = Objects.requireNonNull(ids, "ids");
        // The bounds are inclusive: 1 and 10000 are accepted, while 0 or 10001 throw.
        if (batchSize < 1 || batchSize > 10_000) {
            throw new IllegalArgumentException("batchSize must be between 1 and 10000");
        }
        this.batchSize = batchSize;
    }

    public RecoveryReport recoverInterruptedOperations() {
        // One timestamp is shared by every change in the pass.
        Instant now = clock.instant();
        int released = 0;
        int finalized = 0;
        int ambiguousTx = 0;
        int ambiguousDelivery = 0;
        int ambiguousPayout = 0;
        int ambiguousCreating = 0;
        // Counters rise only when the store call returns true, so a record that is found but no
        // longer in the expected state is skipped without being counted.
        for (MarketTransaction tx : store.findTransactionsByState(TransactionState.RESERVED, batchSize)) {
            if (store.failAndRelease(tx.id(), "RECOVERY_PRE_WITHDRAW", now)) {
                released++;
            }
        }
        // The withdrawal may or may not have reached the economy, so these are never released,
        // matching the exception branch in PurchaseService.
        for (MarketTransaction tx : store.findTransactionsByState(TransactionState.WITHDRAW_IN_PROGRESS, batchSize)) {
            if (store.markTransactionAmbiguous(tx.id(), "restart during external withdrawal", now)) {
                ambiguousTx++;
            }
        }
        // The debit is already recorded, so finalizing needs no new payment.
        for (MarketTransaction tx : store.findTransactionsByState(TransactionState.WITHDRAWN, batchSize)) {
            if (store.finalizePurchase(tx.id(), ids.get(), ids.get(), now)) {
                finalized++;
            }
        }
        for (Delivery delivery : store.findDeliveriesByState(DeliveryState.IN_PROGRESS, batchSize)) {
            if (store.markDeliveryAmbiguous(delivery.id(), "restart during inventory delivery", now)) {
                ambiguousDelivery++;
            }
        }
        for (Payout payout : store.findPayoutsByState(PayoutState.IN_PROGRESS, batchSize)) {
            if (store.markPayoutAmbiguous(payout.id(), "restart during economy deposit", now)) {
                ambiguousPayout++;
            }
        }
        for (Listing listing : store.findListingsByState(ListingState.CREATING, batchSize)) {
            if (store.markListingAmbiguous(listing.id(), "restart during inventory escrow", now)) {
                ambiguousCreating++;
            }
        }
        return new RecoveryReport(
                released, finalized, ambiguousTx, ambiguousDelivery,
                ambiguousPayout, ambiguousCreating);
    }
}
