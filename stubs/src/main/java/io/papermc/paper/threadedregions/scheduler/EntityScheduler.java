// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks for one entity while it exists. */
public interface EntityScheduler {
    /**
     * Runs the task on the main thread; once the entity has gone, retired runs instead. Returns
     * null, after calling retired, when the entity is already gone.
     */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
