/*
 * Checks MigrationRunner against an in-memory SQLite database: a script splits into statements
 * only at semicolons outside single-quoted strings, and a migration name yields the number between
 * its leading V and the double underscore.
 */
package io.lorrelin.community.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class MigrationRunnerTest {
    @Test
    void scriptsSplitOnSemicolonsOutsideQuotes() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            // The semicolons inside 'a;b' and 'it''s;' must not split, since a doubled quote stays
            // inside the string; the final statement has no trailing semicolon but must still run.
            MigrationRunner.executeScript(c, "CREATE TABLE t(v TEXT);\n"
                    + "INSERT INTO t VALUES('a;b');INSERT INTO t VALUES('it''s;');\n"
                    + "INSERT INTO t VALUES('last')");
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT group_concat(v, '|') FROM t")) {
                rs.next();
                assertEquals("a;b|it's;|last", rs.getString(1));
            }
        }
    }

    @Test
    void migrationNamesCarryTheirVersion() {
        assertEquals(12, MigrationRunner.versionOf("V12__add_index.sql"));
        // Each bad name passes itself as the assertion message, so a failure shows which name was
        // accepted.
        for (String bad : new String[] {"init.sql", "V__init.sql", "Vx__init.sql"}) {
            assertThrows(IllegalArgumentException.class, () -> MigrationRunner.versionOf(bad), bad);
        }
    }
}
