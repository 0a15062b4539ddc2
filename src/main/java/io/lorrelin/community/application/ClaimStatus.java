/*
 * Outcomes a claim can report; AMBIGUOUS means the external effect is unknown.
 */
package io.lorrelin.community.application;

public enum ClaimStatus {
    SUCCESS,
    NOT_AVAILABLE,
    INVENTORY_FULL,
    EXTERNAL_FAILURE,
    AMBIGUOUS
}
