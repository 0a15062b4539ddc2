/*
 * Static helpers that turn raw command words into typed values, using no Bukkit types. Each
 * malformed input comes out as IllegalArgumentException, so callers catch a single exception type.
 */
package io.lorrelin.community.command;

import io.lorrelin.community.domain.MarketSort;
import io.lorrelin.community.domain.MoneyAmount;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

/** Parses user-originated maintenance input independently from Bukkit. */
public final class MarketCommandParser {
  private MarketCommandParser() {}

  /**
   * Failures in BigDecimal parsing such as "abc", and any runtime exception from MoneyAmount.of,
   * are rethrown as IllegalArgumentException.
   */
  public static MoneyAmount price(String value) {
    try {
      return MoneyAmount.of(new BigDecimal(value));
    } catch (RuntimeException exception) {
      throw new IllegalArgumentException("invalid price", exception);
    }
  }

  public static MarketSort sort(String value) {
    try {
      // Trims and upper-cases before the enum lookup, so price_asc matches a constant named
      // PRICE_ASC.
      return MarketSort.valueOf(value.trim().toUpperCase(Locale.ROOT));
    } catch (RuntimeException exception) {
      throw new IllegalArgumentException("invalid sort", exception);
    }
  }

  public static String material(String value) {
    // Null, blank or "clear" in any case gives null, meaning no filter.
    if (value == null || value.isBlank() || value.equalsIgnoreCase("clear")) return null;
    String normalized = value.trim().toUpperCase(Locale.ROOT);
    // After trimming and upper-casing, only letters, digits and underscores pass: "oak_log"
    // becomes OAK_LOG, while "minecraft:oak_log" is rejected.
    if (!normalized.matches("[A-Z0-9_]+")) {
      throw new IllegalArgumentException("invalid material");
    }
    return normalized;
  }

  public static UUID uuid(String value) {
    try {
      return UUID.fromString(value);
    } catch (RuntimeException exception) {
      throw new IllegalArgumentException("invalid uuid", exception);
    }
  }

  /**
   * Joins the non-blank words from start with single spaces: from index 1, ["search", " diamond ",
   * "", "sword"] becomes "diamond sword". No usable words gives null.
   */
  public static String search(String[] args, int start) {
    if (args == null || start < 0 || start >= args.length) return null;
    StringBuilder builder = new StringBuilder();
    for (int index = start; index < args.length; index++) {
      String part = args[index] == null ? "" : args[index].trim();
      if (part.isEmpty()) continue;
      if (!builder.isEmpty()) builder.append(' ');
      builder.append(part);
    }
    return builder.isEmpty() ? null : builder.toString();
  }
}
