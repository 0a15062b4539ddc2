/*
 * States a market listing can hold; only RESERVED carries a reserving player.
 */
package io.lorrelin.community.domain;

public enum ListingState {
    CREATING,
    ACTIVE,
    RESERVED,
    SOLD,
    CANCELLED,
    EXPIRED,
    AMBIGUOUS
}
