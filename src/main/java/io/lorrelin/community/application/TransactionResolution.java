/*
 * Administrator's verdict on an ambiguous withdrawal, read by resolveTransaction.
 */
package io.lorrelin.community.application;

public enum TransactionResolution { WITHDRAWN, NOT_WITHDRAWN }
