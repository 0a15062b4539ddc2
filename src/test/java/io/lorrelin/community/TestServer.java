/*
 * Wraps one in-process server run for the tests. start builds config.yml from the bundled resource
 * plus the backend's settings and the per-test overrides, creates a new MariaDB database when
 * needed, and boots. run types console lines and returns only the output they produced, and sql
 * and query reach the plugin's database directly over JDBC. All output goes into one buffer that
 * each boot clears, so log covers only the current start. Restart reuses the same folder and
 * database, and close stops the server and drops the MariaDB database.
 */
package io.lorrelin.community;

import io.lorrelin.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.yaml.snakeyaml.Yaml;

/**
 * The plug-in enabled in the stand-in server, in this process, on a fresh SQLite file or a fresh
 * MariaDB database; lines are typed as on the stand-in's console.
 */
final class TestServer implements AutoCloseable {
    enum Backend { SQLITE, MARIADB }

    /** host:port of the MariaDB server for the MariaDB runs, from -Dlorrelin.test.mariadb. */
    private static final String MARIADB = System.getProperty("lorrelin.test.mariadb", "localhost:3306");

    private final Backend backend;
    private final Path folder;
    private final String database;
    /**
     * Collects everything the server prints: run slices it from a mark, and boot resets it.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;
    /**
     * Makes stop run once only, so close after an explicit stop does not send a second "stop"
     * line.
     */
    private boolean stopped;

    private TestServer(Backend backend, Path folder) {
        this.backend = backend;
        this.folder = folder;
        // The first 8 characters of a random UUID are hex digits, which gives each instance its
        // own database name built only from letters, digits and underscores.
        this.database = "lorrelin_test_" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Writes config.yml with the bundled values, the backend's and the given ones, then starts. */
    static TestServer start(Backend backend, Path folder, Object... settings) throws Exception {
        TestServer test = new TestServer(backend, folder);
        Map<String, Object> config = test.bundledConfig();
        if (backend == Backend.MARIADB) {
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + MARIADB + "/", "root", "");
                 Statement s = c.createStatement()) {
                // The database is created empty before boot, so the plugin's migrations run on a
                // clean schema.
                s.execute("CREATE DATABASE " + test.database);
            }
            set(config, "database.type", "mariadb");
            set(config, "database.mysql.host", MARIADB.split(":")[0]);
            set(config, "database.mysql.port", Integer.parseInt(MARIADB.split(":")[1]));
            set(config, "database.mysql.database", test.database);
            set(config, "database.mysql.username", "root");
        }
        // The settings must alternate between a dotted config path and its value, and they are
        // applied after the backend's settings, so a test can override those too.
        for (int i = 0; i < settings.length; i += 2) {
            set(config, (String) settings[i], settings[i + 1]);
        }
        // The file is written into the plugin's data folder before boot, so the plugin reads these
        // values when it enables.
        Path file = test.dataFolder().resolve("config.yml");
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            new Yaml().dump(config, writer);
        }
        test.boot(true);
        return test;
    }

    void boot(boolean economy) {
        // Clearing the buffer here is what limits log() to the latest start.
        output.reset();
        stopped = false;
        server = StandInServer.start(folder, getClass().getClassLoader(), economy,
                new PrintStream(output, true, StandardCharsets.UTF_8));
        // The "wait" line blocks until the startup tasks are done, so callers see the complete
        // startup log.
        run("wait");
    }

    /** Stops the server and starts it again on the same folder and database. */
    void restart() {
        stop();
        boot(true);
    }

    /** Runs each line and waits for the plug-in's tasks; returns what was printed meanwhile. */
    synchronized String run(String... lines) {
        // The mark is taken before any line runs, so only this call's output is returned.
        int mark = output.size();
        for (String line : lines) {
            server.run(line);
            // A "wait" after each line lets the plugin's scheduled tasks finish before the next
            // line depends on their result.
            server.run("wait");
        }
        byte[] bytes = output.toByteArray();
        return new String(bytes, mark, bytes.length - mark, StandardCharsets.UTF_8);
    }

    /** Everything printed since the last start. */
    String log() {
        return output.toString(StandardCharsets.UTF_8);
    }

    void stop() {
        if (!stopped) {
            // Stopping is done by typing "stop" on the console, like any other line.
            server.run("stop");
            stopped = true;
        }
    }

    Path dataFolder() {
        return folder.resolve("plugins").resolve("LorreLin");
    }

    static UUID id(String player) {
        return StandInServer.playerId(player);
    }

    /** Runs one statement against the plug-in's database; returns the update count. */
    int sql(String sql, Object... values) throws SQLException {
        // Each call opens its own JDBC connection, separate from the plugin's pool; on SQLite this
        // points at market.db in the data folder.
        try (Connection c = connect(); PreparedStatement ps = bind(c, sql, values)) {
            return ps.executeUpdate();
        }
    }

    /** The first column of the first row, or null. */
    String query(String sql, Object... values) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = bind(c, sql, values)) {
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static PreparedStatement bind(Connection c, String sql, Object... values) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameter indexes start at 1, so value i is bound to parameter i + 1.
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    private Connection connect() throws SQLException {
        return backend == Backend.SQLITE
                ? DriverManager.getConnection("jdbc:sqlite:" + dataFolder().resolve("market.db"))
                : DriverManager.getConnection("jdbc:mariadb://" + MARIADB + "/" + database, "root", "");
    }

    @Override
    public void close() throws Exception {
        stop();
        if (backend == Backend.MARIADB) {
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + MARIADB + "/", "root", "");
                 Statement s = c.createStatement()) {
                s.execute("DROP DATABASE IF EXISTS " + database);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> bundledConfig() throws IOException {
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // SnakeYAML loads mappings as nested maps, which set then edits in place.
            return new Yaml().load(input);
        }
    }

    @SuppressWarnings("unchecked")
    static void set(Map<String, Object> config, String path, Object value) {
        // For example, "database.mysql.port" walks or creates the maps database and mysql, then
        // puts the value under port; a non-map value found on the way would fail the cast.
        String[] parts = path.split("\\.");
        Map<String, Object> node = config;
        for (int i = 0; i < parts.length - 1; i++) {
            node = (Map<String, Object>) node.computeIfAbsent(parts[i], key -> new LinkedHashMap<>());
        }
        node.put(parts[parts.length - 1], value);
    }
}
