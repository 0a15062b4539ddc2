/*
 * Validates and normalizes connection settings for either backend. The compact constructor trims
 * the URL, turns null credentials into empty strings, bounds the pool size and forces SQLite down
 * to one connection. The two factories build the dialect's JDBC URL and then go through that same
 * constructor.
 */
package io.lorrelin.community.persistence;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Secret-bearing database settings.
 */
public record DatabaseConfig(
        DatabaseDialect dialect,
        String jdbcUrl,
        String username,
        String password,
        int maximumPoolSize) {

    public DatabaseConfig {
        Objects.requireNonNull(dialect, "dialect");
        jdbcUrl = requireText(jdbcUrl, "jdbcUrl");
        username = username == null ? "" : username;
        password = password == null ? "" : password;
        // The 1..32 range is checked before the SQLite override, so an out-of-range size fails
        // even for SQLite.
        if (maximumPoolSize < 1 || maximumPoolSize > 32) {
            throw new IllegalArgumentException("maximumPoolSize must be between 1 and 32");
        }
        if (dialect == DatabaseDialect.SQLITE) {
            maximumPoolSize = 1;
        }
    }

    /**
     * The URL is built from the absolute, normalized path, so a relative "market.db" becomes
     * jdbc:sqlite: followed by its full path under the working directory. The pool size passed on
     * is always 1.
     */
    public static DatabaseConfig sqlite(String path, int ignoredRequestedPoolSize) {
        Objects.requireNonNull(path, "path");
        return new DatabaseConfig(
                DatabaseDialect.SQLITE,
                "jdbc:sqlite:" + Path.of(path).toAbsolutePath().normalize(),
                "",
                "",
                1);
    }

    public static DatabaseConfig mysql(
            String host,
            int port,
            String database,
            String username,
            String password,
            int poolSize) {
        host = requireText(host, "host");
        database = requireText(database, "database");
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("invalid port");
        }
        String jdbcUrl = "jdbc:mariadb://" + host + ":" + port + "/" + database
                + "?useUnicode=true&characterEncoding=utf8&tcpKeepAlive=true";
        return new DatabaseConfig(DatabaseDialect.MYSQL, jdbcUrl, username, password, poolSize);
    }

    private static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return trimmed;
    }
}
