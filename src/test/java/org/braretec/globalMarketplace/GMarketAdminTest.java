/*
 * Tests how listings leave the market through the seller, an admin or a rollback, and checks
 * permissions and error messages for bad input. Each test starts a TestServer in a temp directory
 * and most begin with the listed helper. It brings Alice, Bob and an op Admin online, funds Bob
 * and has Alice list diamonds. Commands are sent as scripted lines; the printed lines,
 * inventories, balances and the saved JSON files are then checked. Menu slot text is read with
 * MarketSteps.slot and chat replies with MarketSteps.said.
 */
package org.braretec.globalMarketplace;

import static org.braretec.globalMarketplace.MarketSteps.said;
import static org.braretec.globalMarketplace.MarketSteps.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cancelling by the seller, the admin sub-commands and menu removal, permissions and wrong input. */
class GMarketAdminTest {
    @TempDir Path dir;

    /** Alice (seller), Bob (buyer with $500) and Admin (op) are online; Alice lists a diamond for $price. */
    private static String listed(TestServer s, int price) {
        // Bob's $500 is the baseline for the balance checks in the rollback tests, such as 460
        // after a $40 purchase.
        s.run("join Alice", "join Bob", "join Admin", "op Admin", "money Bob 500", "give Alice DIAMOND 3",
                "Alice /gmarket sell " + price);
        // lastId() is the id of the listing just created, which the caller uses in cancel, remove
        // and rollback commands.
        return s.lastId();
    }

    @Test
    void sellerCancelsByRightClickAndByCommand() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            listed(s, 10);
            // The seller's own view of slot 0 offers cancel on right-click.
            assertTrue(slot(s.run("Alice /gmarket"), 0).contains("Right-click: Cancel and return to you"));
            said(s.run("Alice click 0 right"), "[to Alice] [Market] Listing cancelled. The item was returned to you.");
            // No "ID: " text left in slot 0 means the menu slot is now empty.
            assertFalse(slot(s.out(), 0).contains("ID: "));
            assertEquals(List.of("[Alice inventory]", "  0: DIAMOND x3"), s.run("Alice inv"));
            // The menu is closed before selling again so the next sell uses the held diamonds.
            s.run("Alice close", "Alice /gmarket sell 20", "wait 0.8");
            String id = s.lastId();
            said(s.run("Alice /gmarket cancel " + id), "Listing cancelled. The item was returned to you.");
            assertEquals(List.of("[Alice inventory]", "  0: DIAMOND x3"), s.run("Alice inv"));
            // Repeating the cancel fails because the listing no longer exists.
            said(s.run("Alice /gmarket cancel " + id), "[to Alice] [Market] Could not cancel that listing.");
        }
    }

    @Test
    void othersCannotCancelAListing() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            String id = listed(s, 10);
            said(s.run("Bob /gmarket cancel " + id), "[to Bob] [Market] Could not cancel that listing.");
            s.run("Bob /gmarket");
            // A right-click by a non-seller in the menu gives its own message, unlike the command
            // path above.
            said(s.run("Bob click 0 right"), "[to Bob] [Market] You can only cancel your own listings.");
            // An admin's plain cancel command is a seller cancel too.
            said(s.run("Admin /gmarket cancel " + id), "Could not cancel that listing.");
            // After all three refusals the listing is still on sale under the same id.
            assertTrue(slot(s.run("Bob /gmarket"), 0).endsWith("ID: " + id));
        }
    }

    @Test
    void adminRightClickRemoveReturnsItemToSeller() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            listed(s, 30);
            // An op sees an admin-remove lore line on right-click, in place of the seller's
            // cancel.
            assertTrue(slot(s.run("Admin /gmarket"), 0).contains("Right-click: Admin-remove and return to seller"));
            List<String> out = s.run("Admin click 0 right");
            said(out, "[to Admin] [Market] Listing removed. The item goes back to the seller.");
            assertFalse(slot(out, 0).contains("ID: "));
            // Admin removal gives the three diamonds back to Alice.
            assertEquals(List.of("[Alice inventory]", "  0: DIAMOND x3"), s.run("Alice inv"));
        }
    }

    @Test
    void adminRemoveAndRollback() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            String id = listed(s, 10);
            said(s.run("Admin /gmarket admin remove " + id), "[to Admin] [Market] Listing removed.");
            assertFalse(slot(s.run("Bob /gmarket"), 0).contains("ID: "));
            // The removal is written to listings.json, so the id is gone from disk too.
            assertFalse(Files.readString(s.data("listings.json")).contains(id));
            said(s.run("Admin /gmarket admin remove " + id), "Could not remove that listing.");

            s.run("Bob close", "give Alice EMERALD 2", "Alice /gmarket sell 40");
            id = s.lastId();
            // A listing that has not been sold cannot be rolled back.
            said(s.run("Admin /gmarket admin rollback " + id), "[to Admin] [Market] Could not roll back that listing.");
            // Bob buys the emeralds for $40, leaving him 460 of 500.
            s.run("Bob /gmarket", "Bob click 0");
            assertEquals(List.of("[money Bob] 460.00"), s.run("money Bob"));
            // Rollback refunds Bob to 500, clears Alice's unpaid $40, relists the item under the
            // same id and records a ROLLBACK transaction.
            said(s.run("Admin /gmarket admin rollback " + id), "[to Admin] [Market] Listing rolled back.");
            assertEquals(List.of("[money Bob] 500.00"), s.run("money Bob"));
            said(s.run("Alice /gmarket payout"), "You have no earnings to pay out.");
            assertTrue(slot(s.run("Bob /gmarket"), 0).endsWith("ID: " + id));
            assertTrue(Files.readString(s.data("transactions.json")).contains("\"type\": \"ROLLBACK\""));

            // Sold again and partly paid out: the rollback is refused and the rest stays pending.
            s.run("Bob click 0", "Alice /gmarket payout 10");
            said(s.run("Admin /gmarket admin rollback " + id), "Could not roll back that listing.");
            // Of the second $40 sale, $10 was already paid out, so $30 stays for Alice to
            // withdraw.
            said(s.run("Alice /gmarket payout"), "Paid out $30 ");
        }
    }

    @Test
    void rollbackWithdrawsTheDeliveryStillWaitingForTheBuyer() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            String id = listed(s, 40);
            // 36 stacks of 64 stone fill Bob's 36 inventory slots, so the bought diamonds can't be
            // given and wait for /gmarket claim.
            for (int i = 0; i < 36; i++) s.run("give Bob STONE 64");
            said(s.run("Bob /gmarket", "Bob click 0"), "Use /gmarket claim to collect the item.");
            said(s.run("Admin /gmarket admin rollback " + id), "[to Admin] [Market] Listing rolled back.");
            // With room made, Bob gets no diamonds: they are on sale again, not on their way to him.
            List<String> out = s.run("Bob close", "Bob /gmarket sell 1", "wait 1", "Bob /gmarket claim", "Bob inv");
            assertFalse(out.stream().anyMatch(l -> l.contains("DIAMOND")), String.join("\n", out));
        }
    }

    @Test
    void adminReloadAppliesTheEditedConfig() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            listed(s, 25);
            // The config is edited on disk; only the reload command makes the plugin read
            // payout.auto, so the $25 sale pays Alice directly.
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(s.data("config.yml").toFile());
            cfg.set("payout.auto", true);
            cfg.save(s.data("config.yml").toFile());
            said(s.run("Admin /gmarket admin reload"), "[to Admin] [Market] Configuration, messages and GUI reloaded.");
            s.run("Bob /gmarket", "Bob click 0");
            assertEquals(List.of("[money Alice] 25.00"), s.run("money Alice"));
        }
    }

    @Test
    void nonOpCannotUseAdminSubCommands() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            String id = listed(s, 10);
            s.run("give Bob GOLD_INGOT 1");
            // Bob holds a gold ingot so that "servershop add" fails on permission rather than on
            // an empty hand.
            for (String sub : List.of("remove " + id, "rollback " + id, "reload", "discord", "discord add x http://127.0.0.1/",
                    "servershop add 5")) {
                assertEquals(List.of("[to Bob] [Market] You don't have permission to do that."), s.run("Bob /gmarket admin " + sub), sub);
            }
            assertTrue(slot(s.run("Bob /gmarket"), 0).endsWith("ID: " + id));
        }
    }

    @Test
    void wrongInputGetsAMessage() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Admin", "op Admin");
            String u = MarketSteps.uuid("Bob");
            // Each command must print exactly one line containing the expected text; u is a
            // well-formed player id, so commands fail only for the reason under test.
            String[][] cases = {
                {"Alice /gmarket directsell", "Usage: /gmarket directsell <price> <player-uuid>"},
                {"Alice /gmarket directsell abc " + u, "Invalid price: abc. Use a number above 0."},
                {"Alice /gmarket directsell 0 " + u, "Invalid price: 0."},
                {"Alice /gmarket directsell 10 bob", "Invalid listing or player id: bob"},
                {"Alice /gmarket directsell 10 " + u, "Hold the item you want to sell in your main hand."},
                {"Alice /gmarket directbuy", "Usage: /gmarket directbuy <listing-uuid>"},
                {"Alice /gmarket directbuy xyz", "Invalid listing or player id: xyz"},
                {"Alice /gmarket directbuy " + u, "Listing not found."},
                {"Alice /gmarket cancel", "Usage: /gmarket cancel <listing-uuid>"},
                {"Alice /gmarket cancel zz", "Invalid listing or player id: zz"},
                {"Alice /gmarket frobnicate", "Unknown sub-command. Use /gmarket help."},
                {"Admin /gmarket admin", "Usage: /gmarket admin <remove|rollback> <listing-uuid>, reload, discord or servershop"},
                {"Admin /gmarket admin remove", "Usage: /gmarket admin"},
                {"Admin /gmarket admin rollback nope", "Invalid listing or player id: nope"},
                {"Admin /gmarket admin servershop add 5", "Hold the item you want to sell in your main hand."},
                {"Admin /gmarket admin servershop add x", "Invalid price: x."},
                {"Admin /gmarket admin servershop setprice " + u, "Usage: /gmarket admin servershop add <price> or setprice"},
                {"Admin /gmarket admin servershop setprice " + u + " 5", "That server shop listing is no longer available."},
                {"console /gmarket payout", "[to console] [Market] Only players can use this command."},
            };
            for (String[] c : cases) {
                List<String> out = s.run(c[0]);
                assertEquals(1, out.size(), c[0] + " -> " + out);
                assertTrue(out.get(0).contains(c[1]), c[0] + " -> " + out);
            }
        }
    }
}
