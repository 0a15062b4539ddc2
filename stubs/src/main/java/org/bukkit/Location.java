// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit;

/** A place in a world; the stand-in has no world, so it carries nothing. */
public final class Location {
}
