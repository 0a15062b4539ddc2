// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity {
    PlayerInventory getInventory();

    void openInventory(Inventory inventory);

    void closeInventory();
}
