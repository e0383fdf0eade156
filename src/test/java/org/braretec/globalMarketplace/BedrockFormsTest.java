/*
 * Drives a TestServer through text commands to check that Bedrock players use the market through
 * forms, and that Java players and disabled Bedrock menus get chests instead. Each run call keeps
 * the latest output and records each player's most recently printed form. press uses that record
 * to turn a button label into the numeric reply "<who> form <n>". shown, shows and check look only
 * at the output of the last run. Because press itself calls run, each check inspects what that
 * press produced.
 */
package org.braretec.globalMarketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bedrock players (`join NAME bedrock`) use the market through forms. */
class BedrockFormsTest {
    /**
     * Matches a button line indented by two spaces, e.g. "  3: Next Page" gives "3" and "Next
     * Page".
     */
    private static final Pattern BUTTON = Pattern.compile(" {2}(\\d+): (.*)");
    /**
     * Used with lookingAt, so only the start of a line must match: "[Bob form \"Search
     * Listings\"]" yields "Bob", while "[Bob sees ..." or "[to Bob] ..." does not match.
     */
    private static final Pattern FORM = Pattern.compile("\\[(\\w+) form \"");

    /**
     * JUnit supplies a fresh folder for each test, which is handed to TestServer.start.
     */
    @TempDir Path dir;
    /**
     * Assigned at the top of every test from its try-with-resources; run needs it set before the
     * first call.
     */
    private TestServer s;
    /**
     * Replaced on each run, including the run inside press.
     */
    private List<String> out;
    /** Each player's last form, as printed. */
    private final Map<String, List<String>> forms = new HashMap<>();

    /**
     * Every line starting with "[" either opens a form block or ends the current one. Following
     * unbracketed lines are added as that form's buttons and fields.
     */
    private List<String> run(String... lines) {
        out = s.run(lines);
        List<String> form = null;
        for (String l : out) {
            if (l.startsWith("[")) {
                Matcher m = FORM.matcher(l);
                // A bracketed non-form line such as "[to Bob] ..." stops collection, so chat
                // messages after a form never count as buttons.
                form = m.lookingAt() ? new ArrayList<>() : null;
                // Replaces that player's previous form entirely. A run that prints no form for a
                // player keeps their old one, which lets a test press on a form opened earlier.
                if (form != null) forms.put(m.group(1), form);
            } else if (form != null) {
                form.add(l);
            }
        }
        return out;
    }

    /** Presses the button (or the modal option) showing this text on the last form the player got. */
    private List<String> press(String who, String text) {
        String n = null;
        for (String l : forms.getOrDefault(who, List.of())) {
            Matcher m = BUTTON.matcher(l);
            // An exact label match always wins, and the last exact match is kept. Otherwise the
            // first line that merely contains the text is used, e.g. "Diamond" picks "[Fixed] $100
            // • Diamond x3".
            if (m.matches() && m.group(2).equals(text)) n = m.group(1);
            if (m.matches() && m.group(2).contains(text) && n == null) n = m.group(1);
        }
        // A player who never got a form has an empty list here, so the message shows null.
        assertNotNull(n, "no button " + text + " on " + who + "'s form " + forms.get(who));
        // Sends the index the same way tests send typed replies, where fields are joined with "|".
        return run(who + " form " + n);
    }

    /** The output without the plug-in's INFO log lines. */
    private List<String> shown() {
        // Needed for the exact assertEquals on a whole form, which lists only lines the player
        // would see.
        return out.stream().filter(l -> !l.startsWith("[INFO]")).toList();
    }

    private boolean shows(String text) {
        // A substring test over the last batch only, so assertFalse(shows(...)) proves absence in
        // that batch alone.
        return out.stream().anyMatch(l -> l.contains(text));
    }

    private void check(String text) {
        assertTrue(shows(text), "missing: " + text + "\n" + String.join("\n", out));
    }

    @Test
    void gmarketShowsTheMainFormWithItsControls() throws Exception {
        // The config override adds the "⭐ Server Shop ⭐" button at index 5.
        try (TestServer t = TestServer.start(dir, Map.of("server-shop.enabled", true))) {
            s = t;
            run("join Bob bedrock", "join Alice", "give Alice DIAMOND 3", "Alice /gmarket sell 100");
            run("Bob /gmarket");
            assertEquals(List.of("[Bob form \"Global Marketplace\"] Browse listings", "  0: [Fixed] $100 \u2022 Diamond x3",
                    "  1: Search (type in chat)", "  2: Previous Page", "  3: Next Page", "  4: List Item",
                    "  5: \u2b50 Server Shop \u2b50", "  6: Close"), shown());
            // The Java player gets the chest menu from the same command.
            run("Alice /gmarket");
            check("[Alice sees \"Global Marketplace\" 54]");
            assertFalse(shows("[Alice form"));
            // Next goes to the empty page 1, Previous back to page 0; Close sends nothing.
            run("Bob /gmarket");
            // Page 1 holds no listings, so every button shifts down by one and List Item moves
            // from index 4 to 3.
            press("Bob", "Next Page");
            assertFalse(shows("Diamond"));
            check("  3: List Item");
            press("Bob", "Previous Page");
            check("  0: [Fixed] $100 \u2022 Diamond x3");
            press("Bob", "Close");
            // Close produces only INFO lines, and the next reply reports no open form.
            assertEquals(List.of(), shown());
            // Sent directly because Bob's recorded form in the map is stale.
            run("Bob form 0");
            check("[Bob] no form open");
        }
    }

    @Test
    void searchFormFiltersTheMainForm() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            s = t;
            run("join Bob bedrock", "join Alice", "give Alice DIAMOND 3", "Alice /gmarket sell 100",
                    "give Alice DIAMOND_SWORD", "Alice /gmarket auction 20 60", "give Alice EMERALD 2", "Alice /gmarket sell 300",
                    "Bob /gmarket");
            press("Bob", "Search");
            check("[Bob form \"Search Listings\"]");
            check("  1: dropdown \"Type\" 0=Any 1=Fixed 2=Auction");
            // Fields in order are query, type index, min price and max price. "diamond|1||" means
            // query diamond, type 1 = Fixed, no bounds.
            run("Bob form diamond|1||");
            check("[Bob form \"Global Marketplace\"] Search: diamond type:fixed");
            check("  0: [Fixed] $100 \u2022 Diamond x3");
            assertFalse(shows("Sword") || shows("Emerald"));
            // The form keeps the query; a new one replaces it. Min and max bound the price.
            press("Bob", "Search");
            // The query input starts filled with the previous search text.
            check("input \"Query\" (diamond, seller:Steve) = \"diamond type:fixed\"");
            // Empty query, type 0 = Any, min 50, max 200: Diamond at $100 stays, while Sword at
            // $20 and Emerald at $300 drop out.
            run("Bob form |0|50|200");
            check("Search: min:50 max:200");
            check("  0: [Fixed] $100 \u2022 Diamond x3");
            assertFalse(shows("Sword") || shows("Emerald"));
            press("Bob", "Search");
            // Type index 2 = Auction.
            run("Bob form |2||");
            check("Search: type:auction");
            check("  0: [Auction] $20 \u2022 Diamond Sword");
            assertFalse(shows("x3") || shows("Emerald"));
        }
    }

    @Test
    void listItemFormsCreateFixedAndAuctionListingsFromTheHand() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            s = t;
            run("join Bob bedrock", "give Bob EMERALD 4", "Bob /gmarket");
            press("Bob", "List Item");
            check("[Bob form \"List Item\"] Choose listing type");
            press("Bob", "Fixed Price");
            check("  0: label Item: Emerald x4");
            check("  1: input \"Price\" (e.g., 100) = \"100\"");
            // The inv line afterwards shows no EMERALD, so the stack left Bob's inventory.
            run("Bob form 50", "Bob inv");
            check("[Bob form \"Listed\"] Your fixed listing has been created!");
            assertFalse(shows("EMERALD"));
            press("Bob", "OK");
            check("  0: [Fixed] $50 \u2022 Emerald x4");

            run("give Bob STONE 8");
            run("Bob /gmarket");
            press("Bob", "List Item");
            press("Bob", "Auction");
            check("  2: input \"Duration (minutes)\" (e.g., 60) = \"60\"");
            // The reply gives start price 30 and duration 15.
            run("Bob form 30|15", "Bob inv");
            check("Your auction has been created!");
            assertFalse(shows("STONE"));
            press("Bob", "OK");
            // The newer auction is listed above the earlier emerald listing.
            check("  0: [Auction] $30 \u2022 Stone x8");
            check("  1: [Fixed] $50 \u2022 Emerald x4");
        }
    }

    @Test
    void listFormsRejectBadInputAndKeepTheItem() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            s = t;
            run("join Bob bedrock", "Bob /gmarket");
            press("Bob", "List Item");
            press("Bob", "Fixed Price");
            check("label Item: (no item in hand)");
            // Submitting with an empty hand yields the No Item form instead of a listing.
            run("Bob form 10");
            check("[Bob form \"No Item\"] Hold the item you want to list in your hand.");
            run("give Bob EMERALD 4");
            // OK after the item arrives reopens the price form.
            press("Bob", "OK");
            check("[Bob form \"List Fixed Price\"]");
            run("Bob form -5");
            check("[Bob form \"Invalid Price\"]");
            // "$12,50" is read as 12.50.
            press("Bob", "OK");
            run("Bob form $12,50");
            check("Your fixed listing has been created!");
            press("Bob", "OK");
            check("[Fixed] $12.50 \u2022 Emerald x4");

            run("give Bob STONE 8");
            press("Bob", "List Item");
            press("Bob", "Auction");
            // "1.5" is refused; the duration must be whole minutes.
            run("Bob form 30|1.5");
            check("[Bob form \"Invalid Duration\"]");
            press("Bob", "OK");
            // After OK, a start price of 0 is refused because it must be positive.
            run("Bob form 0|15");
            check("[Bob form \"Invalid Price\"] Please enter a valid positive start price.");
            // Both refusals leave the stone in Bob's inventory.
            run("Bob inv");
            check("STONE x8");
        }
    }

    @Test
    void listMenuChatPathCreatesListingsFromChat() throws Exception {
        // Bedrock menus start disabled.
        try (TestServer t = TestServer.start(dir, Map.of("geyser.bedrock-menus", false))) {
            s = t;
            run("join Bob bedrock", "join Dan bedrock", "join Eve bedrock", "join Carl", "op Carl",
                    "give Bob EMERALD 4", "give Dan STONE 8", "give Eve APPLE 2", "Bob /gmarket");
            // Bedrock menus off: the chest menu.
            check("[Bob sees \"Global Marketplace\" 54]");
            check("  49: EMERALD x1 \"List an Item\"");
            assertFalse(shows("[Bob form"));
            run("Dan /gmarket", "Eve /gmarket");
            // Turned on while their chests are open: "List an Item" leads to the list form.
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(s.data("config.yml").toFile());
            cfg.set("geyser.bedrock-menus", true);
            cfg.save(s.data("config.yml").toFile());
            run("Carl /gmarket admin reload", "Bob click 49");
            check("[Bob form \"List an Item\"] Choose how you want to list your item.");
            press("Bob", "Fixed Price");
            check("Type an amount in chat");
            // The chat reply is confirmed by a message rather than a form.
            run("Bob chat 100", "wait 0.3", "Bob inv");
            check("[to Bob] Fixed listing created. ID: ");
            assertFalse(shows("EMERALD"));

            run("Dan click 49");
            press("Dan", "Auction");
            // Start price and duration go on one chat line, separated by a space.
            run("Dan chat 30 15", "wait 0.3", "Dan inv");
            check("[to Dan] Auction created. ID: ");
            assertFalse(shows("STONE"));

            // A bad price ends the session; the next line is plain chat again.
            run("Eve click 49");
            press("Eve", "Fixed Price");
            // "abc" is refused and ends the session, so the following "100" shows as plain chat
            // "<Eve> 100" and lists nothing.
            run("Eve chat abc", "wait 0.3", "Eve chat 100", "wait 0.3", "Eve inv");
            check("[to Eve] Enter a valid price, e.g. 100 or 99.99");
            check("<Eve> 100");
            check("APPLE x2");
            // The refused price leaves no mark on the apples: a bought apple joins their stack.
            run("give Carl APPLE 1", "money Eve 10", "Carl /gmarket directsell 1 " + MarketSteps.uuid("Eve"));
            run("wait 1", "Eve /gmarket directbuy " + s.lastId(), "Eve inv");
            // Three apples in one slot means the bought apple stacked with Eve's two.
            check("  0: APPLE x3");

            run("Carl /gmarket");
            check("EMERALD x4 \"Fixed: Emerald\"");
            check("STONE x8");
            // Eve's refused listing never reached the market.
            assertFalse(shows("APPLE"));
        }
    }

    @Test
    void listingDetailBuysAfterConfirmAndBids() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            s = t;
            run("join Bob bedrock", "join Dan bedrock", "join Alice", "money Bob 1000", "money Dan 1000",
                    "give Alice DIAMOND 3", "Alice /gmarket sell 100", "give Alice GOLD_INGOT 5", "Alice /gmarket auction 20 60",
                    "wait 2", "Bob /gmarket");
            press("Bob", "Diamond");
            check("[Bob form \"Listing Detail\"] Diamond x3 | Fixed Price | Price: $100");
            // Bob is neither seller nor op, so no cancel or admin button appears.
            assertFalse(shows("Cancel Listing") || shows("Admin Remove"));
            press("Bob", "Back");
            check("[Bob form \"Global Marketplace\"]");
            press("Bob", "Diamond");
            press("Bob", "Buy Now");
            check("[Bob form \"Confirm Purchase\"] Diamond x3 | Purchase for $100?");
            press("Bob", "Cancel");
            check("[Bob form \"Listing Detail\"]");
            run("Dan /gmarket");
            // Dan and Bob both reach Confirm Purchase for the same listing, and Bob confirms
            // first.
            press("Dan", "Diamond");
            press("Dan", "Buy Now");
            press("Bob", "Buy Now");
            press("Bob", "Confirm");
            check("[to Bob] [Market] Purchase complete. The item is in your inventory.");
            assertFalse(shows("Diamond x3"));
            run("money Bob", "Bob inv");
            // 1000 − 100 = 900.00.
            check("[money Bob] 900.00");
            check("DIAMOND x3");
            // Dan's confirm comes after the sale: no purchase, no charge.
            run("Dan form 0", "money Dan");
            check("[to Dan] [Market] Purchase failed. Check your balance.");
            check("[money Dan] 1000.00");

            run("Bob /gmarket");
            press("Bob", "Gold Ingot");
            check("Gold Ingot x5 | Auction | Current: $20 | Ends: ");
            // Each step adds to the current bid: 20 + 1 = 21, 21 + 10 = 31, 31 + 50 = 81.
            press("Bob", "Bid +1");
            check("[to Bob] [Market] Bid placed for $21.");
            check("Current: $21");
            press("Bob", "Bid +10");
            check("Current: $31");
            press("Bob", "Bid +50");
            check("Bid placed for $81.");
            check("Current: $81");
            press("Bob", "Back");
            // The main form shows the new current bid as the price.
            check("  0: [Auction] $81 \u2022 Gold Ingot x5");
        }
    }

    @Test
    void ownerCancelsAndAdminRemovesReturningTheItem() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            s = t;
            run("join Bob bedrock", "join Carl bedrock", "join Dan bedrock", "op Carl", "give Bob EMERALD 4",
                    "Bob /gmarket sell 50", "give Bob STONE 8", "Bob /gmarket auction 30 15", "wait 2", "Bob /gmarket");
            press("Bob", "Emerald");
            press("Bob", "Cancel Listing (return item)");
            check("[to Bob] Listing cancelled. Item returned to your inventory.");
            assertFalse(shows("Emerald"));
            run("Bob /gmarket");
            press("Bob", "Stone");
            // As seller, Bob gets the cancel button at index 3 on his auction.
            check("  3: Cancel Listing (return item)");
            run("Dan /gmarket");
            press("Dan", "Stone");
            // Dan is neither seller nor op.
            assertFalse(shows("Admin Remove") || shows("Cancel Listing"));
            // Carl is an op, so Admin Remove appears for him.
            run("wait 1", "Carl /gmarket");
            press("Carl", "Stone");
            press("Carl", "Admin Remove (return to seller)");
            check("[to Carl] [Market] Listing removed. The item goes back to the seller.");
            assertFalse(shows("Stone"));
            run("Bob inv");
            check("EMERALD x4");
            check("STONE x8");
            // Forms still open on the removed auction: a bid and the owner's cancel fail.
            press("Dan", "Bid +1");
            check("[to Dan] [Market] Your bid was rejected.");
            // The substring match finds "Cancel Listing (return item)" on Bob's stale form.
            press("Bob", "Cancel Listing");
            check("[to Bob] [Market] Could not cancel that listing.");
        }
    }

    @Test
    void serverShopFormBuysAndDelivers() throws Exception {
        // With the admin-only option, only ops see the Server Shop button.
        try (TestServer t = TestServer.start(dir, Map.of("server-shop.enabled", true, "server-shop.button.admin-only", true))) {
            s = t;
            run("join Bob bedrock", "join Carl bedrock", "op Carl", "give Carl APPLE 2",
                    "Carl /gmarket admin servershop add 25", "money Carl 30", "wait 2", "Bob /gmarket");
            // Bob is not an op.
            assertFalse(shows("Server Shop"));
            run("Carl /gmarket");
            press("Carl", "Server Shop");
            check("[Carl form \"Server Shop\"] Purchase items from the server with unlimited stock!");
            press("Carl", "Apple x2");
            check("[Carl form \"Confirm Purchase\"] Apple x2 | Purchase from server for $25? | (Unlimited stock)");
            press("Carl", "Confirm");
            check("[to Carl] [Market] Purchase complete. The item is in your inventory.");
            check("[Carl form \"Server Shop\"]");
            run("money Carl", "Carl inv");
            // 30 − 25 = 5.00.
            check("[money Carl] 5.00");
            // Four apples: the two bought ones joined the two Carl still held after adding them to
            // the shop.
            check("APPLE x4");
            // Unlimited stock, but not unlimited money.
            press("Carl", "Apple x2");
            press("Carl", "Confirm");
            run("money Carl");
            check("[money Carl] 5.00");
            assertFalse(shows("Purchase complete"));
        }
    }
}
