package io.lorrelin.community.ui;

/** Kind of claimable entry. */
public enum ClaimTargetType {
  /**
   * The kind of entry a ClaimTarget id refers to.
   */
  DELIVERY,

  PAYOUT
}
