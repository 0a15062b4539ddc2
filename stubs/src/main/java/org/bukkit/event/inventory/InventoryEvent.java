// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** An event in an open inventory window that a handler may cancel. */
public abstract class InventoryEvent {
    private final InventoryView view;
    private boolean cancelled;

    protected InventoryEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
