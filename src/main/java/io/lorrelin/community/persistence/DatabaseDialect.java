package io.lorrelin.community.persistence;

/**
 * Supported persistence backends.
 */
public enum DatabaseDialect {
    /**
     * The lower-cased name selects the migration folder, e.g. /db/migration/sqlite/.
     */
    SQLITE,
    MYSQL
}
