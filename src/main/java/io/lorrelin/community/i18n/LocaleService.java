/*
 * Loads each supported locale both from the data folder, copying out the shipped file first when
 * it is absent, and from the jar, then wraps the results in a LocaleCatalog. To render, it picks a
 * locale (the player's when enabled, otherwise the default), looks the key up with fallback and
 * deserializes it with MiniMessage, filling placeholders as plain text. send prepends the "prefix"
 * entry. reload builds a whole new catalog and swaps it in.
 */
package io.lorrelin.community.i18n;

import io.lorrelin.community.platform.MarketSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LocaleService {
    private final JavaPlugin plugin;
    private final MarketSettings settings;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Stays empty until reload, called from the constructor, fills it.
     */
    private LocaleCatalog catalog = new LocaleCatalog(Map.of(), Map.of());

    public LocaleService(JavaPlugin plugin, MarketSettings settings) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.settings = Objects.requireNonNull(settings, "settings");
        // A missing bundled locale throws here and stops construction.
        reload();
    }

    public void reload() {
        Map<String, Map<String, String>> external = new HashMap<>();
        Map<String, Map<String, String>> bundled = new HashMap<>();
        for (String code : MarketSettings.supportedLocales()) {
            // The same relative path names both the data-folder file and the jar resource.
            String resourcePath = "locales/" + code + ".yml";
            File file = new File(plugin.getDataFolder(), resourcePath);
            if (!file.exists()) {
                // Copies the jar's file out only when none exists, so edited files are never
                // replaced.
                plugin.saveResource(resourcePath, false);
            }
            external.put(code, flatten(YamlConfiguration.loadConfiguration(file)));

            // The jar copy is always read as the fallback layer, so keys missing from an older
            // edited file still resolve.
            try (InputStream input = plugin.getResource(resourcePath)) {
                if (input == null) {
                    throw new IllegalStateException("Bundled locale missing: " + resourcePath);
                }
                YamlConfiguration shipped = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(input, StandardCharsets.UTF_8));
                bundled.put(code, flatten(shipped));
            } catch (IOException impossible) {
                throw new IllegalStateException("Could not read bundled locale: " + resourcePath, impossible);
            }
        }
        // Assigned in one step after all locales load, so a failure partway through keeps the old
        // catalog.
        catalog = new LocaleCatalog(external, bundled);
    }

    public Component render(Player player, String key, Map<String, String> placeholders) {
        return render(localeFor(player), key, placeholders);
    }

    public Component render(String locale, String key, Map<String, String> placeholders) {
        String template = value(locale, key);
        TagResolver.Builder resolver = TagResolver.builder();
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // unparsed inserts values as literal text, so tags inside them are not interpreted;
            // null values become empty.
            resolver.resolver(Placeholder.unparsed(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()));
        }
        return miniMessage.deserialize(template, resolver.build());
    }

    public List<Component> renderLines(Player player, String key, Map<String, String> placeholders) {
        String template = value(localeFor(player), key);
        TagResolver.Builder resolver = TagResolver.builder();
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            resolver.resolver(Placeholder.unparsed(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()));
        }
        TagResolver tags = resolver.build();
        List<Component> lines = new ArrayList<>();
        // The limit -1 keeps trailing empty lines, so "a\n" gives two components.
        for (String line : template.split("\\n", -1)) {
            lines.add(miniMessage.deserialize(line, tags));
        }
        return List.copyOf(lines);
    }

    public Component render(Player player, String key) {
        return render(player, key, Map.of());
    }

    public Component renderDefault(String key, Map<String, String> placeholders) {
        return render(settings.defaultLocale(), key, placeholders);
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // Non-player senders, such as the console, use the default locale.
        String locale = sender instanceof Player player ? localeFor(player) : settings.defaultLocale();
        Component prefix = render(locale, "prefix", Map.of());
        sender.sendMessage(prefix.append(render(locale, key, placeholders)));
    }

    public String localeFor(Player player) {
        // When player locales are off, every player gets the default locale.
        if (!settings.usePlayerLocale()) {
            return settings.defaultLocale();
        }
        Locale locale = player.locale();
        String language = locale.getLanguage().toLowerCase(Locale.ROOT);
        String country = locale.getCountry().toUpperCase(Locale.ROOT);
        // Only pt_BR and zh_CN keep a region. Other locales fall back to the bare language, so
        // de_AT yields "de" when "de" is supported and the default otherwise.
        if (language.equals("pt") && country.equals("BR")) {
            return "pt_BR";
        }
        if (language.equals("zh") && country.equals("CN")) {
            return "zh_CN";
        }
        if (MarketSettings.supportedLocales().contains(language)) {
            return language;
        }
        return settings.defaultLocale();
    }

    private String value(String locale, String key) {
        String value = catalog.value(locale, settings.defaultLocale(), key);
        if (value == null) {
            // Logs on each lookup and returns visible red text instead of throwing, so rendering
            // continues.
            plugin.getLogger().warning("Missing locale key: " + key);
            return "<red>Missing locale key: " + key + "</red>";
        }
        return value;
    }

    private static Map<String, String> flatten(YamlConfiguration configuration) {
        Map<String, String> values = new HashMap<>();
        for (String key : configuration.getKeys(true)) {
            // getKeys(true) also lists section paths; skipping them keeps only leaf values under
            // dotted keys such as "menu.title".
            if (configuration.isConfigurationSection(key)) {
                continue;
            }
            String value = configuration.getString(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        return Map.copyOf(values);
    }
}
