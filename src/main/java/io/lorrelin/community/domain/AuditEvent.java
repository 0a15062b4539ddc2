package io.lorrelin.community.domain;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * One row of the audit trail. The listing, transaction and actor ids may be null; console actions
 * have no actor.
 */
public record AuditEvent(long id, UUID listingId, UUID transactionId, UUID actorId, String eventType, String detail,
        Instant occurredAt) {
    public AuditEvent {
        Objects.requireNonNull(eventType, "eventType");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(occurredAt, "occurredAt");
    }
}
