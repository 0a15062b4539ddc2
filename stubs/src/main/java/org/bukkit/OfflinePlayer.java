// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
