/*
 * Implements EscrowPort by running each BukkitItemAccess call on the player's entity scheduler and
 * blocking until it finishes. A player-unavailable failure is then turned into an ordinary port
 * result.
 */
package io.lorrelin.community.platform;

import io.lorrelin.community.application.EscrowItem;
import io.lorrelin.community.application.EscrowPort;
import io.lorrelin.community.application.EscrowRemovalResult;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionException;

/** EscrowPort adapter that executes each Bukkit access on the owning entity region. */
public final class ScheduledEscrowPort implements EscrowPort {
    private final PaperSchedulerBridge scheduler;

    public ScheduledEscrowPort(PaperSchedulerBridge scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public Optional<EscrowItem> snapshotHeld(UUID playerId) {
        try {
            return scheduler.entity(playerId, BukkitItemAccess::snapshotHeld).join();
        } catch (CompletionException exception) {
            // An unavailable player has nothing to snapshot, so the result is empty; any other
            // failure is rethrown.
            if (isUnavailable(exception)) {
                return Optional.empty();
            }
            throw exception;
        }
    }

    @Override
    public EscrowRemovalResult removeHeldIfMatches(UUID playerId, EscrowItem expected) {
        try {
            return scheduler.entity(
                    playerId,
                    player -> BukkitItemAccess.removeHeldIfMatches(player, expected)).join();
        } catch (CompletionException exception) {
            // Any other failure is AMBIGUOUS rather than MISMATCH, since the code cannot tell
            // whether the hand was already cleared before the failure.
            return isUnavailable(exception)
                    ? EscrowRemovalResult.UNAVAILABLE
                    : EscrowRemovalResult.AMBIGUOUS;
        }
    }

    /**
     * join wraps the task's exception, so the cause is what PaperSchedulerBridge failed the future
     * with.
     */
    private static boolean isUnavailable(CompletionException exception) {
        Throwable cause = exception.getCause();
        return cause instanceof PlayerUnavailableException;
    }
}
