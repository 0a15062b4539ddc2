package io.lorrelin.community.persistence;

/** Escaping for LIKE patterns that use ESCAPE '!'. */
public final class SqlLike {
    private SqlLike() {
    }

    /**
     * Prefixes '!', '%' and '_' with '!', so the value matches only as literal text, e.g. "50%_off"
     * becomes "50!%!_off".
     */
    public static String escape(String value) {
        return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }
}
