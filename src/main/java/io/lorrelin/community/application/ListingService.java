/*
 * Creates and cancels marketplace listings. Creation checks the price against the price policy and
 * the expiry against the clock, snapshots the seller's held item through the escrow port, and
 * writes a CREATING listing. It then asks the port to remove that exact item and activates,
 * cancels, or marks the listing ambiguous depending on the removal result. The store write comes
 * before the removal, so a listing record exists whenever the item may have left the player's
 * hand. Cancellation is a single store call that also receives a new delivery id.
 */
package io.lorrelin.community.application;

import io.lorrelin.community.domain.Listing;
import io.lorrelin.community.domain.ListingState;
import io.lorrelin.community.domain.MoneyAmount;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public final class ListingService {

    private final MarketStore store;
    private final EscrowPort escrow;
    private final PricePolicy pricePolicy;
    private final Clock clock;
    private final Supplier<UUID> ids;

    /**
     * Uses a price policy that accepts every price, so only the expiry and held-item checks can
     * reject a listing.
     */
    public ListingService(
        MarketStore store,
        EscrowPort escrow,
        Clock clock,
        Supplier<UUID> ids
    ) {
        this(store, escrow, PricePolicy.acceptingAll(), clock, ids);
    }

    public ListingService(
        MarketStore store,
        EscrowPort escrow,
        PricePolicy pricePolicy,
        Clock clock,
        Supplier<UUID> ids
    ) {
        this.store = Objects.requireNonNull(store, "store");
        this.escrow = Objects.requireNonNull(escrow, "escrow");
        this.pricePolicy = Objects.requireNonNull(pricePolicy, "pricePolicy");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.ids = Objects.requireNonNull(ids, "ids");
    }

    /**
     * Problems the seller can correct come back as statuses; only a null seller, a null price or a
     * non-future expiry throw.
     */
    public ListingResult createListing(UUID sellerId, MoneyAmount price, Instant expiresAt) {
        Objects.requireNonNull(sellerId, "sellerId");
        Objects.requireNonNull(price, "price");
        // The price check runs before the expiry check, so an unsupported price with a past expiry
        // returns UNSUPPORTED_PRICE instead of throwing.
        if (!this.pricePolicy.supports(price)) {
            return ListingResult.of(
                ListingActionStatus.UNSUPPORTED_PRICE,
                null,
                "price is not exactly supported by the economy provider"
            );
        }
        Instant now = this.clock.instant();
        // An expiry equal to now is rejected too, because isAfter is strict.
        if (expiresAt == null || !expiresAt.isAfter(now)) {
            throw new IllegalArgumentException("expiresAt must be in the future");
        }

        Optional<EscrowItem> snapshot;
        try {
            // A snapshot that throws gives AMBIGUOUS with no listing id, because nothing has been
            // written yet.
            snapshot = this.escrow.snapshotHeld(sellerId);
        } catch (RuntimeException exception) {
            return ListingResult.of(ListingActionStatus.AMBIGUOUS, null, "could not inspect held item");
        }
        if (snapshot.isEmpty()) {
            return ListingResult.of(ListingActionStatus.EMPTY_HAND, null, "no item in hand");
        }

        // The id is drawn only after every check has passed, so rejected attempts consume none.
        UUID listingId = this.ids.get();
        EscrowItem item = snapshot.get();
        // The record copies the snapshot's bytes, material and display name, takes now as its time
        // alongside the requested expiry, and starts in CREATING.
        Listing creating = new Listing(
            listingId,
            sellerId,
            item.itemBytes(),
            item.material(),
            item.displayName(),
            price,
            now,
            expiresAt,
            ListingState.CREATING,
            null,
            0L
        );

        // The removal has not been attempted yet, so the item is still in hand, but the outcome is
        // reported as AMBIGUOUS with the new id.
        if (!this.store.insertCreatingListing(creating)) {
            return ListingResult.of(ListingActionStatus.AMBIGUOUS, listingId, "could not persist escrow intent");
        }

        EscrowRemovalResult removal;
        try {
            // Removal is conditional on the held item still matching the snapshot, which catches a
            // swap made between the snapshot and this call.
            removal = this.escrow.removeHeldIfMatches(sellerId, item);
        } catch (RuntimeException exception) {
            this.store.markListingAmbiguous(
                listingId, "inventory removal threw: " + safeMessage(exception), this.clock.instant()
            );
            return ListingResult.of(ListingActionStatus.AMBIGUOUS, listingId, "inventory result is uncertain");
        }

        if (removal == EscrowRemovalResult.REMOVED) {
            // If activation fails after the item has left the hand, the listing is marked
            // ambiguous so reconciliation can settle where the item is.
            if (this.store.activateCreatingListing(listingId, sellerId, this.clock.instant())) {
                return ListingResult.of(ListingActionStatus.SUCCESS, listingId, "");
            }
            this.store.markListingAmbiguous(
                listingId, "item removed but activation failed", this.clock.instant()
            );
            return ListingResult.of(
                ListingActionStatus.AMBIGUOUS,
                listingId,
                "item escrowed but activation requires reconciliation"
            );
        }

        // MISMATCH and UNAVAILABLE both mean the item was not taken, so the CREATING row is
        // cancelled with a reason code instead of being left open.
        if (removal == EscrowRemovalResult.MISMATCH) {
            this.store.cancelCreatingListing(
                listingId, sellerId, "HELD_ITEM_CHANGED", this.clock.instant()
            );
            return ListingResult.of(ListingActionStatus.ITEM_CHANGED, listingId, "held item changed before escrow");
        }
        if (removal == EscrowRemovalResult.UNAVAILABLE) {
            this.store.cancelCreatingListing(
                listingId, sellerId, "PLAYER_UNAVAILABLE", this.clock.instant()
            );
            return ListingResult.of(ListingActionStatus.NOT_AVAILABLE, listingId, "player unavailable");
        }

        // Only AMBIGUOUS reaches this point, because the three other removal results return above.
        this.store.markListingAmbiguous(
            listingId, "inventory removal reported ambiguous", this.clock.instant()
        );
        return ListingResult.of(ListingActionStatus.AMBIGUOUS, listingId, "inventory result is uncertain");
    }

    /**
     * Null ids throw; every other outcome, including not owner or not available, is the status the
     * store returns.
     */
    public ListingResult cancelListing(UUID sellerId, UUID listingId) {
        Objects.requireNonNull(sellerId, "sellerId");
        Objects.requireNonNull(listingId, "listingId");
        // A fresh return-delivery id is drawn for every cancel attempt. The status comes entirely
        // from the store.
        ListingActionStatus status = this.store.cancelActiveListing(
            listingId, sellerId, this.ids.get(), this.clock.instant()
        );
        return ListingResult.of(status, listingId, status == ListingActionStatus.SUCCESS ? "" : "listing cannot be cancelled");
    }

    private static String safeMessage(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }
}
