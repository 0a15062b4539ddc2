/*
 * Positive decimal amount with at most 8 fractional digits and at most 18 significant and 18
 * integer digits. Trailing zeros are stripped, so 1.50 and 1.5 become the same value. sortKey
 * gives a zero-padded fixed-width digit string whose text order matches numeric order.
 */
package io.lorrelin.community.domain;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

public record MoneyAmount(BigDecimal value) implements Comparable<MoneyAmount> {
    public MoneyAmount {
        Objects.requireNonNull(value, "value");
        if (value.signum() <= 0) {
            throw new IllegalArgumentException("amount must be greater than zero");
        }
        // The scale is checked before stripping, so "1.000000000" (9 places) is rejected even
        // though it equals 1.
        if (value.scale() > 8) {
            throw new IllegalArgumentException("amount may have at most 8 decimal places");
        }
        value = value.stripTrailingZeros();
        // After stripping, 100 has precision 1 and scale -2, which gives 3 integer digits; 0.05
        // gives 1 - 2 = -1, clamped to 0.
        int integerDigits = Math.max(0, value.precision() - value.scale());
        if (value.precision() > 18 || integerDigits > 18) {
            throw new IllegalArgumentException("amount is too large");
        }
    }

    public static MoneyAmount of(BigDecimal value) {
        return new MoneyAmount(value);
    }

    public static MoneyAmount parse(String value) {
        try {
            return of(new BigDecimal(value));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("invalid amount", exception);
        }
    }

    public String sortKey() {
        // Shifts to an integer count of 1e-8 units, so 1.5 becomes 150000000, which is then
        // left-padded with zeros to 26 characters.
        BigInteger scaled = value.setScale(8).movePointRight(8).toBigIntegerExact();
        String digits = scaled.toString();
        if (digits.length() > 26) {
            throw new IllegalStateException("amount exceeds sortable width");
        }
        return "0".repeat(26 - digits.length()) + digits;
    }

    @Override
    public int compareTo(MoneyAmount other) {
        return value.compareTo(other.value);
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
