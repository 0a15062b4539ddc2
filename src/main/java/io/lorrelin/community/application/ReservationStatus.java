/*
 * Reservation outcome; only RESERVED lets PurchaseService proceed to withdrawal.
 */
package io.lorrelin.community.application;

public enum ReservationStatus { RESERVED, NOT_AVAILABLE, OWN_LISTING }
