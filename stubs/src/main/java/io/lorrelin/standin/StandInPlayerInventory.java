// Part of the stand-in server program in stubs/: not the real Paper server.
package io.lorrelin.standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 storage slots; the main hand is the first hotbar slot. */
final class StandInPlayerInventory implements PlayerInventory {
    private final ItemStack[] storage = new ItemStack[36];

    /**
     * Bukkit reads whichever hotbar slot the player holds, but this stub always uses storage slot
     * 0.
     */
    @Override
    public synchronized ItemStack getItemInMainHand() {
        return storage[0] == null ? new ItemStack(Material.AIR) : storage[0].clone();
    }

    @Override
    public synchronized void setItemInMainHand(ItemStack item) {
        storage[0] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int left = add(items[index]);
            if (left > 0) {
                ItemStack rest = items[index].clone();
                rest.setAmount(left);
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }

    private int add(ItemStack item) {
        int left = item.getAmount();
        int max = item.getMaxStackSize();
        for (ItemStack slot : storage) {
            if (left > 0 && slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                int moved = Math.min(left, max - slot.getAmount());
                slot.setAmount(slot.getAmount() + moved);
                left -= moved;
            }
        }
        for (int i = 0; i < storage.length && left > 0; i++) {
            if (storage[i] == null) {
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(left, max));
                storage[i] = placed;
                left -= placed.getAmount();
            }
        }
        return left;
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        ItemStack[] copy = new ItemStack[storage.length];
        for (int i = 0; i < storage.length; i++) {
            copy[i] = storage[i] == null ? null : storage[i].clone();
        }
        return copy;
    }

    /** Puts a full stack of the material into every empty slot. */
    synchronized void fill(Material material) {
        for (int i = 0; i < storage.length; i++) {
            if (storage[i] == null) {
                storage[i] = new ItemStack(material, material.getMaxStackSize());
            }
        }
    }
}
