// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods the plugin manager registers. */
public interface Listener {
}
