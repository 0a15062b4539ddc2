/*
 * Implements InventoryPort by running the whole-stack insert on the player's entity scheduler and
 * blocking until it completes.
 */
package io.lorrelin.community.platform;

import io.lorrelin.community.application.InventoryInsertResult;
import io.lorrelin.community.application.InventoryPort;

import java.util.UUID;
import java.util.concurrent.CompletionException;

/** InventoryPort adapter that executes each Bukkit access on the owning entity region. */
public final class ScheduledInventoryPort implements InventoryPort {
    private final PaperSchedulerBridge scheduler;

    public ScheduledInventoryPort(PaperSchedulerBridge scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public InventoryInsertResult insertWholeStack(UUID playerId, byte[] itemBytes) {
        try {
            // join blocks this thread until the entity task completes, and rethrows any failure
            // wrapped in CompletionException.
            return scheduler.entity(
                    playerId,
                    player -> BukkitItemAccess.insertWholeStack(player, itemBytes)).join();
        } catch (CompletionException exception) {
            // An unavailable player becomes UNAVAILABLE. Any other failure becomes AMBIGUOUS,
            // since the insert may have partly happened before it failed.
            return exception.getCause() instanceof PlayerUnavailableException
                    ? InventoryInsertResult.UNAVAILABLE
                    : InventoryInsertResult.AMBIGUOUS;
        }
    }
}
