/*
 * Immutable market listing that checks its fields on construction: non-empty copied item bytes,
 * trimmed non-blank material and name, an expiry strictly after creation, a non-negative version,
 * and reservedBy set exactly when the state is RESERVED. withState builds a new listing through
 * the same checks, so state, reserver and version change together or the call throws.
 */
package io.lorrelin.community.domain;

import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public record Listing(UUID id, UUID sellerId, byte[] itemBytes, String material, String displayName,
        MoneyAmount price, Instant createdAt, Instant expiresAt, ListingState state, UUID reservedBy, long version) {
    public Listing {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(sellerId, "sellerId");
        // Copying first keeps the record apart from the caller's array; a null array throws before
        // its length is read.
        itemBytes = Arrays.copyOf(Objects.requireNonNull(itemBytes, "itemBytes"), itemBytes.length);
        if (itemBytes.length == 0) {
            throw new IllegalArgumentException("item bytes must not be empty");
        }
        material = requireText(material, "material");
        displayName = requireText(displayName, "displayName");
        Objects.requireNonNull(price, "price");
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(expiresAt, "expiresAt");
        // Equal instants are rejected too, so every listing has a lifetime greater than zero.
        if (!expiresAt.isAfter(createdAt)) {
            throw new IllegalArgumentException("expiresAt must be after createdAt");
        }
        Objects.requireNonNull(state, "state");
        if (version < 0) {
            throw new IllegalArgumentException("version must not be negative");
        }
        // Together with the next check, this makes reservedBy non-null exactly when the state is
        // RESERVED; for example, withState(ACTIVE, someId, 2) throws.
        if (state == ListingState.RESERVED && reservedBy == null) {
            throw new IllegalArgumentException("reserved listing requires reservedBy");
        }
        if (state != ListingState.RESERVED && reservedBy != null) {
            throw new IllegalArgumentException("only reserved listings may have reservedBy");
        }
    }

    @Override
    public byte[] itemBytes() {
        return Arrays.copyOf(itemBytes, itemBytes.length);
    }

    public boolean isPurchasable() {
        return state == ListingState.ACTIVE;
    }

    public Listing withState(ListingState newState, UUID newReservedBy, long newVersion) {
        return new Listing(id, sellerId, itemBytes, material, displayName, price, createdAt, expiresAt, newState,
                newReservedBy, newVersion);
    }

    /**
     * Stores the trimmed value, so "  STONE " becomes "STONE"; whitespace-only input throws.
     */
    private static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return trimmed;
    }
}
