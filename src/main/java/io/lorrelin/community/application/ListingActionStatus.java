package io.lorrelin.community.application;

/**
 * Outcomes a listing create or cancel can report to the seller.
 */
public enum ListingActionStatus {
    SUCCESS,
    EMPTY_HAND,
    ITEM_CHANGED,
    UNSUPPORTED_PRICE,
    NOT_AVAILABLE,
    NOT_OWNER,
    AMBIGUOUS
}
