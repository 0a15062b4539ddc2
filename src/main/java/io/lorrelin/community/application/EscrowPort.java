/*
 * Reads and removes the item a player holds in two steps: snapshotHeld captures it, and
 * removeHeldIfMatches takes it only if the held item still matches that snapshot.
 */
package io.lorrelin.community.application;

import java.util.Optional;
import java.util.UUID;

public interface EscrowPort {

    Optional<EscrowItem> snapshotHeld(UUID playerId);

    EscrowRemovalResult removeHeldIfMatches(UUID playerId, EscrowItem expected);

    /**
     * Returns a port that never sees a held item and answers every removal with UNAVAILABLE.
     */
    static EscrowPort unavailable() {
        return new EscrowPort() {
            @Override
            public Optional<EscrowItem> snapshotHeld(UUID playerId) {
                return Optional.empty();
            }

            @Override
            public EscrowRemovalResult removeHeldIfMatches(UUID playerId, EscrowItem expected) {
                return EscrowRemovalResult.UNAVAILABLE;
            }
        };
    }
}
