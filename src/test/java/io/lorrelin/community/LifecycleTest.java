/*
 * Checks the plugin's lifecycle on the in-process server. A normal start writes config and locale
 * files, runs an empty recovery, and keeps its listings across stop and restart. A start without
 * an economy provider, or with a rejected setting, leaves the plugin disabled with its commands
 * unregistered.
 */
package io.lorrelin.community;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorrelin.community.TestServer.Backend;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

/** Jobs 1 and 2: start, stop and restart; refusing to start. */
class LifecycleTest {
    @TempDir
    Path dir;

    @ParameterizedTest
    @EnumSource(Backend.class)
    void startsMigratesStopsAndKeepsDataAcrossRestart(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            String log = server.log();
            assertTrue(log.contains("Recovery completed: released=0, finalized=0, ambiguous=0"), log);
            // The startup log names the dialect, and the MariaDB backend reports itself as MYSQL.
            assertTrue(log.contains("LorreLin enabled with " + (backend == Backend.SQLITE ? "SQLITE" : "MYSQL")), log);
            assertTrue(Files.isRegularFile(server.dataFolder().resolve("config.yml")));
            for (String locale : new String[] {"en", "es", "pt_BR", "fr", "de", "zh_CN"}) {
                assertTrue(Files.isRegularFile(server.dataFolder().resolve("locales/" + locale + ".yml")), locale);
            }
            assertTrue(server.run("join alice", "hold alice DIAMOND 5", "as alice market sell 12.5")
                    .contains("listed for 12.5"));

            server.stop();
            assertTrue(server.log().contains("LorreLin is disabled"), server.log());

            // The restart reuses the same folder and database, so a new player sees the listing
            // made before the stop at slot 22.
            server.restart();
            String view = server.run("join bob", "as bob market", "view bob");
            assertTrue(view.contains("22 DIAMOND x5"), view);
        }
    }

    @Test
    void refusesToStartWithoutAnEconomyProvider() throws Exception {
        try (TestServer server = TestServer.start(Backend.SQLITE, dir)) {
            server.stop();
            // boot(false) starts with no economy provider; the plugin then disables itself, so
            // /market is an unknown command.
            server.boot(false);
            String log = server.log();
            assertTrue(log.contains("no Economy provider is registered"), log);
            assertTrue(log.contains("LorreLin is disabled"), log);
            assertFalse(log.contains("LorreLin enabled"), log);
            assertTrue(server.run("join alice", "as alice market").contains("Unknown command"));
        }
    }

    @ParameterizedTest
    @CsvSource({
        "market.page-size, 50",
        "database.type, postgres",
        "database.sqlite.file, ../outside.db",
    })
    void refusesToStartWithABadConfig(String key, String value) throws Exception {
        // Values made only of digits are written as YAML integers, so the page size is stored as a
        // number while the other values stay strings.
        Object setting = value.matches("\\d+") ? (Object) Integer.valueOf(value) : value;
        try (TestServer server = TestServer.start(Backend.SQLITE, dir, key, setting)) {
            String log = server.log();
            assertTrue(log.contains("LorreLin failed to start: java.lang.IllegalArgumentException"), log);
            assertTrue(log.contains("LorreLin is disabled"), log);
            // With the data folder at dir/plugins/LorreLin, "../outside.db" would resolve to
            // dir/plugins/outside.db, so that file must not exist after the refusal.
            assertFalse(Files.exists(dir.resolve("plugins/outside.db")));
        }
    }
}
