/*
 * Outcome returned by PurchaseService; of() turns a null detail into an empty string, and early
 * refusals carry a null transaction id.
 */
package io.lorrelin.community.application;

import java.util.UUID;

public record PurchaseResult(PurchaseStatus status, UUID transactionId, String detail) {
    public static PurchaseResult of(PurchaseStatus status, UUID id, String detail) {
        return new PurchaseResult(status, id, detail == null ? "" : detail);
    }
}
