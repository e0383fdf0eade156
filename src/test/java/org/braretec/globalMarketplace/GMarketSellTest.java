/*
 * Checks how listings are created: /gmarket sell and /gmarket auction take the item held in the
 * main hand, and the menus lead from main menu slot 49 through the list menu to the price or
 * auction settings menu. For each path the tests check that the item leaves the seller's inventory
 * and that the listing appears in listings.json or in another player's menu at slot 0. The last
 * test checks that bad input gets a reply and creates no listing.
 */
package org.braretec.globalMarketplace;

import static org.braretec.globalMarketplace.MarketSteps.said;
import static org.braretec.globalMarketplace.MarketSteps.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fixed-price listings and auctions, by command and through the list, price and auction menus. */
class GMarketSellTest {
    /**
     * Each test gets an empty directory, so Alice's listing is the only one and shows in slot 0.
     */
    @TempDir Path dir;

    @Test
    void sellByCommand() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "give Alice DIAMOND 3");
            // The price keeps two decimals as typed, 99.50, in the reply and in the menu line.
            said(s.run("Alice /gmarket sell 99.50"), "[to Alice] [Market] Listed for $99.50. ID: ");
            String id = s.lastId();
            assertEquals(List.of("[Alice inventory]"), s.run("Alice inv"));
            String json = Files.readString(s.data("listings.json"));
            // The file is searched as text, so the check relies on its formatting of a space after
            // each colon.
            assertTrue(json.contains("\"uuid\": \"" + id + "\"") && json.contains("\"type\": \"FIXED\""), json);
            String shown = slot(s.run("Bob /gmarket"), 0);
            // Bob's menu line shows the item, its display name, the listing type and the price,
            // and ends with the listing id.
            assertTrue(shown.startsWith("  0: DIAMOND x3 \"Fixed: Diamond\" | Type: Fixed Price | Price: $99.50"), shown);
            assertTrue(shown.endsWith("ID: " + id), shown);
        }
    }

    @Test
    void sellThroughListAndPriceMenus() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "give Alice DIAMOND 3");
            // Slot 49 of the main menu opens the 27-slot list menu.
            List<String> out = s.run("Alice /gmarket", "Alice click 49");
            assertEquals("[Alice sees \"List an Item\" 27]", MarketSteps.menu(out));
            // Slot 11 of the list menu opens the price menu for the held item; slot 4 shows the
            // item and slot 22 the price, which starts at 100.
            out = s.run("Alice click 11");
            assertTrue(slot(out, 4).contains("DIAMOND x3"), slot(out, 4));
            assertTrue(slot(out, 22).contains("Price: 100"), slot(out, 22));
            // Slot 24 adds 10 (100 to 110), then slot 21 takes 1 off (110 to 109), shown on the
            // confirm button in slot 44.
            assertTrue(slot(s.run("Alice click 24"), 22).contains("Price: 110"));
            assertTrue(slot(s.run("Alice click 21"), 44).contains("Confirm Listing\" | Price: 109"));
            // Back goes to the list menu and drops the chosen price.
            assertEquals("[Alice sees \"List an Item\" 27]", MarketSteps.menu(s.run("Alice click 36")));
            // Opening the price menu again starts once more at the default 100.
            assertTrue(slot(s.run("Alice click 11"), 22).contains("Price: 100"));
            // From 100 this click raises the price to 200, as the confirm reply shows.
            s.run("Alice click 26");
            said(s.run("Alice click 44"), "[to Alice] Fixed listing created for $200!");
            assertEquals(List.of("[Alice inventory]"), s.run("Alice inv"));
            assertTrue(slot(s.run("Bob /gmarket"), 0).contains("Fixed: Diamond\" | Type: Fixed Price | Price: $200"));
        }
    }

    @Test
    void auctionByCommand() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "give Alice GOLD_INGOT 4");
            // The reply repeats the start price and the minutes and ends with the new listing id.
            said(s.run("Alice /gmarket auction 50 10"), "[to Alice] [Market] Auction started at $50 for 10 minutes. ID: ");
            assertEquals(List.of("[Alice inventory]"), s.run("Alice inv"));
            String shown = slot(s.run("Bob /gmarket"), 0);
            // Ten minutes are shown as 9m 59s because a little time has passed since the auction
            // was created.
            assertTrue(shown.contains("\"Auction: Gold Ingot\" | Type: Auction | Current Bid: $50 | Ends In: 9m 59s | Seller: Alice"), shown);
            assertTrue(shown.endsWith("ID: " + s.lastId()));
        }
    }

    @Test
    void auctionThroughDurationMenu() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "give Alice GOLD_INGOT 4");
            // Slot 15 of the list menu opens the auction menu; slot 13 shows the duration,
            // starting at 1 hour, and slot 31 the start price, starting at 100.
            List<String> out = s.run("Alice /gmarket", "Alice click 49", "Alice click 15");
            assertTrue(slot(out, 13).contains("Duration: 1 hour"), slot(out, 13));
            assertTrue(slot(out, 31).contains("Starting Price: 100"), slot(out, 31));
            // Slot 14 adds one minute to the duration, and slot 33 adds 10 to the price; slot 53
            // is the create button, which repeats both settings.
            assertTrue(slot(s.run("Alice click 14"), 13).contains("Duration: 1h 1m"));
            assertTrue(slot(s.run("Alice click 33"), 53).contains("Starting price: 110 | Duration: 1h 1m"));
            // Back goes to the list menu and drops the settings.
            assertEquals("[Alice sees \"List an Item\" 27]", MarketSteps.menu(s.run("Alice click 45")));
            // After Back, the auction menu opens again with its defaults.
            out = s.run("Alice click 15");
            assertTrue(slot(out, 53).contains("Starting price: 100 | Duration: 1 hour"), slot(out, 53));
            // A starting price of 0 is refused and the menu stays open.
            s.run("Alice click 16", "Alice click 28");
            // The refused create leaves the menu open, so later clicks can still change the
            // settings.
            said(s.run("Alice click 53"), "[to Alice] Invalid starting price. Please set a price greater than 0.");
            s.run("Alice click 34");
            // The auction is created with the settings the menu held at that moment: $100 and 1
            // day.
            said(s.run("Alice click 53"), "[to Alice] Auction created! Starting price: $100, Duration: 1 day");
            assertEquals(List.of("[Alice inventory]"), s.run("Alice inv"));
        }
    }

    @Test
    void wrongSellAndAuctionInputIsAnsweredNotListed() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice");
            // With an empty main hand, both commands refuse even when the arguments are valid.
            said(s.run("Alice /gmarket sell 10"), "Hold the item you want to sell in your main hand.");
            said(s.run("Alice /gmarket auction 10 5"), "Hold the item you want to auction in your main hand.");
            s.run("give Alice DIAMOND 1");
            said(s.run("Alice /gmarket sell"), "Usage: /gmarket sell <price>");
            said(s.run("Alice /gmarket sell abc"), "Invalid price: abc. Use a number above 0.");
            // 0 parses as a number but is refused because it is not above 0.
            said(s.run("Alice /gmarket sell 0"), "Invalid price: 0.");
            said(s.run("Alice /gmarket auction 10"), "Usage: /gmarket auction <price> <minutes>");
            // The minutes must be a whole number above 0.
            said(s.run("Alice /gmarket auction 10 0"), "Invalid number: 0. Use a whole number above 0.");
            said(s.run("Alice inv"), "DIAMOND x1");
            // Either no listings file was written, or it holds no ACTIVE listing.
            assertTrue(!Files.exists(s.data("listings.json")) || !Files.readString(s.data("listings.json")).contains("ACTIVE"));
        }
    }
}
