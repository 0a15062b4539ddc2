/*
 * Why an item delivery is owed to its recipient.
 */
package io.lorrelin.community.domain;

public enum DeliveryReason {
    PURCHASE,
    CANCELLED_LISTING,
    EXPIRED_LISTING,
    ADMIN_RECONCILIATION
}
