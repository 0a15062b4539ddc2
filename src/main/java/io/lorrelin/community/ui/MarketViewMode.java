/*
 * Names the five screens the marketplace inventory can show.
 */
package io.lorrelin.community.ui;

public enum MarketViewMode { BROWSE, MINE, DETAILS, CONFIRM, CLAIMS }
