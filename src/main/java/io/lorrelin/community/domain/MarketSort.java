/*
 * Orders a market query can request; NEWEST is the default.
 */
package io.lorrelin.community.domain;

public enum MarketSort {
    NEWEST,
    OLDEST,
    PRICE_ASC,
    PRICE_DESC
}
