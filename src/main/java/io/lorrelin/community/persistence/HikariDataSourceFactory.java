package io.lorrelin.community.persistence;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Objects;

/** Opens the connection pool for the configured database. */
public final class HikariDataSourceFactory {
    private HikariDataSourceFactory() {
    }

    /**
     * The driver class is named, since the drivers live in the plugin jar where DriverManager may
     * not find them.
     */
    public static HikariDataSource create(DatabaseConfig config) {
        Objects.requireNonNull(config, "config");
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("LorreLin-" + config.dialect());
        hikari.setDriverClassName(config.dialect() == DatabaseDialect.SQLITE
                ? "org.sqlite.JDBC" : "org.mariadb.jdbc.Driver");
        hikari.setJdbcUrl(config.jdbcUrl());
        hikari.setUsername(config.username());
        hikari.setPassword(config.password());
        hikari.setMaximumPoolSize(config.maximumPoolSize());
        return new HikariDataSource(hikari);
    }
}
