/*
 * Immutable market search request that normalizes its filters and bounds its paging. nextPage and
 * previousPage return copies shifted by one page that keep the same filters.
 */
package io.lorrelin.community.domain;

import java.util.Locale;
import java.util.UUID;

public record MarketQuery(String search, UUID sellerId, String material, MarketSort sort, int limit, int offset) {
    public MarketQuery {
        // Blank or whitespace-only text becomes null, so an empty filter is always null rather
        // than an empty string.
        search = normalize(search);
        // Material is also upper-cased with the root locale, so " stone " becomes "STONE".
        material = normalizeMaterial(material);
        sort = sort == null ? MarketSort.NEWEST : sort;
        // Page size must be 1 to 90; defaults uses 45.
        if (limit < 1 || limit > 90) {
            throw new IllegalArgumentException("limit must be between 1 and 90");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset must not be negative");
        }
    }

    public static MarketQuery defaults() {
        return new MarketQuery(null, null, null, MarketSort.NEWEST, 45, 0);
    }

    public MarketQuery nextPage() {
        return new MarketQuery(search, sellerId, material, sort, limit, offset + limit);
    }

    public MarketQuery previousPage() {
        // Clamps at zero: offset 30 with limit 45 goes back to 0 rather than -15.
        return new MarketQuery(search, sellerId, material, sort, limit, Math.max(0, offset - limit));
    }

    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String normalizeMaterial(String value) {
        String normalized = normalize(value);
        return normalized == null ? null : normalized.toUpperCase(Locale.ROOT);
    }
}
