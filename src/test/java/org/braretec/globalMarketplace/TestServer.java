package org.braretec.globalMarketplace;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * Starts the stand-in server in this JVM with the plug-in from the class path, the way the README's start command
 * does with the jar, and reads what it printed.
 */
final class TestServer implements AutoCloseable {
    final StandInServer server;
    final Path dir;

    private TestServer(StandInServer server, Path dir) {
        this.server = server;
        this.dir = dir;
    }

    /** The bundled config.yml with these keys set (dotted paths), written before the start; the image server is off unless set. */
    static TestServer start(Path dir, Map<String, Object> config, String... options) throws Exception {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new InputStreamReader(
                TestServer.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        cfg.set("geyser.images.cache.enabled", false);
        config.forEach(cfg::set);
        Path data = dir.resolve("plugins/GlobalMarketplace");
        Files.createDirectories(data);
        cfg.save(data.resolve("config.yml").toFile());
        return new TestServer(StandInServer.start(dir, options), dir);
    }

    static TestServer start(Path dir, String... options) throws Exception {
        return start(dir, Map.of(), options);
    }

    /** Performs console lines in order; returns the output they printed. */
    List<String> run(String... lines) {
        server.clearOutput();
        for (String line : lines) server.run(line);
        return server.output();
    }

    /** Output printed since the last run(...). */
    List<String> out() {
        return server.output();
    }

    boolean printed(String text) {
        return server.output().stream().anyMatch(l -> l.contains(text));
    }

    /** The listing id of the last "ID: <uuid>" printed. */
    String lastId() {
        String id = null;
        Pattern p = Pattern.compile("ID: ([0-9a-f-]{36})");
        for (String l : server.output()) {
            Matcher m = p.matcher(l);
            while (m.find()) id = m.group(1);
        }
        return id;
    }

    Path data(String file) {
        return dir.resolve("plugins/GlobalMarketplace").resolve(file);
    }

    @Override
    public void close() {
        server.stop();
    }
}
