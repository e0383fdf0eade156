/*
 * Drives an in-process test server with scripted player commands and menu clicks, then checks both
 * the chat output and the JSON files the plug-in writes. Each test starts a fresh server on a
 * JUnit temporary directory and sets up players, money and items with setup commands. It reads the
 * newest listing id through lastId right after the command that created it. The json and status
 * helpers read the "map" object of a data file, so checks on balances and listing status go to
 * persisted state rather than to the menus. The expiry test stops the server, edits listings.json
 * on disk and restarts on the same directory, so listings must survive a restart.
 */
package org.braretec.globalMarketplace;

import static org.braretec.globalMarketplace.MarketSteps.said;
import static org.braretec.globalMarketplace.MarketSteps.slot;
import static org.braretec.globalMarketplace.MarketSteps.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Buying with a left click, bidding in the auction menu and by command, and the 30-second expiry timer. */
class GMarketBuyBidTest {
    /**
     * JUnit gives each test its own empty directory, so every TestServer starts without data files
     * left by another test.
     */
    @TempDir Path dir;

    @Test
    void leftClickBuysAFixedListing() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // Alice's listing is the only one, so it shows in slot 0 of the market menu that Bob
            // opens next.
            s.run("join Alice", "join Bob", "money Bob 150", "give Alice DIAMOND 3", "Alice /gmarket sell 100");
            String id = s.lastId();
            // The menu has to be opened before the click, because a click acts on the menu the
            // player has open.
            List<String> out = s.run("Bob /gmarket", "Bob click 0");
            said(out, "[to Bob] [Market] Purchase complete. The item is in your inventory.");
            // The buyer is charged when the purchase completes: 150 minus the price 100 leaves
            // 50.00.
            said(s.run("money Bob"), "[money Bob] 50.00");
            said(s.run("Bob inv"), "0: DIAMOND x3");
            // The seller's earnings are kept as a pending balance in balances.json, keyed by
            // Alice's offline-mode UUID, while her economy balance below stays 0.00.
            assertEquals(100, json(s, "balances.json").get(uuid("Alice")).getAsInt());
            assertEquals("SOLD", status(s, id));
            said(s.run("money Alice"), "[money Alice] 0.00");
        }
    }

    @Test
    void buyWithoutEnoughMoneyFails() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "money Bob 99.99", "give Alice DIAMOND 3", "Alice /gmarket sell 100");
            // 99.99 is one cent short of the price 100, so the purchase fails.
            said(s.run("Bob /gmarket", "Bob click 0"), "[to Bob] [Market] Purchase failed. Check your balance.");
            said(s.run("money Bob"), "[money Bob] 99.99");
            assertEquals(List.of("[Bob inventory]"), s.run("Bob inv"));
            // The failed purchase leaves the listing on sale, still in slot 0.
            assertTrue(slot(s.run("Bob /gmarket"), 0).contains("Fixed: Diamond"));
        }
    }

    @Test
    void bidsFromTheAuctionMenuAndByCommand() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "money Bob 500", "give Alice GOLD_INGOT 4", "Alice /gmarket auction 50 10");
            String id = s.lastId();
            List<String> out = s.run("Bob /gmarket", "Bob click 0");
            // Clicking an auction opens a 27-slot menu titled with the listing id, instead of
            // buying.
            assertEquals("[Bob sees \"Auction: " + id + "\" 27]", MarketSteps.menu(out));
            // In the auction menu slot 11 bids one dollar over the current bid and slot 15 bids
            // ten over: 50 + 1 = 51, then 51 + 10 = 61.
            out = s.run("Bob click 11");
            said(out, "[to Bob] [Market] Bid placed for $51.");
            // Slot 13 shows the current bid and is redrawn after each bid.
            assertTrue(slot(out, 13).contains("Current Bid: $51"), slot(out, 13));
            said(s.run("Bob click 15"), "Bid placed for $61.");
            // A bid by command may be any amount above the current bid, fractions included; 75.5
            // beats 61.
            said(s.run("Bob close", "Bob /gmarket bid " + id + " 75.5"), "[to Bob] [Market] Bid placed for $75.5.");
            // The seller's main menu shows the same bid, so menu and command bids update one
            // listing.
            assertTrue(slot(s.run("Alice /gmarket"), 0).contains("Current Bid: $75.5"));
            // A bid takes no money; the winner pays when the auction ends.
            said(s.run("money Bob"), "[money Bob] 500.00");
        }
    }

    @Test
    void onlyAHigherBidOnAnActiveAuctionIsAccepted() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "join Carol", "give Alice GOLD_INGOT 4", "Alice /gmarket auction 50 10");
            String id = s.lastId();
            // With no bids yet, a bid equal to the start price 50 is refused; 50.01, one cent
            // more, is accepted.
            said(s.run("Bob /gmarket bid " + id + " 50"), "[to Bob] [Market] Your bid was rejected.");
            said(s.run("Bob /gmarket bid " + id + " 50.01"), "Bid placed for $50.01.");
            // The BID entry logs the bid it replaced (here the start price), not the new one.
            JsonArray log = JsonParser.parseString(Files.readString(s.data("transactions.json"))).getAsJsonObject().getAsJsonArray("entries");
            // The newest log entry is the bid just placed; its meta field holds a JSON string,
            // which is parsed a second time.
            JsonObject bid = log.get(log.size() - 1).getAsJsonObject();
            JsonObject meta = JsonParser.parseString(bid.get("meta").getAsString()).getAsJsonObject();
            // Type and both meta values are joined into one string so a single assertion checks
            // all three; Gson prints the numbers as 50 and 50.01.
            assertEquals("BID 50 50.01", bid.get("type").getAsString() + " " + meta.get("prevBid") + " " + meta.get("newBid"));
            // Carol's bid equal to the current 50.01 is refused, so a bid must be strictly higher
            // than the current one.
            said(s.run("Carol /gmarket bid " + id + " 50.01"), "[to Carol] [Market] Your bid was rejected.");
            said(s.run("Carol /gmarket bid " + id + " 40"), "[to Carol] [Market] Your bid was rejected.");
            assertTrue(slot(s.run("Carol /gmarket"), 0).contains("Current Bid: $50.01"));
            s.run("give Alice DIAMOND 1", "Alice /gmarket sell 10");
            // A bid on a fixed-price listing is rejected, even though 20 is above its price of 10.
            said(s.run("Bob /gmarket bid " + s.lastId() + " 20"), "[to Bob] [Market] Your bid was rejected.");
            said(s.run("Bob /gmarket bid 00000000-0000-0000-0000-000000000000 20"), "[to Bob] [Market] Listing not found.");
            // Without an amount the command only prints its usage.
            said(s.run("Bob /gmarket bid " + id), "Usage: /gmarket bid <listing-uuid> <amount>");
            // Text that is not a UUID is refused with a message naming that text.
            said(s.run("Bob /gmarket bid nope 20"), "Invalid listing or player id: nope");
        }
    }

    @Test
    void expiryTimerSettlesAuctionsAndExpiresListings() throws Exception {
        // The ids are declared outside the first try block because they are checked against a
        // second server started on the same directory.
        String sold, unsold, fixed;
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "money Bob 100");
            s.run("give Alice GOLD_INGOT 4", "Alice /gmarket auction 50 10");
            sold = s.lastId();
            s.run("give Alice IRON_INGOT 2", "Alice /gmarket auction 50 10");
            unsold = s.lastId();
            s.run("give Alice DIAMOND 3", "Alice /gmarket sell 30");
            fixed = s.lastId();
            // Only the first auction gets a bid, so the timer meets three cases: an auction with a
            // bid, one without, and a fixed listing.
            said(s.run("Bob /gmarket bid " + sold + " 60"), "Bid placed for $60.");
        }
        // While the server is stopped, all three listings are moved into the past.
        Path listings = dir.resolve("plugins/GlobalMarketplace/listings.json");
        // The regex rewrites every expiresAt value to a time in the past; it relies on
        // listings.json having a space after each colon.
        Files.writeString(listings, Files.readString(listings)
                .replaceAll("\"expiresAt\": \"[^\"]+\"", "\"expiresAt\": \"2020-01-01T00:00:00Z\""));
        try (TestServer s = TestServer.start(dir)) {
            // The stand-in economy lives in memory, so Bob's money is set again.
            s.run("join Alice", "join Bob", "money Bob 100", "wait 31");
            // The auction with a bid is SOLD; the auction without a bid and the fixed listing both
            // become EXPIRED.
            assertEquals("SOLD", status(s, sold));
            assertEquals("EXPIRED", status(s, unsold));
            assertEquals("EXPIRED", status(s, fixed));
            // The winner pays when the auction is settled: 100 - 60 = 40.00.
            said(s.run("money Bob"), "[money Bob] 40.00");
            // The winning bid of 60 is credited to the seller's pending balance.
            assertEquals(60, json(s, "balances.json").get(uuid("Alice")).getAsInt());
            // The won item is queued for Bob instead of being put into his inventory, so only
            // claiming delivers it.
            said(s.run("Bob /gmarket claim"), "[to Bob] [Market] Claimed 1 item(s).");
            said(s.run("Bob inv"), "0: GOLD_INGOT x4");
        }
    }

    /**
     * Reads the "map" object of a data file; a missing file throws, which fails the calling test.
     */
    private static JsonObject json(TestServer s, String file) throws Exception {
        return JsonParser.parseString(Files.readString(s.data(file))).getAsJsonObject().getAsJsonObject("map");
    }

    private static String status(TestServer s, String id) throws Exception {
        JsonObject l = json(s, "listings.json").getAsJsonObject(id);
        // A missing listing fails here with its id as the message, instead of with a
        // NullPointerException on the next line.
        assertFalse(l == null, id);
        return l.get("status").getAsString();
    }
}
