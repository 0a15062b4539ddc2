// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread, in order. */
public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable task);

    void cancelTasks(Plugin plugin);
}
