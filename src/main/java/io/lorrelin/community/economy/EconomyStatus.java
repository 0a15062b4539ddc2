/*
 * Outcome categories for an economy call.
 */
package io.lorrelin.community.economy;

public enum EconomyStatus {
    SUCCESS,
    INSUFFICIENT_FUNDS,
    FAILURE
}
