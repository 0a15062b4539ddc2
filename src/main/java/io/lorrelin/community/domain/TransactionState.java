package io.lorrelin.community.domain;

/**
 * States a transaction record can take, from RESERVED through FINALIZED.
 */
public enum TransactionState {
    RESERVED,
    WITHDRAW_IN_PROGRESS,
    WITHDRAWN,
    FINALIZED,
    FAILED,
    AMBIGUOUS
}
