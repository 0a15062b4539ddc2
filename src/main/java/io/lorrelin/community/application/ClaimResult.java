/*
 * Outcome of a delivery or payout claim: a status, the claimed id, and a detail text that of()
 * turns from null into empty.
 */
package io.lorrelin.community.application;

import java.util.UUID;

public record ClaimResult(ClaimStatus status, UUID obligationId, String detail) {

    public static ClaimResult of(ClaimStatus status, UUID id, String detail) {
        return new ClaimResult(status, id, detail == null ? "" : detail);
    }
}
