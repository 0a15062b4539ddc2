// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    boolean isOnline();

    EntityScheduler getScheduler();

    void playSound(Location location, String sound, float volume, float pitch);

    Location getLocation();

    /** The client's language, e.g. es_ES. */
    Locale locale();
}
