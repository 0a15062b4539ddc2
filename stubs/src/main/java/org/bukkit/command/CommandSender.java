// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
