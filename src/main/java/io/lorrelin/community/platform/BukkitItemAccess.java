/*
 * Converts between a player's items and the byte-serialized escrow form. It snapshots the
 * main-hand stack, removes that stack only while it still equals a stored snapshot, and inserts a
 * stored stack back after a room check. Every method touches the live inventory;
 * ScheduledEscrowPort and ScheduledInventoryPort call them through the player's entity scheduler.
 */
package io.lorrelin.community.platform;

import io.lorrelin.community.application.EscrowItem;
import io.lorrelin.community.application.EscrowRemovalResult;
import io.lorrelin.community.application.InventoryInsertResult;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/** Synchronous bridge from Bukkit item types to the product's opaque item ports. */
public final class BukkitItemAccess {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private BukkitItemAccess() {
    }

    public static Optional<EscrowItem> snapshotHeld(Player player) {
        ItemStack stack = player.getInventory().getItemInMainHand();
        if (stack.getType() == Material.AIR || stack.getAmount() <= 0) {
            return Optional.empty();
        }
        // The clone is serialized so the stored bytes and the display name come from one fixed
        // copy of the stack.
        ItemStack exact = stack.clone();
        return Optional.of(new EscrowItem(
                exact.serializeAsBytes(),
                exact.getType().name(),
                displayName(exact)));
    }

    public static EscrowRemovalResult removeHeldIfMatches(Player player, EscrowItem expected) {
        ItemStack current = player.getInventory().getItemInMainHand();
        if (current.getType() == Material.AIR || current.getAmount() <= 0) {
            return EscrowRemovalResult.MISMATCH;
        }
        ItemStack persisted = ItemStack.deserializeBytes(expected.itemBytes());
        // Equality covers type, amount and metadata, so a stack that changed size or meta since
        // the snapshot counts as a mismatch and stays in hand.
        if (!current.equals(persisted)) {
            return EscrowRemovalResult.MISMATCH;
        }
        player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        return EscrowRemovalResult.REMOVED;
    }

    public static InventoryInsertResult insertWholeStack(Player player, byte[] bytes) {
        ItemStack stack = ItemStack.deserializeBytes(bytes);
        if (!hasCapacity(player.getInventory(), stack)) {
            return InventoryInsertResult.FULL;
        }
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(stack.clone());
        // Leftovers after a passed capacity check mean part of the stack may already be in the
        // inventory, so the result is ambiguous rather than full.
        return leftovers.isEmpty() ? InventoryInsertResult.INSERTED : InventoryInsertResult.AMBIGUOUS;
    }

    /**
     * Estimates whether the whole stack fits: each empty slot absorbs a full incoming stack and
     * each similar stack absorbs its free room. For 20 incoming items of max size 64, a similar
     * stack of 50 leaves 6 to place, and one empty slot then takes that below zero, giving true.
     */
    static boolean hasCapacity(PlayerInventory inventory, ItemStack incoming) {
        int remaining = incoming.getAmount();
        for (ItemStack current : inventory.getStorageContents()) {
            if (current == null || current.getType() == Material.AIR) {
                remaining -= incoming.getMaxStackSize();
            } else if (current.isSimilar(incoming)) {
                remaining -= Math.max(
                        0,
                        Math.min(current.getMaxStackSize(), incoming.getMaxStackSize()) - current.getAmount());
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemStack.deserializeBytes(bytes);
    }

    private static String displayName(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        Component custom = meta == null ? null : meta.displayName();
        if (custom != null) {
            String plain = PLAIN.serialize(custom).trim();
            if (!plain.isEmpty()) {
                return plain;
            }
        }
        // Fallback label: 16 OAK_LOG becomes "oak log x16".
        String material = stack.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return material + " x" + stack.getAmount();
    }
}
