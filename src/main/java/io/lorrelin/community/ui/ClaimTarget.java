package io.lorrelin.community.ui;

import java.util.Objects;
import java.util.UUID;

/** Type and identifier of one claimable entry. */
public record ClaimTarget(ClaimTargetType type, UUID id) {
  /**
   * Both parts are required, so a null type or id fails at construction.
   */
  public ClaimTarget {
    Objects.requireNonNull(type, "type");
    Objects.requireNonNull(id, "id");
  }
}
