/*
 * Reads the plugin's config and builds a validated MarketSettings, including the DatabaseConfig
 * chosen by database.type. Range checks live in the MarketSettings and DatabaseConfig
 * constructors, so bad values surface from here as IllegalArgumentException.
 */
package io.lorrelin.community.platform;

import io.lorrelin.community.persistence.DatabaseConfig;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads typed, validated settings from Bukkit configuration. */
public final class BukkitConfigLoader {
    private BukkitConfigLoader() {
    }

    public static MarketSettings load(JavaPlugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        FileConfiguration config = plugin.getConfig();
        DatabaseConfig database = loadDatabase(plugin, config);
        // Only locale.default is required. The other market keys fall back to defaults (72 hours,
        // page size 45, 60 seconds, batch 1000) that pass MarketSettings validation.
        return new MarketSettings(
                database,
                required(config, "locale.default"),
                config.getBoolean("locale.use-player-locale", true),
                Duration.ofHours(config.getLong("market.listing-duration-hours", 72L)),
                config.getInt("market.page-size", 45),
                config.getLong("market.expiration-interval-seconds", 60L),
                config.getInt("market.recovery-batch-size", 1_000));
    }

    private static DatabaseConfig loadDatabase(JavaPlugin plugin, FileConfiguration config) {
        // Lower-casing makes the type case-insensitive, so "SQLite" and "MariaDB" are accepted.
        // mysql and mariadb both lead to the same MariaDB JDBC URL.
        String type = required(config, "database.type").toLowerCase(Locale.ROOT);
        if (type.equals("sqlite")) {
            Path root = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
            Path file = root.resolve(required(config, "database.sqlite.file")).normalize();
            // Normalizing after resolving collapses ".." segments, so a file of "../other.db"
            // lands beside the data folder, fails this prefix check and is rejected. An absolute
            // path elsewhere is rejected the same way.
            if (!file.startsWith(root)) {
                throw new IllegalArgumentException("SQLite file must stay inside the plugin data directory");
            }
            return DatabaseConfig.sqlite(
                    file.toString(),
                    1);
        }
        if (!type.equals("mysql") && !type.equals("mariadb")) {
            throw new IllegalArgumentException("database.type must be sqlite, mysql, or mariadb");
        }
        return DatabaseConfig.mysql(
                required(config, "database.mysql.host"),
                config.getInt("database.mysql.port", 3306),
                required(config, "database.mysql.database"),
                required(config, "database.mysql.username"),
                config.getString("database.mysql.password", ""),
                config.getInt("database.mysql.pool-size", 8));
    }

    /**
     * Returns the trimmed value, treating absent and whitespace-only values alike as missing.
     */
    private static String required(FileConfiguration config, String path) {
        String value = config.getString(path);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("missing configuration value: " + path);
        }
        return value.trim();
    }
}
