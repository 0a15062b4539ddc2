/*
 * Wraps Paper's async, global-region and per-entity schedulers so work can be handed off and
 * awaited through a CompletableFuture. A task's result completes its future, and any Throwable the
 * task throws fails it. Entity work is a two-step hop: the player is looked up on the global
 * region, then the operation runs on that player's own scheduler.
 */
package io.lorrelin.community.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Small boundary over Paper's thread-safe scheduler APIs.
 */
public final class PaperSchedulerBridge {
    private final Plugin plugin;
    private final Server server;

    public PaperSchedulerBridge(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.server = plugin.getServer();
    }

    public <T> CompletableFuture<T> async(Callable<T> callable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // The future is returned at once and completed later on an async scheduler thread.
        server.getAsyncScheduler().runNow(plugin, task -> complete(future, callable));
        return future;
    }

    public CompletableFuture<Void> async(Runnable runnable) {
        return async(() -> {
            runnable.run();
            return null;
        });
    }

    public <T> CompletableFuture<T> global(Callable<T> callable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        server.getGlobalRegionScheduler().execute(plugin, () -> complete(future, callable));
        return future;
    }

    public CompletableFuture<Void> global(Runnable runnable) {
        return global(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Re-resolves the player inside the global lane, then runs entity-owned work on the entity's
     * own scheduler. Offline or retired players fail the future with a PlayerUnavailableException.
     */
    public <T> CompletableFuture<T> entity(UUID playerId, Function<Player, T> operation) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(operation, "operation");
        // The lookup result may be null; scheduleEntity, not this lookup, decides whether the
        // player is usable.
        return global(() -> server.getPlayer(playerId))
                .thenCompose(player -> scheduleEntity(playerId, player, operation));
    }

    private <T> CompletableFuture<T> scheduleEntity(
            UUID playerId,
            Player player,
            Function<Player, T> operation) {
        if (player == null || !player.isOnline()) {
            return CompletableFuture.failedFuture(
                    new PlayerUnavailableException("player is offline: " + playerId));
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        // The retired callback covers an entity removed before the task runs, and a null return
        // covers one already retired when scheduling. In both cases the future fails instead of
        // staying pending forever.
        ScheduledTask scheduled = player.getScheduler().run(
                plugin,
                task -> complete(future, () -> operation.apply(player)),
                () -> future.completeExceptionally(
                        new PlayerUnavailableException("player entity retired: " + playerId)));
        if (scheduled == null) {
            future.completeExceptionally(
                    new PlayerUnavailableException("player entity is retired: " + playerId));
        }
        return future;
    }

    /**
     * Because Throwable is caught, even errors fail the future rather than escaping on a scheduler
     * thread and leaving the caller's join waiting.
     */
    private static <T> void complete(CompletableFuture<T> future, Callable<T> callable) {
        try {
            future.complete(callable.call());
        } catch (Throwable throwable) {
            future.completeExceptionally(throwable);
        }
    }
}
