package org.braretec.globalMarketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TradeTest {
    @TempDir Path dir;

    /**
     * Counts output lines containing the text, for checks that a message appears exactly once or
     * not at all.
     */
    private static long count(List<String> out, String text) {
        return out.stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void requestAcceptDeclineAndTheirTabCompletion() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "join Carol");
            assertEquals(List.of("[Alice tab] request"), s.run("Alice tab /trade re"));
            // Completion offers the other online players and leaves out the requester.
            assertEquals(List.of("[Alice tab] Bob, Carol"), s.run("Alice tab /trade request "));
            assertTrue(s.run("Alice /trade request Alice").get(0).contains("You can't trade with yourself."));
            assertTrue(s.run("Alice /trade request Nobody").get(0).contains("Player not found"));

            // The slip: each side sees its request message once, not twice.
            List<String> out = s.run("Alice /trade request Bob");
            assertEquals(1, count(out, "[to Bob] [Market] Alice wants to trade with you."), String.join("\n", out));
            assertEquals(1, count(out, "[to Alice] [Market] Trade request sent to Bob."));
            // Declining completes only to players who have a request pending for Bob.
            assertEquals(List.of("[Bob tab] Alice"), s.run("Bob tab /trade decline "));
            assertTrue(s.run("Carol /trade accept").get(0).contains("You have no pending trade request."));
            assertTrue(s.run("Bob /trade decline Carol").get(0).contains("no pending trade request from Carol"));
            out = s.run("Bob /trade decline");
            assertTrue(out.contains("[to Alice] [Market] Bob declined your trade request."), String.join("\n", out));
            assertTrue(out.contains("[to Bob] [Market] You declined the trade request from Alice."));
            // The decline removed the request, so a later accept of it fails.
            assertTrue(s.run("Bob /trade accept Alice").get(0).contains("no pending trade request from Alice"));

            s.run("Alice /trade request Bob");
            out = s.run("Bob /trade accept Alice", "wait 0.1");
            assertTrue(out.contains("[Alice sees \"Trade: Bob\" 54]"), String.join("\n", out));
            assertTrue(out.contains("[Bob sees \"Trade: Alice\" 54]"));
        }
    }

    @Test
    void itemsAndMoneyGoInAndOutAndChangeHandsOnConfirm() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "money Alice 100", "give Alice DIAMOND 5", "give Bob GOLD_INGOT 3",
                    "Alice /trade request Bob", "Bob /trade accept", "wait 0.1");
            // Alice puts her diamonds in from the cursor, takes them out again, and puts them back.
            List<String> out = s.run("Alice cursor 0", "Alice click 0");
            // The stack moves from the cursor to Alice's side, tagged with its owner.
            assertTrue(out.contains("  0: DIAMOND x5 | Alice's item"), String.join("\n", out));
            out = s.run("Alice click 0", "Alice inv");
            assertTrue(out.contains("[to Alice] [Market] Item removed from the trade."), String.join("\n", out));
            // Clicking the item again returns the stack to her inventory.
            assertTrue(out.contains("  0: DIAMOND x5"));
            s.run("Alice cursor 0", "Alice click 0");
            // Bob drags his gold over two slots of his side, one ingot left on the cursor: all three go in, none stay with him.
            out = s.run("Bob cursor 0", "Bob drag 5 6", "wait 0.1", "Bob inv");
            assertTrue(out.contains("  5: GOLD_INGOT x3 | Bob's item"), String.join("\n", out));
            // Output ending on the bare header means Bob's inventory is empty.
            assertEquals("[Bob inventory]", out.get(out.size() - 1));

            // Money through chat: more than the balance is refused, then 25 is offered.
            out = s.run("Alice click 36", "Alice chat 500", "Alice chat 25", "wait 0.1");
            // 500 is refused because Alice's available balance is 100.00.
            assertTrue(out.contains("[to Alice] [Market] You can't offer that much. Available: 100.00"), String.join("\n", out));
            assertTrue(out.contains("[to Alice] [Market] Your offer is now 25.00."));
            assertTrue(out.contains("  36: GOLD_NUGGET x1 \"Alice's Money\" | Amount: $25.00"));
            out = s.run("Bob click 44", "Bob chat cancel", "wait 0.1");
            assertTrue(out.contains("[to Bob] [Market] Amount entry cancelled."), String.join("\n", out));
            assertFalse(out.contains("[to Bob] [Market] The trade was cancelled."));
            // No "<Bob>" line means "cancel" was taken by the amount entry and not broadcast as
            // chat.
            assertEquals(0, count(out, "<Bob>"));

            // Confirm needs both ready; then both confirm.
            s.run("Alice click 38", "Bob click 42");
            out = s.run("Alice click 39", "Bob click 41");
            // Each player gets its own completion message, so there are two.
            assertEquals(2, count(out, "[Market] Trade completed."), String.join("\n", out));
            out = s.run("Alice inv", "Bob inv", "money Alice", "money Bob");
            // Alice paid 25 of 100 and Bob had nothing, giving 75.00 and 25.00; each received
            // stack lands in slot 0.
            assertEquals(List.of("[Alice inventory]", "  0: GOLD_INGOT x3", "[Bob inventory]", "  0: DIAMOND x5",
                    "[money Alice] 75.00", "[money Bob] 25.00"), out);
        }
    }

    @Test
    void aSecondAcceptAndAFullInventoryLeaveTheTradeOpen() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "join Carol", "give Alice DIAMOND 5");
            // Thirty-six stacks of 64 stone fill every inventory slot Bob has, leaving no room for
            // the diamonds.
            for (int i = 0; i < 36; i++) s.run("give Bob STONE 64");
            // Carol's request is sent before Bob accepts Alice's, so it is pending when he tries
            // to accept it.
            s.run("Alice /trade request Bob", "Carol /trade request Bob", "Bob /trade accept Alice", "wait 0.1");
            // Bob trades with Alice: Carol's request cannot be accepted until that trade ends.
            List<String> out = s.run("Bob /trade accept Carol", "wait 0.1");
            // While Bob is in a trade, Carol's pending request is reported as if it did not exist.
            assertTrue(out.contains("[to Bob] [Market] You have no pending trade request from Carol."), String.join("\n", out));
            assertFalse(out.contains("[Bob sees \"Trade: Carol\" 54]"));
            // Bob has no room for the diamonds: confirming goes back to the confirmation step and nothing changes hands.
            s.run("Alice cursor 0", "Alice click 0", "Alice click 38", "Bob click 42");
            out = s.run("Alice click 39", "Bob click 41");
            assertTrue(out.contains("[to Bob] [Market] You don't have enough inventory space for this trade."), String.join("\n", out));
            assertEquals(0, count(out, "Trade completed."));
            // The diamonds stay in the trade at slot 0, and the menu stays open.
            assertTrue(out.contains("  0: DIAMOND x5 | Alice's item"));
        }
    }

    @Test
    void cancelAndClosingTheMenuGiveItemsBackOnce() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "give Alice DIAMOND 5", "give Bob GOLD_INGOT 3",
                    "Alice /trade request Bob", "Bob /trade accept", "wait 0.1", "Alice cursor 0", "Alice click 0");
            List<String> out = s.run("Alice click 45", "Alice inv");
            // Both players are told once each, and the diamonds go back to Alice's slot 0.
            assertEquals(2, count(out, "[Market] The trade was cancelled."), String.join("\n", out));
            assertTrue(out.contains("  0: DIAMOND x5"));

            // A drag moves the stack once: after closing, Bob has his three ingots back, not six.
            s.run("Alice /trade request Bob", "Bob /trade accept", "wait 0.1");
            // A drag over one slot this time; closing must return the three ingots once, not the
            // cursor stack and the menu stack.
            s.run("Bob cursor 0", "Bob drag 5", "wait 0.1");
            out = s.run("Bob close", "wait 0.1", "Bob inv");
            assertEquals(2, count(out, "[Market] The trade was cancelled."), String.join("\n", out));
            assertEquals(List.of("[Bob inventory]", "  0: GOLD_INGOT x3"), out.subList(out.size() - 2, out.size()));
        }
    }
}
