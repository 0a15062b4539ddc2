package io.lorrelin.community.application;

/**
 * Outcomes of a conditional held-item removal; AMBIGUOUS means unknown.
 */
public enum EscrowRemovalResult {
    REMOVED,
    MISMATCH,
    UNAVAILABLE,
    AMBIGUOUS
}
