/*
 * Runs one purchase as a chain of durable checkpoints around a single external withdrawal: reserve
 * the listing, move RESERVED to WITHDRAW_IN_PROGRESS, call the economy, move to WITHDRAWN, then
 * finalize. Because each state is stored before the next step, any failure before the withdrawal
 * is released as safe, while a failure during or after it is marked ambiguous or left WITHDRAWN.
 * RecoveryService and ReconciliationService then pick these records up. Time and ids come from the
 * injected clock and supplier.
 */
package io.lorrelin.community.application;

import io.lorrelin.community.domain.MarketTransaction;
import io.lorrelin.community.domain.TransactionState;
import io.lorrelin.community.economy.EconomyPort;
import io.lorrelin.community.economy.EconomyResult;
import io.lorrelin.community.economy.EconomyStatus;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

/** Orchestrates reservation, debit, and finalization for purchases. */
public final class PurchaseService {
    private final MarketStore store;
    private final EconomyPort economy;
    private final Clock clock;
    private final Supplier<UUID> ids;

    public PurchaseService(MarketStore store, EconomyPort economy, Clock clock, Supplier<UUID> ids) {
        this.store = Objects.requireNonNull(store, "store");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.ids = Objects.requireNonNull(ids, "ids");
    }

    public PurchaseResult purchase(UUID buyerId, UUID listingId) {
        Objects.requireNonNull(buyerId, "buyerId");
        Objects.requireNonNull(listingId, "listingId");
        Instant now = clock.instant();
        // The transaction id is drawn before reserving so the store can record the reservation
        // under it.
        UUID transactionId = ids.get();
        ReservationAttempt reservation = store.reserveListing(listingId, buyerId, transactionId, now);
        // Only RESERVED falls through; the other two statuses carry a null transaction, so
        // transaction() must not be read before these checks.
        if (reservation.status() == ReservationStatus.NOT_AVAILABLE) {
            return PurchaseResult.of(PurchaseStatus.NOT_AVAILABLE, null, "listing is not active");
        }
        if (reservation.status() == ReservationStatus.OWN_LISTING) {
            return PurchaseResult.of(PurchaseStatus.OWN_LISTING, null, "cannot buy own listing");
        }
        MarketTransaction transaction = reservation.transaction();
        // If this checkpoint cannot be stored, no withdrawal has been attempted, so releasing the
        // listing loses no money.
        if (!store.transitionTransaction(
                transaction.id(), TransactionState.RESERVED, TransactionState.WITHDRAW_IN_PROGRESS,
                "withdrawal started", now)) {
            store.failAndRelease(transaction.id(), "WITHDRAW_CHECKPOINT_FAILED", clock.instant());
            return PurchaseResult.of(PurchaseStatus.FAILED_SAFE, transaction.id(),
                    "payment was not attempted because the durable checkpoint failed");
        }
        EconomyResult economyResult;
        try {
            economyResult = economy.withdraw(buyerId, transaction.amount());
        } catch (RuntimeException exception) {
            // A thrown exception may follow an external debit, so the transaction is marked
            // ambiguous for reconciliation instead of being released.
            store.markTransactionAmbiguous(
                    transaction.id(), "economy exception: " + safeMessage(exception), clock.instant());
            return PurchaseResult.of(PurchaseStatus.AMBIGUOUS, transaction.id(),
                    "economy result is uncertain");
        }
        // Checked before successful() so a shortfall gets its own status instead of
        // ECONOMY_FAILURE; a returned failure, unlike a thrown one, is taken to mean no debit
        // happened, so the listing is released.
        if (economyResult.status() == EconomyStatus.INSUFFICIENT_FUNDS) {
            store.failAndRelease(transaction.id(), "INSUFFICIENT_FUNDS", clock.instant());
            return PurchaseResult.of(PurchaseStatus.INSUFFICIENT_FUNDS,
                    transaction.id(), economyResult.message());
        }
        if (!economyResult.successful()) {
            store.failAndRelease(transaction.id(), "ECONOMY_FAILURE", clock.instant());
            return PurchaseResult.of(PurchaseStatus.ECONOMY_FAILURE, transaction.id(),
                    economyResult.message());
        }
        // The debit has already happened here, so a failed write must not release the listing; it
        // is marked ambiguous for reconciliation instead.
        if (!store.transitionTransaction(
                transaction.id(), TransactionState.WITHDRAW_IN_PROGRESS, TransactionState.WITHDRAWN,
                "withdrawal confirmed", clock.instant())) {
            store.markTransactionAmbiguous(transaction.id(),
                    "withdrawal succeeded but durable confirmation failed", clock.instant());
            return PurchaseResult.of(PurchaseStatus.AMBIGUOUS, transaction.id(),
                    "withdrawal succeeded but confirmation is uncertain");
        }
        // Two fresh ids are drawn for each finalization attempt, as they are in recovery and
        // reconciliation.
        boolean finalized = store.finalizePurchase(
                transaction.id(), ids.get(), ids.get(), clock.instant());
        if (!finalized) {
            // Recovery picks up WITHDRAWN transactions and retries finalization without a new payment.
            return PurchaseResult.of(PurchaseStatus.AMBIGUOUS, transaction.id(),
                    "withdrawal confirmed; purchase finalization requires recovery");
        }
        return PurchaseResult.of(PurchaseStatus.SUCCESS, transaction.id(), "");
    }

    /**
     * An exception with no message is reported by its simple class name, so the ambiguity reason
     * is never "null".
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null ? throwable.getClass().getSimpleName() : message;
    }
}
