// Part of the stand-in server program in stubs/: not the real Paper server.
package io.lorrelin.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * One main thread for commands, events, global and entity tasks, in order; a pool for async tasks;
 * a timer for repeating ones. Counts the tasks queued or running, repeating ones aside.
 */
final class Schedulers implements AsyncScheduler, GlobalRegionScheduler {
    static final ScheduledTask TASK = new ScheduledTask() { };

    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "Async worker"));
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, r -> daemon(r, "Timer"));
    private final AtomicInteger pending = new AtomicInteger();
    private final List<Future<?>> repeating = new CopyOnWriteArrayList<>();
    private final Consumer<Throwable> errors;

    Schedulers(Consumer<Throwable> errors) {
        this.errors = errors;
    }

    /** Queues work on the main thread. */
    Future<?> onMain(Runnable work) {
        pending.incrementAndGet();
        return main.submit(() -> counted(work));
    }

    /** Runs work on the main thread and waits for it. */
    void callOnMain(Runnable work) {
        try {
            onMain(work).get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException exception) {
            errors.accept(exception.getCause());
        }
    }

    /** Returns once nothing is queued or running but repeating tasks, or after the timeout. */
    boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (pending.get() > 0) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        pending.incrementAndGet();
        async.execute(() -> counted(() -> task.accept(TASK)));
        return TASK;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
            TimeUnit unit) {
        repeating.add(timer.scheduleAtFixedRate(() -> guarded(() -> task.accept(TASK)), initialDelay, period, unit));
        return TASK;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        repeating.forEach(future -> future.cancel(false));
        repeating.clear();
    }

    @Override
    public void execute(Plugin plugin, Runnable task) {
        onMain(task);
    }

    void shutdown() {
        cancelTasks(null);
        main.shutdown();
        async.shutdown();
        timer.shutdownNow();
    }

    private void counted(Runnable work) {
        try {
            guarded(work);
        } finally {
            pending.decrementAndGet();
        }
    }

    private void guarded(Runnable work) {
        try {
            work.run();
        } catch (Throwable throwable) {
            errors.accept(throwable);
        }
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
