/*
 * Immutable two-source lookup of strings keyed first by locale, then by flattened key. value tries
 * the requested locale, then the default locale, then "en", checking external before bundled at
 * each step. It returns null when no source has the key.
 */
package io.lorrelin.community.i18n;

import java.util.Map;
import java.util.Objects;

public final class LocaleCatalog {
    private final Map<String, Map<String, String>> external;
    private final Map<String, Map<String, String>> bundled;

    public LocaleCatalog(Map<String, Map<String, String>> external, Map<String, Map<String, String>> bundled) {
        // Map.copyOf copies only the outer map and rejects null keys or values; inner maps are
        // kept as given.
        this.external = Map.copyOf(Objects.requireNonNull(external, "external"));
        this.bundled = Map.copyOf(Objects.requireNonNull(bundled, "bundled"));
    }

    public String value(String locale, String defaultLocale, String key) {
        Objects.requireNonNull(locale, "locale");
        Objects.requireNonNull(defaultLocale, "defaultLocale");
        Objects.requireNonNull(key, "key");

        String value = get(external, locale, key);
        if (value != null) {
            return value;
        }
        value = get(bundled, locale, key);
        if (value != null) {
            return value;
        }
        value = get(external, defaultLocale, key);
        if (value != null) {
            return value;
        }
        value = get(bundled, defaultLocale, key);
        if (value != null) {
            return value;
        }
        value = get(external, "en", key);
        if (value != null) {
            return value;
        }
        return get(bundled, "en", key);
    }

    private static String get(Map<String, Map<String, String>> source, String locale, String key) {
        // An absent locale yields null, so the lookup falls through to the next source.
        Map<String, String> values = source.get(locale);
        return values == null ? null : values.get(key);
    }
}
