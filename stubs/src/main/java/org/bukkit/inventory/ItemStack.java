// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of one material with an optional name, lore and glint. It serializes to the stand-in's
 * own bytes; names and lore travel as MiniMessage text.
 */
public class ItemStack implements Cloneable {
    private static final MiniMessage TEXT = MiniMessage.miniMessage();
    private static final int FORMAT = 0x4C4C4931;

    private Material type;
    private int amount;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta; changes show only after setItemMeta. Null for AIR. */
    public ItemMeta getItemMeta() {
        return type == Material.AIR ? null : meta.copy();
    }

    /**
     * Always returns true here, even for meta that does not fit the material, where Paper returns
     * false and leaves the stack unchanged.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new Meta() : ((Meta) itemMeta).copy();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.copy();
        return copy;
    }

    /** Same material and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Arrays.equals(meta.bytes(), other.meta.bytes());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        // Only the material and the amount go into the hash in this stub, unlike Paper, which also
        // mixes in the item meta.
        return type.hashCode() * 31 + amount;
    }

    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.write(meta.bytes());
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != FORMAT) {
                throw new IllegalArgumentException("not an item stack");
            }
            ItemStack stack = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            stack.meta = Meta.read(in);
            return stack;
        } catch (IOException exception) {
            throw new IllegalArgumentException("corrupt item bytes", exception);
        }
    }

    private static final class Meta implements ItemMeta {
        private Component name;
        private List<Component> lore;
        private Boolean glint;

        @Override
        public Component displayName() {
            return name;
        }

        @Override
        public void displayName(Component name) {
            this.name = name;
        }

        @Override
        public List<Component> lore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void lore(List<Component> lines) {
            this.lore = lines == null ? null : List.copyOf(lines);
        }

        @Override
        public void setEnchantmentGlintOverride(Boolean glint) {
            this.glint = glint;
        }

        Meta copy() {
            Meta copy = new Meta();
            copy.name = name;
            copy.lore = lore;
            copy.glint = glint;
            return copy;
        }

        /** Name, lore and glint in a fixed form, so equal metas give equal bytes. */
        byte[] bytes() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeUTF(name == null ? "\0" : TEXT.serialize(name));
                out.writeInt(lore == null ? -1 : lore.size());
                for (Component line : lore == null ? List.<Component>of() : lore) {
                    out.writeUTF(TEXT.serialize(line));
                }
                out.writeByte(glint == null ? 0 : glint ? 1 : 2);
            } catch (IOException impossible) {
                throw new UncheckedIOException(impossible);
            }
            return bytes.toByteArray();
        }

        static Meta read(DataInputStream in) throws IOException {
            Meta meta = new Meta();
            String name = in.readUTF();
            meta.name = name.equals("\0") ? null : TEXT.deserialize(name);
            int lines = in.readInt();
            if (lines >= 0) {
                List<Component> lore = new ArrayList<>();
                for (int i = 0; i < lines; i++) {
                    lore.add(TEXT.deserialize(in.readUTF()));
                }
                meta.lore = List.copyOf(lore);
            }
            int glint = in.readByte();
            meta.glint = glint == 0 ? null : glint == 1;
            return meta;
        }
    }
}
