// Part of the stand-in server program in stubs/: not the real Paper server.
package io.lorrelin.standin;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A chest-like inventory with a title, as Server.createInventory makes it. */
final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size % 9 != 0 || size > 54) {
            throw new IllegalArgumentException("inventory size must be a multiple of 9 up to 54: " + size);
        }
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null ? null : item.clone();
    }

    ItemStack getItem(int slot) {
        return items[slot];
    }

    Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    /**
     * The useSnapshot argument is ignored and the holder given to the constructor always comes
     * back, while Paper may return a snapshot when the holder is a block entity.
     */
    @Override
    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }
}
