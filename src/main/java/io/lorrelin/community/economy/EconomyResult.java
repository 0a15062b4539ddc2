/*
 * Economy call outcome as a status plus a message; only SUCCESS counts as successful.
 */
package io.lorrelin.community.economy;

import java.util.Objects;

public record EconomyResult(EconomyStatus status, String message) {
    public EconomyResult {
        Objects.requireNonNull(status, "status");
        // A null message is stored as "", so message() never returns null.
        message = message == null ? "" : message;
    }

    public static EconomyResult success() {
        return new EconomyResult(EconomyStatus.SUCCESS, "");
    }

    public static EconomyResult insufficientFunds(String message) {
        return new EconomyResult(EconomyStatus.INSUFFICIENT_FUNDS, message);
    }

    public static EconomyResult failure(String message) {
        return new EconomyResult(EconomyStatus.FAILURE, message);
    }

    public boolean successful() {
        return status == EconomyStatus.SUCCESS;
    }
}
