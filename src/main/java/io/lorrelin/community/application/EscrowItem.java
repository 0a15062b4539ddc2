package io.lorrelin.community.application;

import java.util.Arrays;
import java.util.Objects;

/**
 * Snapshot of the held item taken for escrow: its serialized bytes, material name and display
 * name. The bytes are copied on the way in and on the way out.
 */
public record EscrowItem(byte[] itemBytes, String material, String displayName) {
    public EscrowItem {
        itemBytes = Arrays.copyOf(Objects.requireNonNull(itemBytes, "itemBytes"), itemBytes.length);
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(displayName, "displayName");
    }

    @Override
    public byte[] itemBytes() {
        return Arrays.copyOf(itemBytes, itemBytes.length);
    }
}
