/*
 * Exercises the player-facing side of the market on SQLite: help text, tab completion that hides
 * admin words until the player is an operator, refusals for the console and for missing
 * permissions, and localized messages. Localization is checked by comparing each player's reply
 * line with the English one. Locales with a bundled file must differ from English, while the
 * others must match the English line apart from the name prefix. Edited locale files and config
 * changes must take effect after a restart.
 */
package io.lorrelin.community;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorrelin.community.TestServer.Backend;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 16 and 17: help, completion and permissions; messages in the player's language. */
class PlayerTest {
    @TempDir
    Path dir;

    @Test
    void helpCompletionAndPermissions() throws Exception {
        try (TestServer server = TestServer.start(Backend.SQLITE, dir)) {
            server.run("join alice", "join bob");
            assertTrue(server.run("as alice market help").contains("/market sell [price] - sell the item in your hand"));
            assertTrue(server.run("as alice market nonsense").contains("Market commands"));
            // An empty argument completes to the full list of player subcommands; "a" then matches
            // nothing, because admin is hidden from a non-operator.
            assertTrue(server.run("tab alice ")
                    .contains("[alice] tab: browse, sell, mine, claim, search, filter, sort, cancel, help\n"));
            assertTrue(server.run("tab alice a").contains("[alice] tab: \n"));
            // Without op, admin completions are empty at every depth, so the whole output must be
            // exactly two empty tab lines.
            String notAdmin = server.run("tab alice admin ", "tab alice admin resolve tx x ");
            assertTrue(notAdmin.equals("[alice] tab: \n[alice] tab: \n"), notAdmin);
            assertTrue(server.run("tab alice so").contains("[alice] tab: sort\n"));
            assertTrue(server.run("tab alice sort price").contains("[alice] tab: price_asc, price_desc\n"));
            server.run("op alice");
            assertTrue(server.run("tab alice a").contains("[alice] tab: admin\n"));
            // After op, the argument following "resolve payout <id>" completes to the two payout
            // resolutions.
            assertTrue(server.run("tab alice admin resolve payout x ").contains("[alice] tab: completed, retry\n"));
            assertTrue(server.run("tab console admin ").contains("[console] tab: tx, resolve, recover\n"));

            assertTrue(server.run("console market").contains("[console] [Market] Only players can use this command."));
            assertTrue(server.run("console market sell 5").contains("Only players can use this command."));
            assertTrue(server.run("as bob market admin recover").contains("[bob] [Market] You don't have permission"));
            // Removing market.use blocks even opening the market, so the claim never reaches
            // "nothing to claim" and no inventory is open.
            server.run("perm bob market.use false");
            String denied = server.run("as bob market", "as bob market claim", "view bob");
            assertTrue(denied.contains("You don't have permission") && !denied.contains("nothing to claim")
                    && denied.contains("no open inventory"), denied);
        }
    }

    @Test
    void messagesFollowTheClientLanguageAndEditedFiles() throws Exception {
        try (TestServer server = TestServer.start(Backend.SQLITE, dir)) {
            // Each join gives a client locale; the first player gives none.
            server.run("join en", "join es es_ES", "join br pt_BR", "join pt pt_PT", "join fr fr_FR", "join de de_DE",
                    "join zh zh_CN", "join tw zh_TW", "join ja ja_JP");
            String out = server.run("as en market claim", "as es market claim", "as br market claim",
                    "as pt market claim", "as fr market claim", "as de market claim", "as zh market claim",
                    "as tw market claim", "as ja market claim");
            for (String player : new String[] {"en", "es", "br", "pt", "fr", "de", "zh", "tw", "ja"}) {
                assertTrue(out.contains("[" + player + "] "), out);
            }
            String en = line(out, "en");
            assertTrue(en.contains("You have nothing to claim."), en);
            // es, pt_BR, zh_CN, fr and de have bundled files and must differ from English, while
            // pt_PT, zh_TW and ja_JP must equal the English line with only the prefix changed.
            assertFalse(line(out, "es").equals(en.replace("[en]", "[es]")), out);
            assertFalse(line(out, "br").equals(en.replace("[en]", "[br]")), out);
            assertTrue(line(out, "pt").equals(en.replace("[en]", "[pt]")), out);
            assertTrue(line(out, "tw").equals(en.replace("[en]", "[tw]")), out);
            assertTrue(line(out, "ja").equals(en.replace("[en]", "[ja]")), out);
            assertFalse(line(out, "zh").equals(en.replace("[en]", "[zh]")), out);
            assertFalse(line(out, "fr").equals(en.replace("[en]", "[fr]")), out);
            assertFalse(line(out, "de").equals(en.replace("[en]", "[de]")), out);

            Path es = server.dataFolder().resolve("locales/es.yml");
            // Overwrites es.yml with a single key. After the restart that key is used, and the
            // test expects the keys that were not edited, including the prefix, to still read in
            // Spanish.
            Files.writeString(es, "claim:\n  none: \"<gray>Nada por aquí\"\n");
            server.restart();
            server.run("join es es_ES");
            assertTrue(server.run("as es market claim").contains("[es] [Mercado] Nada por aquí"));
            assertTrue(server.run("as es market sell x").contains("[es] [Mercado] Indica un precio válido"));
            server.stop();

            Path config = server.dataFolder().resolve("config.yml");
            // With player locales off and the default set to de, every player gets the German
            // text, so the two players' lines match and the English wording is gone.
            Files.writeString(config, Files.readString(config)
                    .replace("use-player-locale: true", "use-player-locale: false").replace("default: en", "default: de"));
            server.boot(true);
            server.run("join es es_ES", "join en");
            String german = server.run("as es market claim", "as en market claim");
            assertTrue(line(german, "es").equals(line(german, "en").replace("[en]", "[es]")), german);
            assertFalse(line(german, "en").contains("nothing to claim"), german);
        }
    }

    /**
     * Returns the first output line carrying the player's prefix, or an empty string if there is
     * none.
     */
    private static String line(String out, String player) {
        return out.lines().filter(l -> l.startsWith("[" + player + "] ")).findFirst().orElse("");
    }
}
