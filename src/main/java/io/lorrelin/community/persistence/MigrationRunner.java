/*
 * Brings the schema up to date using a schema_version ledger table, which it first creates if
 * absent. For each listed script it loads the dialect-specific SQL resource and, in its own
 * transaction, either skips it because its version is already recorded or runs it statement by
 * statement. The runner never writes the ledger row itself: each script must insert its own
 * version, and one that does not is rolled back and reported as failed. Scripts are applied in
 * list order.
 */
package io.lorrelin.community.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Applies ordered migrations using a schema_version ledger.
 */
public final class MigrationRunner {
    private static final List<String> MIGRATIONS = List.of("V1__init.sql");
    private static final String VERSION_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS schema_version ("
                    + "version INTEGER PRIMARY KEY, "
                    + "description VARCHAR(190) NOT NULL, "
                    + "applied_at BIGINT NOT NULL"
                    + ")";

    private final DatabaseManager database;
    private final DatabaseDialect dialect;

    public MigrationRunner(DatabaseManager database, DatabaseDialect dialect) {
        this.database = Objects.requireNonNull(database, "database");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
    }

    public void migrate() {
        // The ledger table is created in a separate, earlier transaction so the per-script checks
        // below can query it.
        database.inTransaction(connection -> {
            execute(connection, VERSION_TABLE_SQL);
            return null;
        });
        for (String migration : MIGRATIONS) {
            int version = versionOf(migration);
            // For the SQLITE dialect and V1__init.sql this resolves to
            // /db/migration/sqlite/V1__init.sql on the classpath.
            String resource = "/db/migration/" + dialect.name().toLowerCase(Locale.ROOT) + "/" + migration;
            // The script is read before any transaction starts, so a missing or unreadable script
            // fails with IllegalStateException without touching the database.
            String sql = readResource(resource);
            database.inTransaction(connection -> {
                if (isApplied(connection, version)) {
                    return null;
                }
                executeScript(connection, sql);
                if (!isApplied(connection, version)) {
                    throw new SQLException("migration " + migration + " did not record schema version " + version);
                }
                return null;
            });
        }
    }

    /**
     * Takes the digits between the leading V and the first double underscore. V12__add_index.sql
     * gives 12, while V__x.sql (separator at index 1) and Vx__y.sql (not a number) are rejected.
     */
    static int versionOf(String migration) {
        Objects.requireNonNull(migration, "migration");
        if (!migration.startsWith("V")) {
            throw new IllegalArgumentException("migration must start with V: " + migration);
        }
        int separator = migration.indexOf("__");
        if (separator <= 1) {
            throw new IllegalArgumentException("invalid migration name: " + migration);
        }
        try {
            return Integer.parseInt(migration.substring(1, separator));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("invalid migration version: " + migration, exception);
        }
    }

    private static boolean isApplied(Connection connection, int version) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM schema_version WHERE version=?")) {
            statement.setInt(1, version);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    private static String readResource(String resource) {
        try (InputStream input = MigrationRunner.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("missing migration resource " + resource);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("could not read migration " + resource, exception);
        }
    }

    /**
     * Splits on semicolons that fall outside single quotes; a quote preceded by a backslash does
     * not toggle the quoted state, and each separating semicolon is dropped. Only single quotes
     * are tracked, so a semicolon inside a comment or double-quoted text still ends a statement.
     * Any text after the last semicolon runs as a final statement.
     */
    static void executeScript(Connection connection, String script) throws SQLException {
        StringBuilder statement = new StringBuilder();
        boolean singleQuote = false;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (c == '\'' && (i == 0 || script.charAt(i - 1) != '\\')) {
                singleQuote = !singleQuote;
            }
            if (c == ';' && !singleQuote) {
                execute(connection, statement.toString());
                statement.setLength(0);
            } else {
                statement.append(c);
            }
        }
        execute(connection, statement.toString());
    }

    private static void execute(Connection connection, String sql) throws SQLException {
        String trimmed = sql.trim();
        // Skips blank pieces, such as the empty tail after a script's final semicolon.
        if (trimmed.isEmpty()) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(trimmed);
        }
    }
}
