package org.braretec.globalMarketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemValueTest {
    @TempDir Path dir;

    private static final String BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8)).toString();

    /** Alice sells AMOUNT of MATERIAL to Bob for PRICE as a direct listing, and Bob buys it. */
    private static void sale(TestServer s, String material, int amount, int price) {
        s.run("give Alice " + material + " " + amount, "Alice /gmarket directsell " + price + " " + BOB);
        List<String> out = s.run("Bob /gmarket directbuy " + s.lastId());
        assertTrue(out.get(0).contains("Purchase complete"), String.join("\n", out));
    }

    @Test
    void heldItemsShowTheAverageOfRecentSales() throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("item-value.enabled", true,
                "item-value.auto-update-on-inventory-open", true))) {
            s.run("join Alice", "join Bob", "op Alice", "money Bob 1000");
            sale(s, "DIAMOND", 1, 10);
            sale(s, "DIAMOND", 1, 20);
            sale(s, "DIAMOND", 2, 60);
            sale(s, "EMERALD", 1, 5);
            s.run("give Alice DIAMOND 4", "give Alice DIAMOND 2", "give Alice EMERALD 2");
            // Per item: 10, 20 and 30, so $20.00; emeralds have one sale, fewer than min-sales 3.
            assertEquals(List.of("[Alice inventory]", "  0: DIAMOND x4 | Value: $20.00",
                    "  1: DIAMOND x2 | Value: $20.00", "  2: EMERALD x2"),
                    s.run("Alice hold 1", "Alice hold 2", "Alice hold 0", "Alice inv"));

            // Alice sells the stack in her hand, value line and all; Bob's claimed diamonds carry none.
            s.run("wait 0.8", "Alice /gmarket directsell 50 " + BOB);
            List<String> out = s.run("Bob /gmarket directbuy " + s.lastId(), "Bob inv");
            assertTrue(out.contains("[to Bob] [Market] Purchase complete. The item is in your inventory."), String.join("\n", out));
            assertFalse(out.stream().anyMatch(l -> l.contains("Value:")), String.join("\n", out));

            // The new sale (12.50 each) shows once the cache is cleared and an inventory opens.
            assertTrue(s.run("Alice /gmarket", "Alice inv").contains("  1: DIAMOND x2 | Value: $20.00"));
            out = s.run("Alice /gmarket admin reload", "Alice /gmarket", "Alice inv");
            assertTrue(out.contains("  1: DIAMOND x2 | Value: $18.13"), String.join("\n", out));
        }
    }

    @Test
    void theValueIsTheMeanOfTheNewestSalesUpToTheLimit() throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("item-value.enabled", true, "item-value.recent-sales-limit", 3))) {
            s.run("join Alice", "join Bob", "money Bob 1000");
            for (int price = 1; price <= 128; price *= 2) sale(s, "DIAMOND", 1, price);
            // 32, 64 and 128 are the newest three.
            assertEquals(List.of("[Alice inventory]", "  0: DIAMOND x1 | Value: $74.67"),
                    s.run("give Alice DIAMOND 1", "Alice hold 0", "Alice inv"));
        }
    }
}
