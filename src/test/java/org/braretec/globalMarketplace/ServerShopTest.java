/*
 * Exercises the server shop through console lines: an op adds the held item as a shop listing,
 * changes its price, and another player buys it either from a separate 54-slot shop menu opened
 * from slot 50 of the market menu or, in integrated mode, from slot 0 of each market page. Each
 * test starts a server in its own temp directory, creates the listing with added(), and checks
 * printed chat, menu slots, inventories, balances and the saved config.yml. Removal by right-click
 * is tried first by a player who is refused, then by the op.
 */
package org.braretec.globalMarketplace;

import static org.braretec.globalMarketplace.MarketSteps.menu;
import static org.braretec.globalMarketplace.MarketSteps.said;
import static org.braretec.globalMarketplace.MarketSteps.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server shop: admin add/setprice, the separate shop menu and the integrated mode. */
class ServerShopTest {
    @TempDir Path dir;

    /** Admin (op) adds the held "Shiny" gold to the shop for $25; Bob has $100. */
    private static String added(TestServer s) {
        // Bob's $100 leaves exactly 75.00 after one $25 purchase, which the purchase tests check.
        s.run("join Admin", "join Bob", "op Admin", "money Bob 100", "give Admin GOLD_INGOT 4 Shiny");
        said(s.run("Admin /gmarket admin servershop add 25"), "[to Admin] [Market] Server shop listing added for $25. ID: ");
        // The id printed at the end of the add message is the last "ID: <uuid>" in the output.
        return s.lastId();
    }

    @Test
    void adminAddsAndSetsPrice() throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("server-shop.enabled", true))) {
            String id = added(s);
            // The held item is only the template: it stays in the admin's hand.
            assertEquals(List.of("[Admin inventory]", "  0: GOLD_INGOT x4 \"Shiny\""), s.run("Admin inv"));
            said(s.run("Admin /gmarket admin servershop setprice " + id + " 30"), "[to Admin] [Market] Price updated to $30.");
            // The price change is written back to config.yml as a list of maps under
            // server-shop.listings, so the file is read raw here instead of through the plugin.
            List<?> saved = YamlConfiguration.loadConfiguration(s.data("config.yml").toFile()).getList("server-shop.listings");
            assertEquals(1, saved.size());
            assertEquals(id, ((Map<?, ?>) saved.get(0)).get("uuid"));
            // A whole-number price of 30 reads back from YAML as the double 30.0.
            assertEquals(30.0, ((Map<?, ?>) saved.get(0)).get("price"));
            // The saved entry survives a reload.
            s.run("Admin /gmarket admin reload", "Bob /gmarket", "Bob click 50");
            // The shop menu shows the saved item with "Server Shop: " before its name and the new
            // price.
            assertTrue(slot(s.out(), 0).contains("GOLD_INGOT x4 \"Server Shop: Shiny\" | Type: Server Listing | Price: $30"), slot(s.out(), 0));
        }
    }

    @Test
    void separateMenuBuysAndAdminRemoves() throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("server-shop.enabled", true))) {
            String id = added(s);
            // In the separate mode the market menu holds a single emerald-block button at slot 50
            // that opens the shop menu.
            assertTrue(slot(s.run("Bob /gmarket"), 50).contains("EMERALD_BLOCK x1 \"Server Shop\""));
            List<String> out = s.run("Bob click 50");
            assertEquals("[Bob sees \"Server Shop\" 54]", menu(out));
            assertTrue(slot(out, 0).endsWith("ID: " + id), slot(out, 0));
            said(s.run("Bob click 0"), "[to Bob] [Market] Purchase complete. The item is in your inventory.");
            // The purchase costs Bob 25 of his 100 and hands over the whole stack of four with its
            // name.
            assertEquals(List.of("[Bob inventory]", "  0: GOLD_INGOT x4 \"Shiny\"", "[money Bob] 75.00"), s.run("Bob inv", "money Bob"));

            s.run("Bob /gmarket", "Bob click 50");
            said(s.run("Bob click 0 right"), "[to Bob] [Market] You don't have permission to remove server shop listings.");
            s.run("Admin /gmarket", "Admin click 50");
            out = s.run("Admin click 0 right");
            said(out, "[to Admin] [Market] Server shop listing removed.");
            // Once removed, slot 0 of the redrawn shop menu no longer shows any listing id.
            assertFalse(slot(out, 0).contains("ID: "));
            // Bob's menu was drawn before the removal.
            said(s.run("Bob click 0"), "[to Bob] [Market] That server shop listing is no longer available.");
        }
    }

    @Test
    void integratedModeListsShopInMainMenu() throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("server-shop.enabled", true, "server-shop.menu-mode", "integrated"))) {
            String id = added(s);
            s.run("join Alice", "give Alice DIAMOND 1", "Alice /gmarket sell 5");
            List<String> out = s.run("Bob /gmarket");
            // Integrated mode puts the shop listing before the player listings and drops the
            // slot-50 button.
            assertTrue(slot(out, 0).contains("Server Shop: Shiny") && slot(out, 0).endsWith("ID: " + id), slot(out, 0));
            assertTrue(slot(out, 1).contains("Fixed: Diamond"), slot(out, 1));
            assertFalse(slot(out, 50).contains("Server Shop"));
            // The shop listing takes a slot on every page, so the player listing it pushes off the first page opens the next.
            for (int i = 1; i <= 44; i++) s.run("give Alice DIRT 1", "Alice /gmarket sell " + (100 + i));
            out = s.run("Bob /gmarket", "Bob click 53");
            assertTrue(slot(out, 0).contains("Server Shop: Shiny"), slot(out, 0));
            assertTrue(slot(out, 1).contains("Price: $144 "), slot(out, 1));
            said(s.run("Bob click 0"), "Purchase complete. The item is in your inventory.");
            assertEquals(List.of("[money Bob] 75.00"), s.run("money Bob"));

            said(s.run("Bob /gmarket", "Bob click 0 right"), "You don't have permission to remove server shop listings.");
            s.run("Admin /gmarket");
            out = s.run("Admin click 0 right");
            said(out, "[to Admin] [Market] Server shop listing removed.");
            // After removal the diamond listing moves up to slot 0.
            assertTrue(slot(out, 0).contains("Fixed: Diamond"), slot(out, 0));
        }
    }

    @Test
    void shopPurchaseNeedsFundsAndAnEnabledShop() throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("server-shop.enabled", true))) {
            added(s);
            s.run("money Bob 10", "Bob /gmarket", "Bob click 50");
            // Bob's 10 is below the price of 25, so nothing is taken and nothing is given.
            said(s.run("Bob click 0"), "[to Bob] [Market] Purchase failed. Check your balance.");
            assertEquals(List.of("[Bob inventory]", "[money Bob] 10.00"), s.run("Bob inv", "money Bob"));
        }
        // A separate data folder and the default config with the shop off; added() still gets its
        // confirmation, so adding works but the menu shows no shop button.
        try (TestServer s = TestServer.start(dir.resolve("off"))) {
            added(s);
            assertFalse(slot(s.run("Bob /gmarket"), 50).contains("Server Shop"));
        }
    }
}
