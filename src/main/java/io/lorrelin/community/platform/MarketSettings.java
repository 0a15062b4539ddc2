/*
 * Holds validated market settings. The compact constructor rejects out-of-range values with
 * IllegalArgumentException and normalizes the default locale against a fixed list of six supported
 * codes.
 */
package io.lorrelin.community.platform;

import io.lorrelin.community.persistence.DatabaseConfig;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Typed subset of config.yml. */
public record MarketSettings(
        DatabaseConfig database,
        String defaultLocale,
        boolean usePlayerLocale,
        Duration listingDuration,
        int pageSize,
        long expirationIntervalSeconds,
        int recoveryBatchSize) {
    private static final Set<String> SUPPORTED_LOCALES =
            Set.of("en", "es", "pt_BR", "fr", "de", "zh_CN");

    public MarketSettings {
        Objects.requireNonNull(database, "database");
        // The stored field is always in canonical form, such as pt_BR, whatever spelling the
        // config used.
        defaultLocale = normalizeLocale(defaultLocale);
        Objects.requireNonNull(listingDuration, "listingDuration");
        if (listingDuration.isZero() || listingDuration.isNegative()) {
            throw new IllegalArgumentException("listingDuration must be positive");
        }
        if (listingDuration.compareTo(Duration.ofDays(365)) > 0) {
            throw new IllegalArgumentException("listingDuration must not exceed 365 days");
        }
        // Page sizes are whole rows of nine, so only 9, 18, 27, 36 and 45 pass.
        if (pageSize < 9 || pageSize > 45 || pageSize % 9 != 0) {
            throw new IllegalArgumentException("pageSize must be 9..45 and divisible by 9");
        }
        if (expirationIntervalSeconds < 5L || expirationIntervalSeconds > 3_600L) {
            throw new IllegalArgumentException("expirationIntervalSeconds must be between 5 and 3600");
        }
        if (recoveryBatchSize < 1 || recoveryBatchSize > 10_000) {
            throw new IllegalArgumentException("recoveryBatchSize must be between 1 and 10000");
        }
    }

    /**
     * Accepts a hyphen or underscore in any letter case: "PT-br" becomes pt_BR and "EN" becomes
     * en. "en-US" becomes en_us, which is not in the list, so it is rejected with the original
     * text in the message.
     */
    public static String normalizeLocale(String value) {
        Objects.requireNonNull(value, "defaultLocale");
        String normalized = value.trim().replace('-', '_');
        if (normalized.equalsIgnoreCase("pt_br")) {
            normalized = "pt_BR";
        } else if (normalized.equalsIgnoreCase("zh_cn")) {
            normalized = "zh_CN";
        } else {
            normalized = normalized.toLowerCase(Locale.ROOT);
        }
        if (!SUPPORTED_LOCALES.contains(normalized)) {
            throw new IllegalArgumentException("unsupported locale: " + value);
        }
        return normalized;
    }

    /**
     * Returns the same immutable set that validation uses.
     */
    public static Set<String> supportedLocales() {
        return SUPPORTED_LOCALES;
    }
}
