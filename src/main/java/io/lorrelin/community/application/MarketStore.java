/*
 * Durable state contract the market services work through. It covers listing creation and
 * cancellation, buyer reservations and transaction state changes, delivery and payout claim
 * cycles, operator reconciliation of ambiguous records, and lookups. Every mutating call takes its
 * instant from the caller instead of reading a clock, so the service's clock decides all stored
 * times. The plugin supplies a JDBC implementation.
 */
package io.lorrelin.community.application;

import io.lorrelin.community.domain.AuditEvent;
import io.lorrelin.community.domain.Delivery;
import io.lorrelin.community.domain.DeliveryState;
import io.lorrelin.community.domain.Listing;
import io.lorrelin.community.domain.ListingState;
import io.lorrelin.community.domain.MarketQuery;
import io.lorrelin.community.domain.MarketTransaction;
import io.lorrelin.community.domain.Payout;
import io.lorrelin.community.domain.PayoutState;
import io.lorrelin.community.domain.TransactionState;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public interface MarketStore {

    /**
     * ListingService calls these in order: insert a CREATING listing, then activate, cancel, or
     * mark it ambiguous; a false insert is reported to the seller as AMBIGUOUS.
     */
    boolean insertCreatingListing(Listing listing);

    boolean activateCreatingListing(UUID listingId, UUID sellerId, Instant at);

    boolean cancelCreatingListing(UUID listingId, UUID sellerId, String reason, Instant at);

    boolean markListingAmbiguous(UUID listingId, String reason, Instant at);

    /**
     * The caller supplies the id for the delivery that returns the item, and the returned status
     * reaches the seller unchanged.
     */
    ListingActionStatus cancelActiveListing(
        UUID listingId, UUID sellerId, UUID deliveryId, Instant at
    );

    /**
     * Callers in the plugin keep batchSize at 1,000 or below.
     */
    int expireActiveListings(Instant now, int batchSize, Supplier<UUID> deliveryIds);

    List<Listing> queryListings(MarketQuery query, Instant now);

    ReservationAttempt reserveListing(UUID listingId, UUID buyerId, UUID transactionId, Instant at);

    boolean transitionTransaction(
        UUID transactionId,
        TransactionState expected,
        TransactionState next,
        String reason,
        Instant at
    );

    boolean failAndRelease(UUID transactionId, String reason, Instant at);

    boolean markTransactionAmbiguous(UUID transactionId, String reason, Instant at);

    boolean finalizePurchase(UUID transactionId, UUID deliveryId, UUID payoutId, Instant at);

    /**
     * Delivery claims acquire first, then release, complete, or mark ambiguous;
     * DeliveryClaimService also marks ambiguous after a complete that returns false, treating
     * false as an unknown outcome.
     */
    Optional<Delivery> acquireDelivery(UUID deliveryId, UUID recipientId, Instant at);

    boolean releaseDelivery(UUID deliveryId, UUID recipientId, Instant at);

    boolean completeDelivery(UUID deliveryId, UUID recipientId, Instant at);

    boolean markDeliveryAmbiguous(UUID deliveryId, String reason, Instant at);

    /**
     * Payout claims follow the same cycle as deliveries, with a deposit in place of the inventory
     * insert.
     */
    Optional<Payout> acquirePayout(UUID payoutId, UUID recipientId, Instant at);

    boolean releasePayout(UUID payoutId, UUID recipientId, Instant at);

    boolean completePayout(UUID payoutId, UUID recipientId, Instant at);

    boolean markPayoutAmbiguous(UUID payoutId, String reason, Instant at);

    /**
     * Each reconcile call records the operator who settled an ambiguous record; the boolean
     * arguments carry what the operator found, such as whether the item was delivered or the money
     * paid.
     */
    boolean reconcileAmbiguousTransactionAsFailed(
        UUID transactionId, UUID operatorId, Instant at
    );

    boolean reconcileAmbiguousTransactionAsWithdrawn(
        UUID transactionId, UUID operatorId, Instant at
    );

    boolean reconcileAmbiguousDelivery(
        UUID deliveryId, boolean delivered, UUID operatorId, Instant at
    );

    boolean reconcileAmbiguousPayout(
        UUID payoutId, boolean paid, UUID operatorId, Instant at
    );

    boolean reconcileAmbiguousListing(
        UUID listingId, boolean escrowed, UUID operatorId, Instant at
    );

    Optional<Listing> findListing(UUID listingId);

    Optional<MarketTransaction> findTransaction(UUID transactionId);

    Optional<Delivery> findDelivery(UUID deliveryId);

    Optional<Payout> findPayout(UUID payoutId);

    Optional<Delivery> findDeliveryForTransaction(UUID transactionId);

    Optional<Payout> findPayoutForTransaction(UUID transactionId);

    /**
     * The limit argument bounds the number of rows returned.
     */
    List<Delivery> findPendingDeliveries(UUID recipientId, int limit);

    List<Payout> findPendingPayouts(UUID recipientId, int limit);

    List<Listing> findListingsByState(ListingState state, int limit);

    List<MarketTransaction> findTransactionsByState(TransactionState state, int limit);

    List<Delivery> findDeliveriesByState(DeliveryState state, int limit);

    List<Payout> findPayoutsByState(PayoutState state, int limit);

    List<AuditEvent> findAuditForListing(UUID listingId, int limit);

    List<AuditEvent> findAuditForTransaction(UUID transactionId, int limit);
}
