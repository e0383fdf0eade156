/*
 * Checks what happens after a sale: direct listings that only one named buyer may buy, and pending
 * seller earnings moved into the economy by /gmarket payout or at once when payout.auto is set. It
 * also checks that items are queued for /gmarket claim when the buyer's inventory is full. Where
 * exact lines matter, tests compare the whole output list from TestServer; elsewhere said checks
 * that some line contains the text.
 */
package org.braretec.globalMarketplace;

import static org.braretec.globalMarketplace.MarketSteps.said;
import static org.braretec.globalMarketplace.MarketSteps.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Direct sales, payouts (by command and automatic) and claiming queued deliveries. */
class GMarketPayoutTest {
    /**
     * Each test gets an empty directory, so balances and listings start empty.
     */
    @TempDir Path dir;

    /** Alice lists a diamond for $price and Bob (with $500) buys it from the main menu. */
    private static void sale(TestServer s, int price) {
        // Bob opens the market as the last step, so the caller's click on slot 0 hits the listing
        // just created.
        s.run("join Alice", "join Bob", "money Bob 500", "give Alice DIAMOND 3", "Alice /gmarket sell " + price, "Bob /gmarket");
        said(s.run("Bob click 0"), "[to Bob] [Market] Purchase complete. The item is in your inventory.");
    }

    @Test
    void directSaleToNamedBuyer() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "money Bob 500", "give Alice DIAMOND 3");
            // A direct sale takes the buyer's UUID rather than a name; uuid gives the offline-mode
            // UUID the server uses for Bob.
            said(s.run("Alice /gmarket directsell 100 " + uuid("Bob")), "[to Alice] [Market] Offered to Bob for $100. ID: ");
            String id = s.lastId();
            // The item leaves the seller's inventory as soon as it is offered.
            assertEquals(List.of("[Alice inventory]"), s.run("Alice inv"));
            said(s.run("Bob /gmarket directbuy " + id), "[to Bob] [Market] Purchase complete. The item is in your inventory.");
            assertEquals(List.of("[Bob inventory]", "  0: DIAMOND x3"), s.run("Bob inv"));
            // Bob is charged the price: 500 - 100 = 400.00.
            assertEquals(List.of("[money Bob] 400.00"), s.run("money Bob"));
            // Without an amount, payout moves all pending earnings, here the whole 100.
            said(s.run("Alice /gmarket payout"), "Paid out $100 to your balance.");
        }
    }

    @Test
    void directListingIsOnlyForItsBuyerWhoMustPay() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "join Carol", "money Carol 500", "give Alice DIAMOND 3",
                    "Alice /gmarket directsell 100 " + uuid("Bob"));
            String id = s.lastId();
            // Carol has enough money but is not the named buyer, so the purchase fails.
            said(s.run("Carol /gmarket directbuy " + id), "[to Carol] [Market] Purchase failed.");
            s.run("Carol /gmarket");
            // The direct listing is shown in the main menu, but clicking it there does not buy it.
            said(s.run("Carol click 0"), "[to Carol] [Market] That listing can't be bought here.");
            // Bob has no money yet: nothing is taken and the offer stays open.
            said(s.run("Bob /gmarket directbuy " + id), "[to Bob] [Market] Purchase failed.");
            assertEquals(List.of("[Bob inventory]"), s.run("Bob inv"));
            s.run("money Bob 100");
            said(s.run("Bob /gmarket directbuy " + id), "Purchase complete.");
            // Carol still has 500.00; Bob paid all of his 100, leaving 0.00.
            assertEquals(List.of("[money Carol] 500.00", "[money Bob] 0.00"), s.run("money Carol", "money Bob"));
            // A second directbuy of the same listing fails because it is already sold.
            said(s.run("Bob /gmarket directbuy " + id), "[to Bob] [Market] Purchase failed.");
        }
    }

    @Test
    void payoutMovesPendingBalanceIntoEconomy() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            sale(s, 100);
            // After a sale the seller's economy balance stays at 0 until a payout.
            assertEquals(List.of("[money Alice] 0.00"), s.run("money Alice"));
            // A partial payout of 30 leaves 70 pending.
            said(s.run("Alice /gmarket payout 30"), "[to Alice] [Market] Paid out $30 to your balance.");
            said(s.run("Alice /gmarket payout abc"), "[to Alice] [Market] Invalid price: abc. Use a number above 0.");
            // More than is pending pays out the rest.
            said(s.run("Alice /gmarket payout 500"), "Paid out $70 to your balance.");
            // The two payouts add up to the sale: 30 + 70 = 100.00.
            assertEquals(List.of("[money Alice] 100.00"), s.run("money Alice"));
            // "all" is accepted as an amount; with nothing pending the reply says so.
            said(s.run("Alice /gmarket payout all"), "[to Alice] [Market] You have no earnings to pay out.");
        }
    }

    @Test
    void autoPayoutPaysSellerAtOnce() throws Exception {
        // The map overrides config keys for this server only.
        try (TestServer s = TestServer.start(dir, Map.of("payout.auto", true))) {
            sale(s, 50);
            // printed searches all output so far, because the notice was printed during the sale
            // helper's run.
            assertTrue(s.printed("[to Alice] [Market] $50 from your marketplace sale was paid to your balance."), String.join("\n", s.out()));
            // The 50 goes straight into Alice's balance, and Bob has 500 - 50 = 450.00.
            assertEquals(List.of("[money Alice] 50.00", "[money Bob] 450.00"), s.run("money Alice", "money Bob"));
            // Nothing is left pending after an automatic payout.
            said(s.run("Alice /gmarket payout"), "You have no earnings to pay out.");
        }
    }

    @Test
    void claimDeliversQueuedItems() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "money Bob 500", "give Alice DIAMOND 3", "Alice /gmarket sell 10");
            // 36 full stacks of 64 stone fill every inventory slot, so the bought item cannot be
            // placed.
            for (int i = 0; i < 36; i++) s.run("give Bob STONE 64");
            s.run("Bob /gmarket");
            said(s.run("Bob click 0"), "[to Bob] [Market] Purchase complete. Use /gmarket claim to collect the item.");
            // Claiming while no slot is free delivers nothing and keeps the item queued.
            said(s.run("Bob /gmarket claim"), "[to Bob] [Market] Nothing to claim.");
            // The claim count must be a whole number above 0.
            said(s.run("Bob /gmarket claim 0"), "Invalid number: 0. Use a whole number above 0.");
            // Free a slot; the next claim must come after the 750 ms throttle.
            s.run("Bob cursor 5", "wait 0.8");
            said(s.run("Bob /gmarket claim"), "[to Bob] [Market] Claimed 1 item(s).");
            // The diamonds land in the freed slot 5.
            assertTrue(s.run("Bob inv").contains("  5: DIAMOND x3"), String.join("\n", s.out()));
            s.run("wait 0.8");
            // The queue is empty after the single claim.
            said(s.run("Bob /gmarket claim"), "Nothing to claim.");
        }
    }
}
