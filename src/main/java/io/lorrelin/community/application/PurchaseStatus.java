package io.lorrelin.community.application;

/** Externally visible outcome categories for a purchase attempt. */
public enum PurchaseStatus {
    SUCCESS,
    NOT_AVAILABLE,
    OWN_LISTING,
    INSUFFICIENT_FUNDS,
    ECONOMY_FAILURE,
    FAILED_SAFE,
    /**
     * Money may have moved; reconciliation or recovery must settle it.
     */
    AMBIGUOUS
}
