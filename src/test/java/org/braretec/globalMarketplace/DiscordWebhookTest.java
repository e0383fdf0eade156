/*
 * Runs the market plugin against a local HTTP listener that stands in for Discord webhooks, and
 * checks the requests it receives. Before each test a listener records every request as path,
 * query and body into a shared synchronized list, and it answers 204. Tests configure webhooks
 * through the hook helper. They drive the market through TestServer commands, then wait with await
 * until a request count is reached. Finally they filter the captured requests by path with at or
 * by embed title with one. The listener outlives server restarts within a test, so requests from
 * several TestServer runs pile up in the same list.
 */
package org.braretec.globalMarketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Discord webhooks pointed at a local listener: market events, filters, cooldowns, the admin command and menus. */
class DiscordWebhookTest {
    /**
     * Passed as the target player of the direct sale that bob then buys with directbuy.
     */
    static final String BOB = "8e289159-2034-3a16-96b9-9fa637848b3b";
    @TempDir Path dir;
    HttpServer http;
    /** "path[?query] body" of every request, in arrival order. */
    final List<String> hits = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void listen() throws Exception {
        // An ephemeral port per test; url() reads it back so the webhook config points at this
        // listener.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            // The raw query is kept so that thread_id parameters can be asserted.
            hits.add(ex.getRequestURI().getPath() + (q != null ? "?" + q : "") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length -1 sends no body, which is enough for the plugin to see success.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
    }

    @AfterEach
    void stopListening() {
        http.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, then asserts once more so that a timeout fails
     * with the given message.
     */
    static void until(BooleanSupplier ok, String what) throws InterruptedException {
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(ok.getAsBoolean(), what);
    }

    /** Waits for n requests in all, then a little longer so that extra ones would show. */
    List<String> await(int n) throws InterruptedException {
        // After the count is reached, the 300 ms sleep gives late extra requests time to arrive,
        // so exact-count assertions can catch duplicates.
        until(() -> hits.size() >= n, "expected " + n + " requests, got " + hits);
        Thread.sleep(300);
        // The snapshot is copied under the list's own lock because iterating a synchronizedList
        // needs manual synchronization while the listener thread may still add.
        synchronized (hits) { return new ArrayList<>(hits); }
    }

    static List<String> at(List<String> hits, String path) {
        // Requiring a space or "?" after the path keeps "/a" from also matching "/all".
        return hits.stream().filter(h -> h.startsWith(path + " ") || h.startsWith(path + "?")).collect(Collectors.toList());
    }

    /** Exactly one request with this title, containing every part. */
    static void one(List<String> hits, String title, String... parts) {
        // Matches on the JSON "title" field, so it only finds embed-format requests.
        List<String> m = hits.stream().filter(h -> h.contains("\"title\":\"" + title + "\"")).collect(Collectors.toList());
        assertEquals(1, m.size(), title + " in " + hits);
        for (String p : parts) assertTrue(m.get(0).contains(p), p + " in " + m.get(0));
    }

    static Map<String, Object> hook(String name, String url, Object... more) {
        // Map.of is immutable, so it is copied into a LinkedHashMap that can take extra keys and
        // keeps insertion order.
        Map<String, Object> m = new java.util.LinkedHashMap<>(Map.of("name", name, "url", url));
        // The extra arguments are read as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < more.length; i += 2) m.put((String) more[i], more[i + 1]);
        return m;
    }

    @Test
    void everyMarketEventReachesTheWebhookOnceWithItsContent() throws Exception {
        // One hook covers all events and sets username, avatar, thread id, a role mention and a
        // color override for FIXED_SOLD.
        Map<String, Object> cfg = Map.of("discord.webhooks", List.of(hook("all", url("/all"), "username", "GM",
                "avatar_url", "http://img/a.png", "thread_id", "77", "mentions", List.of("<@&1>"),
                "colors", Map.of("FIXED_SOLD", "#00FF00"))));
        try (TestServer s = TestServer.start(dir, cfg)) {
            // Alice lists two diamonds at $10 and bob buys them from slot 0, then Alice auctions a
            // gold ingot named Shiny.
            s.run("join alice", "join bob", "money bob 100", "give alice DIAMOND 2", "alice /gmarket sell 10",
                    "bob /gmarket", "bob click 0",
                    "give alice GOLD_INGOT 1 Shiny", "alice /gmarket auction 5 1");
            String shiny = s.lastId();
            // Alice auctions stone with no bids, bob bids 6 on Shiny, and an emerald is
            // direct-sold to BOB for 12.
            s.run("give alice STONE", "alice /gmarket auction 7 1", "bob /gmarket bid " + shiny + " 6",
                    "give alice EMERALD", "alice /gmarket directsell 12 " + BOB);
            s.run("bob /gmarket directbuy " + s.lastId());
            assertTrue(s.printed("Purchase complete"), String.join("\n", s.out()));
            // Six requests so far: new listing, item sold, two new auctions, new bid and direct
            // sale.
            await(6);
        }
        // Both auctions end in the past; the expiry timer's first pass (30 s) settles them.
        Path file = dir.resolve("plugins/GlobalMarketplace/listings.json");
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("map").entrySet()) {
            JsonObject l = e.getValue().getAsJsonObject();
            if (l.get("type").getAsString().equals("AUCTION")) l.addProperty("expiresAt", "2000-01-01T00:00:00Z");
        }
        Files.writeString(file, json.toString());
        try (TestServer s = TestServer.start(dir, cfg)) {
            // Waiting 31 s lets the expiry pass run, which adds "Auction sold" for Shiny and
            // "Auction expired" for the unbid stone, for 8 requests in all.
            s.run("join alice", "join bob", "money bob 100", "wait 31");
            List<String> h = await(8);
            assertEquals(8, h.size(), String.join("\n", h));
            for (String r : h) {
                // Every request goes to the thread via the query string, and its body starts with
                // the configured username, avatar and mention as content.
                assertTrue(r.startsWith("/all?thread_id=77 {\"username\":\"GM\",\"avatar_url\":\"http://img/a.png\",\"content\":\"<@&1>\""), r);
                assertTrue(r.contains("\"Seller\",\"value\":\"alice\""), r);
            }
            one(h, "New listing", "\"Item\",\"value\":\"Diamond x2\"", "\"Price\",\"value\":\"10.00\"");
            // 65280 is 0x00FF00, the "#00FF00" override given for FIXED_SOLD.
            one(h, "Item sold", "Diamond x2", "\"Price\",\"value\":\"10.00\"", "\"Buyer\",\"value\":\"bob\"", "\"color\":65280");
            assertEquals(2, h.stream().filter(r -> r.contains("\"New auction\"")).count());
            assertTrue(h.stream().anyMatch(r -> r.contains("\"New auction\"") && r.contains("\"Stone\"") && r.contains("\"Starting price\",\"value\":\"7.00\"")));
            one(h, "New bid", "\"Shiny\"", "\"Bid\",\"value\":\"6.00\"", "\"Bidder\",\"value\":\"bob\"");
            one(h, "Direct sale", "\"Emerald\"", "\"Price\",\"value\":\"12.00\"", "\"Buyer\",\"value\":\"bob\"");
            one(h, "Auction sold", "\"Shiny\"", "\"Winning bid\",\"value\":\"6.00\"", "\"Winner\",\"value\":\"bob\"");
            one(h, "Auction expired", "\"Stone\"", "\"Starting price\",\"value\":\"7.00\"");
            assertFalse(h.stream().anyMatch(r -> r.contains("Auction expired") && r.contains("bob")));
            // This run sets bob's balance back to 100, so 94 shows the winning bid of 6 being
            // charged when the expiry pass settled the auction.
            assertEquals("[money bob] 94.00", s.run("money bob").get(0));
        }
    }

    @Test
    void eventsFilterAndCooldownHoldBackTheRestAndAFailingUrlStopsNothing() throws Exception {
        // "dead" points at port 1, where nothing listens, and has no event filter, so it tries
        // every event and fails each time. "bids" takes only two events, named in mixed case, puts
        // BID_PLACED on a one-hour cooldown and turns embeds off, which yields plain content
        // lines.
        Map<String, Object> cfg = Map.of("discord.webhooks", List.of(hook("dead", "http://127.0.0.1:1/x"),
                hook("bids", url("/bids"), "events", List.of("new_auction", "BID_PLACED"),
                        "cooldowns", Map.of("BID_PLACED", "1h"), "format", Map.of("embed", false))));
        try (TestServer s = TestServer.start(dir, cfg)) {
            s.run("join alice", "join bob", "give alice DIAMOND", "alice /gmarket sell 10", "give alice STONE",
                    "alice /gmarket auction 5 1");
            String id = s.lastId();
            s.run("bob /gmarket bid " + id + " 6", "bob /gmarket bid " + id + " 8");
            assertTrue(s.printed("Bid placed for $8."), String.join("\n", s.out()));
            // Only two requests reach the listener: the fixed listing is filtered out, and the
            // second bid of 8 falls inside the cooldown.
            List<String> h = await(2);
            assertEquals(List.of("/bids {\"username\":\"GlobalMarket\",\"content\":\"**New auction**: Stone - Starting price 5.00 - Seller: alice\"}",
                    "/bids {\"username\":\"GlobalMarket\",\"content\":\"**New bid**: Stone - Bid 6.00 - Seller: alice - Bidder: bob\"}"), h);
            // The dead URL's failure shows only as a console warning; the live hook's requests
            // above still arrived.
            until(() -> s.printed("[Discord] dead BID_PLACED failed"), "warning for the dead url");
        }
    }

    @Test
    void adminDiscordAddMakesTheNextEventReachTheNewUrl() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // The webhook is added at runtime through the command, with no restart and no webhook
            // in the starting config.
            List<String> out = s.run("join alice", "op alice", "alice /gmarket admin discord add extra " + url("/extra"));
            assertTrue(out.contains("[to alice] [Market] Webhook extra added."), String.join("\n", out));
            s.run("give alice DIAMOND", "alice /gmarket sell 3");
            List<String> h = await(1);
            assertEquals(1, h.size(), h.toString());
            one(at(h, "/extra"), "New listing", "\"Diamond\"", "\"3.00\"", "alice");
        }
    }

    @Test
    void diagnosticsMenuPingsTogglesDebugAndReloads() throws Exception {
        // Hook a holds NEW_FIXED back for an hour after it first sends one; b has no cooldown.
        Map<String, Object> cfg = Map.of("discord.webhooks", List.of(
                hook("a", url("/a"), "cooldowns", Map.of("NEW_FIXED", "1h")), hook("b", url("/b"))));
        try (TestServer s = TestServer.start(dir, cfg)) {
            // Opens the 45-slot diagnostics menu; a right-click on slot 0 pings only the first
            // webhook, a.
            List<String> out = s.run("join alice", "op alice", "alice /gmarket admin discord", "alice click 0 right");
            assertTrue(out.contains("[alice sees \"Discord Diagnostics\" 45]"), String.join("\n", out));
            assertTrue(out.contains("[to alice] Sent test ping to a"));
            assertEquals(List.of("/a {\"username\":\"GlobalMarket\",\"content\":\"Test ping from alice\"}"), await(1));
            // Slot 37 pings every webhook, so hits 1 and 2 are the pings to a and b, after the
            // single ping at index 0.
            s.run("alice click 37");
            List<String> h = await(3);
            assertEquals(List.of("/a {\"username\":\"GlobalMarket\",\"content\":\"Test ping (all) from alice\"}",
                    "/b {\"username\":\"GlobalMarket\",\"content\":\"Test ping (all) from alice\"}"), h.subList(1, 3));
            // Debug is off at this point, so the console must not print any "[Discord]" lines yet.
            assertFalse(s.printed("[Discord]"), "no debug lines while debug is off");

            // Slot 39 turns debug on and writes discord.debug to config.yml, which the next
            // assertion reads from disk.
            out = s.run("alice click 39");
            assertTrue(out.contains("[to alice] Discord debug is now ON"), String.join("\n", out));
            assertTrue(out.stream().anyMatch(l -> l.contains("39: REDSTONE_TORCH x1 \"Debug: ON\"")));
            assertTrue(YamlConfiguration.loadConfiguration(s.data("config.yml").toFile()).getBoolean("discord.debug", false));
            // Two fixed listings reach b twice but a only once because of its cooldown, so 3 + 1 +
            // 2 = 6 requests.
            s.run("give alice DIAMOND", "alice /gmarket sell 1", "give alice DIAMOND", "alice /gmarket sell 2");
            h = await(6);
            assertEquals(1, at(h, "/a").stream().filter(r -> r.contains("New listing")).count(), "cooldown holds a back");
            until(() -> s.printed("[Discord] a NEW_FIXED skipped (cooldown)") && s.printed("[Discord] b NEW_FIXED <- HTTP 204"), "debug lines");

            // Slot 41 rebuilds the service from config, which drops a's cooldown state, so the
            // third listing reaches both hooks and brings the total to 8.
            out = s.run("alice click 41", "give alice DIAMOND", "alice /gmarket sell 3");
            assertTrue(out.contains("[to alice] Discord webhook service reloaded from config."), String.join("\n", out));
            h = await(8);
            assertEquals(8, h.size(), h.toString());
            // Indexes 6 and 7 are the two requests for the $3 listing.
            assertTrue(at(h.subList(6, 8), "/a").get(0).contains("\"3.00\""), "the rebuilt service starts without cooldowns");
        }
    }

    @Test
    void eventsMenuTogglesAndRestoresEventsAndDeleteStopsTheWebhook() throws Exception {
        Map<String, Object> cfg = Map.of("discord.webhooks", List.of(hook("a", url("/a")), hook("b", url("/b"))));
        try (TestServer s = TestServer.start(dir, cfg)) {
            // Slot 1 opens webhook b's 27-slot page; after the clicks, slot 10 shows New Fixed as
            // gray dye, meaning it is off for b.
            List<String> out = s.run("join alice", "op alice", "alice /gmarket admin discord", "alice click 1",
                    "alice click 12", "alice click 10");
            assertTrue(out.contains("[alice sees \"Discord Webhook - b\" 27]"), String.join("\n", out));
            assertTrue(out.contains("[to alice] Updated events for b"));
            assertTrue(out.stream().anyMatch(l -> l.contains("10: GRAY_DYE x1 \"New Fixed\"")));
            s.run("give alice DIAMOND", "alice /gmarket sell 1", "give alice STONE", "alice /gmarket auction 2 5");
            // Three requests: a gets the new listing and the new auction, while b gets only the
            // auction.
            List<String> h = await(3);
            assertEquals(1, at(h, "/b").size(), "b has New Fixed off: " + h);
            assertTrue(at(h, "/b").get(0).contains("New auction"));

            // Slot 28 turns every event back on for b, so the $3 listing reaches both hooks, five
            // requests in all.
            out = s.run("alice click 28", "give alice DIAMOND", "alice /gmarket sell 3");
            assertTrue(out.contains("[to alice] Enabled all events for b"), String.join("\n", out));
            h = await(5);
            assertTrue(at(h, "/b").get(1).contains("\"3.00\""), h.toString());

            // Slot 34 deletes b from the running service and from config.yml, so the $4 listing
            // reaches only a: 4 requests for a, b stays at 2.
            out = s.run("alice click 34", "alice click 1", "alice click 14", "give alice DIAMOND", "alice /gmarket sell 4");
            assertTrue(out.contains("[to alice] Removed webhook b"), String.join("\n", out));
            h = await(6);
            assertEquals(4, at(h, "/a").size(), h.toString());
            assertEquals(2, at(h, "/b").size(), h.toString());
            assertEquals(List.of("a"), YamlConfiguration.loadConfiguration(s.data("config.yml").toFile())
                    .getList("discord.webhooks").stream().map(m -> ((Map<?, ?>) m).get("name")).collect(Collectors.toList()));
        }
    }
}
