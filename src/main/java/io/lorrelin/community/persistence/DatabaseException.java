package io.lorrelin.community.persistence;

/**
 * Checked JDBC failure converted to an unchecked boundary exception.
 */
public final class DatabaseException extends RuntimeException {
    /**
     * Lets JDBC failures cross callers that do not declare SQLException.
     */
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
