/*
 * Callback for JDBC work on an input, such as the Connection DatabaseManager passes.
 */
package io.lorrelin.community.persistence;

import java.sql.SQLException;

@FunctionalInterface
public interface SqlWork<T, C> {
    T apply(C input) throws SQLException;
}
