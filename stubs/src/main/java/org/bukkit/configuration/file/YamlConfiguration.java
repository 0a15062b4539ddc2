// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/** YAML through SnakeYAML. A missing or broken file loads as an empty configuration. */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger("Server");

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                config.load(reader);
            } catch (IOException | RuntimeException exception) {
                LOG.severe("Cannot load " + file + ": " + exception);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (RuntimeException exception) {
            LOG.severe("Cannot load configuration from stream: " + exception);
        }
        return config;
    }

    private void load(Reader reader) {
        Object loaded = new Yaml().load(reader);
        // A YAML document whose top level is not a map loads here as an empty configuration with
        // no message, where Bukkit reports it. Nested maps stay plain Maps rather than
        // ConfigurationSections.
        if (loaded instanceof Map<?, ?> map) {
            map.forEach((key, value) -> root.put(String.valueOf(key), value));
        }
    }
}
