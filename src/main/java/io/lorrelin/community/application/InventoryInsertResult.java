package io.lorrelin.community.application;

/**
 * Outcomes of inserting a whole stack; AMBIGUOUS means unknown.
 */
public enum InventoryInsertResult {
    INSERTED,
    FULL,
    UNAVAILABLE,
    AMBIGUOUS
}
