// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to a scheduler; the plug-in only receives it. */
public interface ScheduledTask {
}
