// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.inventory;

/** The window a player has open: the top inventory above the player's own. */
public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }
}
