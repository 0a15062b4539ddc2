/*
 * Progress states a delivery record can hold.
 */
package io.lorrelin.community.domain;

public enum DeliveryState {
    PENDING,
    IN_PROGRESS,
    DELIVERED,
    AMBIGUOUS
}
