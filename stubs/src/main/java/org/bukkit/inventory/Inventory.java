// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.inventory;

public interface Inventory {
    void setItem(int slot, ItemStack item);

    int getSize();

    /** The holder given at creation; the stand-in never takes a snapshot, whatever the flag. */
    InventoryHolder getHolder(boolean useSnapshot);
}
