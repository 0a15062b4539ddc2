package io.lorrelin.community.ui;

/** Action awaiting confirmation. */
public enum ConfirmationAction {
  BUY,
  CANCEL_LISTING
}
