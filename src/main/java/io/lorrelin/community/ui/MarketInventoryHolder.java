package io.lorrelin.community.ui;

import java.util.Objects;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Marks an inventory as a market view and keeps the session that its clicks resolve against. */
public final class MarketInventoryHolder implements InventoryHolder {
    private final MarketViewSession session;
    private Inventory inventory;

    public MarketInventoryHolder(MarketViewSession session) {
        this.session = Objects.requireNonNull(session, "session");
    }

    /** Called once the inventory has been created with this holder. */
    public void attach(Inventory inventory) {
        this.inventory = Objects.requireNonNull(inventory, "inventory");
    }

    public MarketViewSession session() {
        return session;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
