/*
 * Runs caller-supplied JDBC work on a connection borrowed from a DataSource and closed when the
 * work ends. The work runs either plainly or inside a commit-or-rollback transaction, and any
 * SQLException becomes the unchecked DatabaseException. close() shuts down whatever closeable was
 * given, and does nothing when there is none.
 */
package io.lorrelin.community.persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

/** Thin transaction executor over the configured DataSource. */
public final class DatabaseManager implements AutoCloseable {
    private final DataSource dataSource;
    private final AutoCloseable closeable;

    public DatabaseManager(DataSource dataSource) {
        // A DataSource that itself implements AutoCloseable is adopted as the thing to close;
        // otherwise close() does nothing.
        this(dataSource, dataSource instanceof AutoCloseable value ? value : null);
    }

    public DatabaseManager(DataSource dataSource, AutoCloseable closeable) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.closeable = closeable;
    }

    /**
     * The connection closes once work returns, so the result must not be a JDBC object that still
     * needs it. Runtime exceptions thrown by the work pass through unwrapped.
     */
    public <T> T withConnection(SqlWork<T, Connection> work) {
        Objects.requireNonNull(work, "work");
        try (Connection connection = dataSource.getConnection()) {
            return work.apply(connection);
        } catch (SQLException exception) {
            throw new DatabaseException("database operation failed", exception);
        }
    }

    public <T> T inTransaction(SqlWork<T, Connection> work) {
        Objects.requireNonNull(work, "work");
        try (Connection connection = dataSource.getConnection()) {
            // The previous auto-commit mode is saved so the finally block can hand the connection
            // back in the state it was borrowed in.
            boolean oldAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                T result = work.apply(connection);
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException exception) {
                rollbackQuietly(connection, exception);
                if (exception instanceof SQLException sql) {
                    throw new DatabaseException("database transaction failed", sql);
                }
                throw exception;
            } finally {
                try {
                    connection.setAutoCommit(oldAutoCommit);
                } catch (SQLException ignored) {
                    // Restoring auto-commit is best effort.
                }
            }
        } catch (SQLException exception) {
            throw new DatabaseException("database transaction failed", exception);
        }
    }

    private static void rollbackQuietly(Connection connection, Throwable original) {
        try {
            connection.rollback();
        } catch (SQLException rollback) {
            original.addSuppressed(rollback);
        }
    }

    @Override
    public void close() {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception exception) {
            throw new DatabaseException("could not close datasource", exception);
        }
    }
}
