// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit;

/** A place in a world; the stand-in has one world and keeps only the coordinates. */
public final class Location {
    private final double x;
    private final double y;
    private final double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
