// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {
    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    AsyncScheduler getAsyncScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    /** Never null: a player the server has not seen has a null name. */
    OfflinePlayer getOfflinePlayer(UUID id);

    Inventory createInventory(InventoryHolder holder, int size, Component title);
}
