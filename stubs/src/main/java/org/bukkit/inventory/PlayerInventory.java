// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory {
    /** An AIR stack when the hand is empty, never null. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    /** Fills similar stacks, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** The 36 storage slots, hotbar first; empty slots are null. */
    ItemStack[] getStorageContents();
}
