/*
 * Tests what players see when exploring the market: the help text, tab completion, the 54-slot
 * main menu's paging and the chat-driven search. Each test starts a TestServer, lists items as
 * Alice or other sellers, then opens the menu as Bob. Slot contents are read with
 * MarketSteps.slot: the first 45 slots hold listings, slot 45 is Previous, 47 opens search and 53
 * is Next. The search tests open the prompt by clicking slot 47 and type the query in chat. After
 * a short wait, the menu reopens filtered.
 */
package org.braretec.globalMarketplace;

import static org.braretec.globalMarketplace.MarketSteps.said;
import static org.braretec.globalMarketplace.MarketSteps.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /gmarket help and completion, the main menu's pages, and the search prompt. */
class GMarketBrowseTest {
    @TempDir Path dir;

    @Test
    void helpAndTabCompletion() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // Only Alice is op, and that is why her completion list adds "admin" and Bob's lacks
            // it.
            s.run("join Alice", "join Bob", "op Alice");
            List<String> out = s.run("Bob /gmarket help");
            said(out, "[to Bob] [Market] Global Marketplace help");
            said(out, "/gmarket sell <price> - sell the held item");
            said(out, "/gmarket payout - withdraw your sale earnings");
            said(s.run("Bob tab /gmarket "), "[Bob tab] help, sell, auction, bid, directsell, directbuy, payout, claim, cancel");
            said(s.run("Alice tab /gmarket "), "[Alice tab] help, sell, auction, bid, directsell, directbuy, payout, claim, cancel, admin");
            said(s.run("Bob tab /gmarket a"), "[Bob tab] auction");
            // With price and amount given, the next argument completes to duration choices.
            said(s.run("Bob tab /gmarket auction 50 1"), "[Bob tab] 120, 180, 1440");
            said(s.run("Alice tab /gmarket admin re"), "[Alice tab] remove, reload");
            said(s.run("Bob /gmarket nonsense"), "Unknown sub-command. Use /gmarket help.");
        }
    }

    @Test
    void browsePagesThroughListings() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob");
            // 46 listings: one more than the 45 slots above the button row. They sort by expiry, i.e. age.
            for (int i = 1; i <= 46; i++) s.run("give Alice DIRT 1", "Alice /gmarket sell " + i);
            List<String> out = s.run("Bob /gmarket");
            assertTrue(slot(out, 0).contains("Price: $1 "), slot(out, 0));
            assertTrue(slot(out, 44).contains("Price: $45 "), slot(out, 44));
            assertTrue(slot(out, 44).contains("Seller: Alice"), slot(out, 44));
            // Slot 53 holds Next Page; slot 45 is Previous on the next page.
            assertTrue(slot(out, 53).contains("Next Page"));
            out = s.run("Bob click 53");
            assertTrue(slot(out, 0).contains("Price: $46 "), slot(out, 0));
            // Page two holds only the 46th listing, so slot 1 shows the gray glass filler.
            assertTrue(slot(out, 1).contains("GRAY_STAINED_GLASS_PANE"), slot(out, 1));
            out = s.run("Bob click 45");
            assertTrue(slot(out, 0).contains("Price: $1 "), slot(out, 0));
        }
    }

    @Test
    void pagingStopsAtFirstPageAndRunsEmptyPastTheLast() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "give Alice DIAMOND 2", "Alice /gmarket sell 10");
            s.run("give Alice DIRT 1", "Alice /gmarket sell 20");
            // Previous on the first page stays on page 0.
            List<String> out = s.run("Bob /gmarket", "Bob click 45");
            assertTrue(slot(out, 0).contains("Fixed: Diamond"), slot(out, 0));
            // Next from the last page opens an empty page; previous from there brings the listings back.
            out = s.run("Bob click 53");
            assertTrue(slot(out, 0).contains("GRAY_STAINED_GLASS_PANE"), slot(out, 0));
            out = s.run("Bob click 45");
            assertTrue(slot(out, 1).contains("Fixed: Dirt"), slot(out, 1));
            // Paging keeps an active search.
            s.run("Bob click 47", "Bob chat dirt", "wait 0.2");
            out = s.run("Bob click 53", "Bob click 45");
            assertTrue(slot(out, 0).contains("Fixed: Dirt"), slot(out, 0));
            // The filter survives Next and Previous, so only the one dirt listing shows, not the
            // diamond.
            assertFalse(slot(out, 1).contains("Fixed:"), slot(out, 1));
        }
    }

    @Test
    void searchPromptsInChatAndFilters() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "join Carol");
            s.run("give Alice DIAMOND 2 Shiny Gem", "Alice /gmarket sell 500");
            // The gold ingot is auctioned so that type:auction and the price filters have a second
            // kind of listing to pick out.
            s.run("give Alice GOLD_INGOT 4", "Alice /gmarket auction 50 10");
            s.run("give Carol DIRT 1", "Carol /gmarket sell 5");
            List<String> out = s.run("Bob /gmarket", "Bob click 47");
            said(out, "[to Bob] [Market] Type your search in chat (e.g. diamond type:fixed max:100).");
            // Typing in chat reopens the main menu itself, not just a chat reply.
            assertEquals("[Bob sees \"Global Marketplace\" 54]", MarketSteps.menu(s.run("Bob chat shiny", "wait 0.2")));
            assertListed(s.out(), "Fixed: Shiny Gem");
            // "ali" matches Alice, so seller acts as a partial match here, combined with the type
            // filter.
            assertListed(search(s, "seller:ali type:auction"), "Auction: Gold Ingot");
            assertListed(search(s, "seller:carol"), "Fixed: Dirt");
            assertListed(search(s, "min:10 max:100"), "Auction: Gold Ingot");
            // min:6 drops Carol's $5 dirt and type:fixed drops the auction, leaving the $500 gem.
            assertListed(search(s, "type:fixed min:6"), "Fixed: Shiny Gem");
            // With no titles this only checks that slot 0 holds no listing, meaning nothing
            // matched.
            assertListed(search(s, "emerald"));
        }
    }

    private static List<String> search(TestServer s, String query) {
        // Each search reopens the menu and goes through the prompt again, so earlier queries don't
        // carry over.
        return s.run("Bob /gmarket", "Bob click 47", "Bob chat " + query, "wait 0.2");
    }

    /** The menu lists exactly these listings, in this order. */
    private static void assertListed(List<String> out, String... titles) {
        // Titles must appear in slots 0, 1 and so on in the given order.
        for (int i = 0; i < titles.length; i++) assertTrue(slot(out, i).contains(titles[i]), slot(out, i));
        // The slot right after the last title must hold no listing id, which proves there are no
        // extra matches.
        assertFalse(slot(out, titles.length).contains("ID: "), slot(out, titles.length));
    }
}
