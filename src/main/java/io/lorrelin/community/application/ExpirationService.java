package io.lorrelin.community.application;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

/** Expires active listings past their time, returning each item to its seller as a delivery. */
public final class ExpirationService {
    private final MarketStore store;
    private final Clock clock;
    private final Supplier<UUID> ids;

    public ExpirationService(MarketStore store, Clock clock, Supplier<UUID> ids) {
        this.store = Objects.requireNonNull(store, "store");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.ids = Objects.requireNonNull(ids, "ids");
    }

    /**
     * Expires at most batchSize listings and returns how many were expired.
     */
    public int expireBatch(int batchSize) {
        return store.expireActiveListings(clock.instant(), batchSize, ids);
    }
}
