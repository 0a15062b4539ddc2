package io.lorrelin.community.application;

import io.lorrelin.community.domain.MoneyAmount;

/** Decides whether a given amount is supported as a price. */
@FunctionalInterface
public interface PricePolicy {
    boolean supports(MoneyAmount amount);
    /**
     * Accepts every amount unconditionally, so no price is ever rejected.
     */
    static PricePolicy acceptingAll() { return amount -> true; }
}
