/*
 * Pairs a ReservationStatus with the reserved transaction; only reserved() carries one, so callers
 * must check the status before reading transaction().
 */
package io.lorrelin.community.application;

import io.lorrelin.community.domain.MarketTransaction;

/** Result of attempting to reserve a listing. */
public record ReservationAttempt(ReservationStatus status, MarketTransaction transaction) {
    public static ReservationAttempt reserved(MarketTransaction transaction) {
        return new ReservationAttempt(ReservationStatus.RESERVED, transaction);
    }

    public static ReservationAttempt notAvailable() {
        return new ReservationAttempt(ReservationStatus.NOT_AVAILABLE, null);
    }

    public static ReservationAttempt ownListing() {
        return new ReservationAttempt(ReservationStatus.OWN_LISTING, null);
    }
}
