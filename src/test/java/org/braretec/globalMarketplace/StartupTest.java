package org.braretec.globalMarketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir Path dir;

    @Test
    void enablesWritesItsFilesAndDisablesOnStop() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            assertTrue(s.printed("GlobalMarketplace enabled. Economy=VaultUnlocked"), String.join("\n", s.out()));
            assertTrue(Files.exists(s.data("messages.yml")));
            assertTrue(Files.exists(s.data("gui/default.yml")));
            s.run("stop");
            assertTrue(s.printed("GlobalMarketplace disabled."));
        }
    }

    @Test
    void logsTheEconomyProviderItFinds() throws Exception {
        // Each server gets its own subfolder so neither sees the other's data files.
        try (TestServer s = TestServer.start(dir.resolve("vault"), "--economy=vault")) {
            assertTrue(s.printed("Using classic Vault for economy operations"), String.join("\n", s.out()));
            assertTrue(s.printed("GlobalMarketplace enabled. Economy=Vault"));
        }
        try (TestServer s = TestServer.start(dir.resolve("none"), "--economy=none")) {
            assertTrue(s.printed("[WARNING] No economy provider found."), String.join("\n", s.out()));
            assertTrue(s.printed("GlobalMarketplace enabled. Economy=None"));
        }
    }

    @Test
    void olderConfigAndMessagesGetTheMissingKeysAndABackup() throws Exception {
        Map<String, Object> old = new HashMap<>();
        old.put("config-version", 7);
        // Setting a key to null in YamlConfiguration removes it, so the written config has no
        // redis section at all and migration has to restore redis.host.
        old.put("redis", null);
        // A user value that must survive migration.
        old.put("payout.auto", true);
        Path data = dir.resolve("plugins/GlobalMarketplace");
        Files.createDirectories(data);
        // Written before start so the plugin finds an old version 1 file with a custom prefix
        // instead of creating the bundled one.
        Files.writeString(data.resolve("messages.yml"), "messages-version: 1\nprefix: '[Old] '\n");
        try (TestServer s = TestServer.start(dir, old)) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(s.data("config.yml").toFile());
            assertEquals(10, cfg.getInt("config-version", 0));
            assertEquals("localhost", cfg.getString("redis.host"));
            assertTrue(cfg.getBoolean("payout.auto", false));
            YamlConfiguration msg = YamlConfiguration.loadConfiguration(s.data("messages.yml").toFile());
            assertEquals(2, msg.getInt("messages-version", 0));
            assertEquals("[Old] ", msg.getString("prefix"));
            // A key absent from the old file is filled in from the bundled messages.
            assertTrue(msg.getString("trade.request-sent", "").contains("Trade request sent"));
            assertEquals(List.of("[to Alice] [Old] You can't trade with yourself."),
                    s.run("join Alice", "Alice /trade request Alice"));
            try (Stream<Path> backups = Files.list(s.data("backup"))) {
                // Sorting by path puts the config backup before the messages backup, the order the
                // checks below expect.
                List<String> texts = backups.sorted().map(p -> {
                    try { return Files.readString(p); } catch (Exception e) { throw new RuntimeException(e); }
                }).toList();
                assertEquals(2, texts.size());
                // The backup holds the config as it was before migration: still version 7 and
                // without a redis section.
                assertTrue(texts.get(0).contains("config-version: 7") && !texts.get(0).contains("redis:"), texts.get(0));
                assertTrue(texts.get(1).startsWith("messages-version: 1"), texts.get(1));
            }
        }
    }

    @Test
    void messagesEditedWhileRunningAreReloadedAboutFiveSecondsAfterStart() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            Path file = s.data("messages.yml");
            // The search text must match the bundled prefix line exactly, or nothing is replaced
            // and the final check fails.
            Files.writeString(file, Files.readString(file).replace("prefix: \"&8[&6Market&8] &r\"", "prefix: '[Edited] '"));
            // Pushing the modification time five seconds past now makes the file read as changed
            // after startup.
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
            // Four seconds in, the old prefix is still used, so no reload has happened yet.
            List<String> out = s.run("join Alice", "wait 4", "Alice /trade request Alice");
            assertTrue(out.contains("[to Alice] [Market] You can't trade with yourself."), String.join("\n", out));
            // A further 1.1 seconds passes the five-second mark, when the change is picked up.
            out = s.run("wait 1.1", "Alice /trade request Alice");
            assertTrue(out.contains("[INFO] messages.yml changed after startup; reloaded."), String.join("\n", out));
            assertTrue(out.contains("[to Alice] [Edited] You can't trade with yourself."));
            // printed looks only at output since the last run, so no line there used the old
            // prefix.
            assertFalse(s.printed("[Market]"));
        }
    }
}
