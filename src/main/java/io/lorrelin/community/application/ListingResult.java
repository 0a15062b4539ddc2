package io.lorrelin.community.application;

import java.util.UUID;

/**
 * Outcome of a listing action; the id is null when nothing was persisted, and of() turns a null
 * detail into empty text.
 */
public record ListingResult(
    ListingActionStatus status,
    UUID listingId,
    String detail
) {
    public static ListingResult of(ListingActionStatus status, UUID listingId, String detail) {
        return new ListingResult(status, listingId, detail == null ? "" : detail);
    }
}
