/*
 * Checks that a Bedrock player's listing buttons carry an item image URL built from a configured
 * template, and that the plugin caches the texture and serves it itself. A throwaway HTTP server
 * plays the texture host and answers only for diamond.png. A TestServer runs the plugin with image
 * templates and caching turned on at a free port. The test reads image URLs from the menu output,
 * polls for the cached file, then reopens the menu and fetches the image over HTTP from the local
 * cache server.
 */
package org.braretec.globalMarketplace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Listing buttons carry item images, downloaded into image-cache/ and served by ImageCacheServer. */
class BedrockImagesTest {
    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    @TempDir Path dir;

    @Test
    void listingButtonsGetImagesThatAreCachedAndServedLocally() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back through getAddress()
        // when the template is built.
        HttpServer textures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        textures.createContext("/tex/", ex -> {
            // Only the exact diamond path counts as found, so every other material gets a 404, and
            // a length of -1 sends no body.
            boolean found = ex.getRequestURI().getPath().equals("/tex/diamond.png");
            ex.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
            if (found) ex.getResponseBody().write(PNG);
            ex.close();
        });
        textures.start();
        int cachePort;
        // Binding and closing a ServerSocket on port 0 yields a port that is free right now. The
        // socket must be closed before the plugin starts so the cache server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            cachePort = free.getLocalPort();
        }
        String template = "http://127.0.0.1:" + textures.getAddress().getPort() + "/tex/{material}.png";
        try (TestServer s = TestServer.start(dir, Map.of("geyser.images.enabled", true,
                "geyser.images.templates", List.of(template), "geyser.images.cache.enabled", true,
                "geyser.images.cache.port", cachePort))) {
            // "bedrock" marks Bob as the player whose menu shows image URLs; Alice lists three
            // diamonds at $100 and one gold ingot at $5.
            List<String> out = s.run("join Bob bedrock", "join Alice", "give Alice DIAMOND 3", "Alice /gmarket sell 100",
                    "give Alice GOLD_INGOT", "Alice /gmarket sell 5", "Bob /gmarket");
            String remote = template.replace("{material}", "diamond");
            assertTrue(out.stream().anyMatch(l -> l.endsWith(": [Fixed] $100 \u2022 Diamond x3 [image url " + remote + "]")), String.join("\n", out));
            // Without probing the first template is used as is, also where it has no texture.
            assertTrue(out.stream().anyMatch(l -> l.endsWith(": [Fixed] $5 \u2022 Gold Ingot [image url " + template.replace("{material}", "gold_ingot") + "]")));

            Path cached = s.data("image-cache/diamond.png");
            // The download runs in the background, so this polls up to 30 times at 0.1 s, about 3
            // s in all, until the file exists. The extra 0.2 s lets the write finish before the
            // bytes are compared.
            for (int i = 0; i < 30 && !Files.exists(cached); i++) s.run("wait 0.1");
            s.run("wait 0.2");
            assertArrayEquals(PNG, Files.readAllBytes(cached));
            // A 404 from the texture server leaves no file.
            assertFalse(Files.exists(s.data("image-cache/gold_ingot.png")));

            // Once downloaded, the button points at the local cache server, which serves the file.
            String local = "http://localhost:" + cachePort + "/images/diamond.png";
            // Reopening the menu rebuilds the buttons, which now see the cached file.
            out = s.run("Bob /gmarket");
            assertTrue(out.stream().anyMatch(l -> l.endsWith(": [Fixed] $100 \u2022 Diamond x3 [image url " + local + "]")), String.join("\n", out));
            HttpURLConnection c = (HttpURLConnection) new URL(local).openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("image/png", c.getContentType());
            assertArrayEquals(PNG, c.getInputStream().readAllBytes());
            HttpURLConnection missing = (HttpURLConnection) new URL("http://localhost:" + cachePort + "/images/gold_ingot.png").openConnection();
            assertEquals(404, missing.getResponseCode());
        } finally {
            // Stopping in finally frees the texture server's port even when an assertion fails.
            textures.stop(0);
        }
    }
}
