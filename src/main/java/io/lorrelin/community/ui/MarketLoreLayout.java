package io.lorrelin.community.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Places primary lines before the original lore, with a separator when both are non-empty. */
public final class MarketLoreLayout {
    private MarketLoreLayout() { }

    /**
     * The separator goes in only when both lists are non-empty. For example, [a, b] plus [c] gives
     * [a, b, sep, c], and an empty primary returns a copy of original.
     */
    public static <T> List<T> compose(List<T> primary, T separator, List<T> original) {
        Objects.requireNonNull(primary, "primary");
        Objects.requireNonNull(original, "original");
        ArrayList<T> result = new ArrayList<>(primary.size() + original.size() + 1);
        result.addAll(primary);
        if (!primary.isEmpty() && !original.isEmpty()) {
            result.add(separator);
        }
        result.addAll(original);
        return result;
    }
}
