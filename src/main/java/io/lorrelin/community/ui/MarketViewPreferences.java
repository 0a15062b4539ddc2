/*
 * Keeps each player's search text, material filter and sort in a concurrent map keyed by UUID,
 * falling back to a shared default for unknown players. Queries are rebuilt from the stored choice
 * on each request, with the caller's limit. Each change replaces the player's whole immutable
 * record inside compute, so two updates for the same player cannot lose each other's fields.
 */
package io.lorrelin.community.ui;

import io.lorrelin.community.domain.MarketQuery;
import io.lorrelin.community.domain.MarketSort;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.UnaryOperator;

/** In-memory marketplace view preferences per player. */
public final class MarketViewPreferences {
    private final ConcurrentMap<UUID, Preference> preferences = new ConcurrentHashMap<>();

    public MarketQuery query(UUID playerId, int limit) {
        Objects.requireNonNull(playerId, "playerId");
        // Reading an unknown player uses DEFAULT without storing it, so lookups never add entries.
        Preference preference = preferences.getOrDefault(playerId, Preference.DEFAULT);
        return new MarketQuery(preference.search(), null, preference.material(), preference.sort(), limit, 0);
    }

    public void setSearch(UUID playerId, String search) {
        update(playerId, current -> new Preference(search, current.material(), current.sort()));
    }

    public void clearSearch(UUID playerId) {
        // Storing null counts as no search, which the listener checks to decide between sending a
        // hint and clearing.
        setSearch(playerId, null);
    }

    public void setMaterial(UUID playerId, String material) {
        update(playerId, current -> new Preference(current.search(), material, current.sort()));
    }

    public void clearMaterial(UUID playerId) {
        setMaterial(playerId, null);
    }

    public void setSort(UUID playerId, MarketSort sort) {
        Objects.requireNonNull(sort, "sort");
        update(playerId, current -> new Preference(current.search(), current.material(), sort));
    }

    public MarketSort cycleSort(UUID playerId) {
        // The one-element array carries the chosen sort out of the compute lambda, because locals
        // captured by the lambda cannot be reassigned.
        MarketSort[] result = new MarketSort[1];
        preferences.compute(Objects.requireNonNull(playerId, "playerId"), (id, current) -> {
            Preference effective = current == null ? Preference.DEFAULT : current;
            // Cycles NEWEST, OLDEST, PRICE_ASC, PRICE_DESC and back, so a player on the default
            // sort moves to OLDEST first.
            MarketSort next = switch (effective.sort()) {
                case NEWEST -> MarketSort.OLDEST;
                case OLDEST -> MarketSort.PRICE_ASC;
                case PRICE_ASC -> MarketSort.PRICE_DESC;
                case PRICE_DESC -> MarketSort.NEWEST;
            };
            result[0] = next;
            return new Preference(effective.search(), effective.material(), next);
        });
        return result[0];
    }

    private void update(UUID playerId, UnaryOperator<Preference> operation) {
        // A missing entry is treated as DEFAULT before the change, so the first update for a
        // player stores a complete record.
        preferences.compute(Objects.requireNonNull(playerId, "playerId"),
                (id, current) -> operation.apply(current == null ? Preference.DEFAULT : current));
    }

    private record Preference(String search, String material, MarketSort sort) {
        /**
         * No search, no material and newest-first sorting.
         */
        private static final Preference DEFAULT = new Preference(null, null, MarketSort.NEWEST);
    }
}
