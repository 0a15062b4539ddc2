package io.lorrelin.community.application;

import java.util.UUID;

/**
 * Inserts one serialized item stack for a recipient, all or nothing.
 */
@FunctionalInterface
public interface InventoryPort {

    InventoryInsertResult insertWholeStack(UUID recipientId, byte[] itemBytes);
}
