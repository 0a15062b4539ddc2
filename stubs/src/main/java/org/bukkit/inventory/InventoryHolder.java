// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
