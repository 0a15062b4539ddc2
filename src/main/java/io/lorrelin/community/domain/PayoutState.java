package io.lorrelin.community.domain;

/**
 * Lifecycle of a Payout. pending() always starts at PENDING.
 */
public enum PayoutState {
    PENDING,
    IN_PROGRESS,
    PAID,
    AMBIGUOUS
}
