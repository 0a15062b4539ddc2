/*
 * Checks whether an amount can be passed through a double-based balance without loss.
 */
package io.lorrelin.community.economy;

import io.lorrelin.community.domain.MoneyAmount;

import java.math.BigDecimal;
import java.util.Objects;

public final class VaultAmountRules {
    private VaultAmountRules() {
    }

    /**
     * A negative fractionalDigits skips the digit limit. The amount passes only if its double
     * converts back to an equal decimal; 0.1 passes because BigDecimal.valueOf uses the shortest
     * double string.
     */
    public static boolean supports(MoneyAmount amount, int fractionalDigits) {
        Objects.requireNonNull(amount, "amount");
        int scale = Math.max(0, amount.value().scale());
        if (fractionalDigits >= 0 && scale > fractionalDigits) {
            return false;
        }
        double value = amount.value().doubleValue();
        return Double.isFinite(value)
                && value > 0
                && BigDecimal.valueOf(value).compareTo(amount.value()) == 0;
    }
}
