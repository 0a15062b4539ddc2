// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();
}
