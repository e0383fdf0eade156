/*
 * Runs the plug-in with database.type mysql against a local MariaDB and checks its tables directly
 * over JDBC, next to the chat output. clear drops the five tables before each test so that the
 * plug-in creates them again at start; sql and row open a new connection for each call. duringSale
 * locks a listing's row in an open transaction while the buyer clicks on another thread. That
 * holds the sale in the middle, so the test can look at or change gm_locks before rolling back and
 * letting the sale finish. The tests cover table creation and an unreachable database, lock rows,
 * refunds when storage fails after the charge, and the order of the transaction log.
 */
package org.braretec.globalMarketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/** database.type mysql against the MariaDB that .ci/run starts (gm_test, user gm). */
class MySqlStorageTest {
    /**
     * The credentials and schema match db(), so the plug-in and the test's own JDBC calls use the
     * same tables.
     */
    static final Map<String, Object> MYSQL = Map.of("database.type", "mysql", "database.host", "127.0.0.1",
            "database.port", 3306, "database.database", "gm_test", "database.username", "gm", "database.password", "gm");
    /**
     * One comma-separated list serves both the DROP TABLE in clear and, with the separators turned
     * into "','", the IN list of the count query.
     */
    static final String TABLES = "gm_listings, gm_balances, gm_transactions, gm_locks, gm_deliveries";

    @TempDir Path dir;

    @Test
    void startCreatesTablesTwiceAndDisablesWhenTheDatabaseIsUnreachable() throws Exception {
        clear();
        // The second start on the same schema finds the tables already there and must still start,
        // with the count still at 5.
        for (int i = 0; i < 2; i++) {
            try (TestServer s = TestServer.start(dir, MYSQL)) {
                assertTrue(s.printed("GlobalMarketplace enabled"), String.join("\n", s.out()));
                assertEquals("5", row("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='gm_test' AND table_name IN ('"
                        + TABLES.replace(", ", "','") + "')"));
            }
        }
        // Copied into a HashMap because the map from Map.of cannot be changed.
        Map<String, Object> closed = new HashMap<>(MYSQL);
        // Port 1 makes the database unreachable, and the 1000 ms pool timeout keeps the failed
        // start short.
        closed.put("database.port", 1);
        closed.put("database.pool.connectionTimeout", 1000);
        // A subdirectory keeps this server away from the files of the two servers before it.
        try (TestServer s = TestServer.start(dir.resolve("closed"), closed)) {
            assertTrue(s.printed("[SEVERE] Failed to initialize database"), String.join("\n", s.out()));
            assertTrue(s.printed("GlobalMarketplace disabled."));
            assertFalse(s.printed("GlobalMarketplace enabled"));
            // While disabled, the plug-in still answers the command, telling the player it is
            // disabled.
            s.run("join Alice", "Alice /gmarket");
            assertTrue(s.printed("GlobalMarketplace is disabled"));
        }
    }

    @Test
    void marketRunsOnMySql() throws Exception {
        clear();
        String alice = uuid("Alice"), carl = uuid("Carl");
        try (TestServer s = TestServer.start(dir, MYSQL)) {
            s.run("join Alice", "join Bob", "join Carl", "op Admin", "join Admin", "money Bob 500", "money Carl 500",
                    "give Alice DIAMOND 3", "Alice /gmarket sell 100");
            String fixed = s.lastId();
            // row joins the columns with spaces; the price comes back as "100.00" and the seller
            // as UUID text.
            assertEquals("FIXED ACTIVE 100.00 " + alice, row("SELECT type, status, price, seller_uuid FROM gm_listings WHERE uuid=?", fixed));
            s.run("Bob /gmarket");
            // LockDao: the listing's lock row is in gm_locks while the sale runs, and gone after it.
            assertTrue(duringSale(s, fixed, () -> row("SELECT COUNT(*) FROM gm_locks WHERE resource_key=?", "listing:" + fixed).equals("1")));
            assertTrue(s.printed("Purchase complete. The item is in your inventory."), String.join("\n", s.out()));
            // No lock rows remain once the sale has finished.
            assertEquals("0", row("SELECT COUNT(*) FROM gm_locks"));
            assertEquals("SOLD", row("SELECT status FROM gm_listings WHERE uuid=?", fixed));
            assertEquals("100.00", row("SELECT pending FROM gm_balances WHERE player_uuid=?", alice));

            // The rollback refunds Bob (400 back to 500), and the cancel then returns the diamonds
            // to Alice.
            s.run("money Bob", "Admin /gmarket admin rollback " + fixed, "money Bob", "Alice /gmarket cancel " + fixed, "Alice inv");
            for (String l : List.of("[money Bob] 400.00", "Listing rolled back.", "[money Bob] 500.00",
                    "Listing cancelled. The item was returned to you.", "0: DIAMOND x3")) {
                assertTrue(s.printed(l), l + "\n" + String.join("\n", s.out()));
            }
            assertEquals("CANCELLED", row("SELECT status FROM gm_listings WHERE uuid=?", fixed));
            // The rollback also removed the 100 pending from Alice.
            assertEquals("0.00", row("SELECT pending FROM gm_balances WHERE player_uuid=?", alice));

            s.run("Alice /gmarket auction 10 1");
            String auction = s.lastId();
            s.run("Carl /gmarket bid " + auction + " 15");
            assertTrue(s.printed("Bid placed for $15."));
            // The bid is stored on the listing row with two decimals and the bidder's UUID.
            assertEquals("15.00 " + carl, row("SELECT current_bid, bidder_uuid FROM gm_listings WHERE uuid=?", auction));
            // Ends the one-minute auction now; the 30 s expiry timer settles it.
            sql("UPDATE gm_listings SET expires_at = created_at WHERE uuid=?", auction);
            // 32 seconds lets the 30-second expiry timer run at least once.
            s.run("wait 32");
            assertEquals("SOLD", row("SELECT status FROM gm_listings WHERE uuid=?", auction));
            // The won item is queued in gm_deliveries for Carl and the auction's listing.
            assertEquals(carl + " " + auction, row("SELECT player_uuid, listing_uuid FROM gm_deliveries"));
            s.run("Carl /gmarket claim", "Carl inv", "money Carl", "Alice /gmarket payout", "money Alice");
            // Carl pays his bid at settlement, 500 - 15 = 485.00, and Alice is paid out those
            // 15.00.
            for (String l : List.of("Claimed 1 item(s).", "0: DIAMOND x3", "[money Carl] 485.00", "Paid out $15.00", "[money Alice] 15.00")) {
                assertTrue(s.printed(l), l + "\n" + String.join("\n", s.out()));
            }
            assertEquals("0", row("SELECT COUNT(*) FROM gm_deliveries"));
            assertEquals("0.00", row("SELECT pending FROM gm_balances WHERE player_uuid=?", alice));

            // Each event writes one typed row, in this order by id; transactions.json is still
            // written under mysql and must list the same types in the same order.
            List<String> types = List.of("BUY", "ROLLBACK", "CANCEL", "BID", "AUCTION_SELL");
            assertEquals(String.join(" ", types), row("SELECT GROUP_CONCAT(type ORDER BY id SEPARATOR ' ') FROM gm_transactions"));
            List<String> mirrored = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(Files.readString(s.data("transactions.json"))).getAsJsonObject().getAsJsonArray("entries")) {
                mirrored.add(e.getAsJsonObject().get("type").getAsString());
            }
            assertEquals(types, mirrored);
        }
    }

    @Test
    void aListingLockIsReleasedOnlyByItsHolder() throws Exception {
        clear();
        try (TestServer s = TestServer.start(dir, MYSQL)) {
            s.run("join Alice", "join Bob", "money Bob 500", "give Alice DIAMOND", "Alice /gmarket sell 100", "Bob /gmarket");
            String fixed = s.lastId();
            // The sale outlasts its lease and another server takes the lock meanwhile: the sale's release leaves that lock.
            assertTrue(duringSale(s, fixed, () -> "1".equals(row("SELECT COUNT(*) FROM gm_locks")) && update(
                    "UPDATE gm_locks SET locked_until = '2037-01-01 00:00:00' WHERE resource_key=?", "listing:" + fixed)));
            assertTrue(s.printed("Purchase complete."), String.join("\n", s.out()));
            // The lock row pushed far into the future is still there after the sale finished.
            assertEquals("1", row("SELECT COUNT(*) FROM gm_locks"));

            // Another server holds each listing's lock: buying, bidding, buying directly and cancelling are refused and leave it held.
            sql("DELETE FROM gm_locks");
            s.run("Bob close", "give Alice EMERALD", "Alice /gmarket sell 50");
            String other = s.lastId();
            s.run("give Alice GOLD_INGOT", "Alice /gmarket auction 10 20000");
            String auction = s.lastId();
            s.run("give Alice APPLE", "Alice /gmarket directsell 10 " + uuid("Bob"));
            String direct = s.lastId();
            // Each inserted lock has an expiry far in the future, so every attempt below finds the
            // listing locked.
            for (String id : List.of(other, auction, direct)) sql("INSERT INTO gm_locks VALUES (?, '2037-01-01 00:00:00')", "listing:" + id);
            s.run("Bob /gmarket", "Bob click 0", "Bob /gmarket bid " + auction + " 20", "Bob /gmarket directbuy " + direct,
                    "Alice /gmarket cancel " + other);
            // All three foreign locks remain after the refused attempts.
            assertEquals("3", row("SELECT COUNT(*) FROM gm_locks"));
            // The listings are unchanged: still ACTIVE, and current_bid IS NULL shows the bid was
            // not stored.
            assertEquals("ACTIVE,ACTIVE,ACTIVE", row("SELECT GROUP_CONCAT(status) FROM gm_listings WHERE uuid IN (?, ?, ?) AND current_bid IS NULL",
                    other, auction, direct));
            // Bob paid only for the first sale; the refused attempts cost nothing.
            assertEquals(List.of("[money Bob] 400.00"), s.run("money Bob"));
        }
    }

    @Test
    void aStorageErrorAfterTheChargeRefundsOrStillDelivers() throws Exception {
        clear();
        Map<String, Object> cfg = new HashMap<>(MYSQL);
        // The server shop is enabled for the last step of this test.
        cfg.put("server-shop.enabled", true);
        try (TestServer s = TestServer.start(dir, cfg)) {
            s.run("join Alice", "join Bob", "join Admin", "op Admin", "money Bob 500", "give Alice DIAMOND", "Alice /gmarket sell 100");
            // Without the log table the sale still completes and delivers.
            sql("DROP TABLE gm_transactions");
            // The sale completes even though writing to the log table fails.
            s.run("Bob /gmarket", "Bob click 0", "Bob close");
            assertTrue(s.printed("Purchase complete. The item is in your inventory."), String.join("\n", s.out()));
            s.run("give Alice GOLD_INGOT", "Alice /gmarket auction 10 20000");
            // A bid is also placed without the log table.
            assertTrue(s.run("Bob /gmarket bid " + s.lastId() + " 20").contains("[to Bob] [Market] Bid placed for $20."), String.join("\n", s.out()));

            // Without the balance table the seller cannot be credited: the buyer gets the money back and the listings stay on sale.
            s.run("give Alice EMERALD", "Alice /gmarket sell 50");
            String fixed = s.lastId();
            s.run("give Alice APPLE", "Alice /gmarket directsell 20 " + uuid("Bob"));
            String direct = s.lastId();
            // Without gm_balances, crediting the seller fails after Bob has already been charged.
            sql("DROP TABLE gm_balances");
            s.run("Bob /gmarket", "Bob click 0", "Bob close", "Bob /gmarket directbuy " + direct);
            assertEquals("ACTIVE,ACTIVE", row("SELECT GROUP_CONCAT(status) FROM gm_listings WHERE uuid IN (?, ?)", fixed, direct));
            // Bob still has 400.00, from the first sale only, so both charges were returned.
            assertEquals(List.of("[money Bob] 400.00"), s.run("money Bob"));

            // Without the delivery table the server shop gives the money back.
            s.run("give Admin GOLD_INGOT", "Admin /gmarket admin servershop add 25");
            sql("DROP TABLE gm_deliveries");
            // Slot 50 of the main menu opens the server shop, and slot 0 there buys the ingot.
            s.run("Bob /gmarket", "Bob click 50", "Bob click 0");
            // The unchanged 400.00 shows the 25 was given back.
            assertEquals(List.of("[money Bob] 400.00"), s.run("money Bob"));
        }
    }

    /**
     * BUYER clicks slot 0 of the open market while this test holds the listing's row, so the sale waits in its status
     * update; returns whether check became true meanwhile. The sale has finished when this returns.
     */
    static boolean duringSale(TestServer s, String listing, String buyer, BooleanSupplier check) throws Exception {
        // Keeps the last value of the check, so it is true only if the check became true before
        // polling ended.
        boolean seen = false;
        try (Connection c = db()) {
            c.setAutoCommit(false);
            // FOR UPDATE locks the listing's row until the rollback, so the sale's status update
            // waits for it.
            query(c, "SELECT id FROM gm_listings WHERE uuid=? FOR UPDATE", listing);
            // The click runs on its own thread because s.run returns only once the click is done.
            Thread sale = new Thread(() -> s.run(buyer + " click 0"));
            sale.start();
            // Polls up to 100 times, 50 ms apart (about 5 seconds), and stops at the first true
            // result.
            for (int i = 0; i < 100 && !(seen = check.getAsBoolean()); i++) Thread.sleep(50);
            // The rollback releases the row lock without changing anything, so the held sale can
            // go on.
            c.rollback();
            // Waits up to 10 seconds for the sale thread before the connection is closed.
            sale.join(10000);
        }
        return seen;
    }

    static boolean duringSale(TestServer s, String listing, BooleanSupplier check) throws Exception {
        // Bob is the default buyer.
        return duringSale(s, listing, "Bob", check);
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static Connection db() throws SQLException {
        // Uses the same schema and credentials that MYSQL gives the plug-in.
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/gm_test", "gm", "gm");
    }

    /** Drops the tables, whatever they hold or whether they exist; the plug-in creates them at start. */
    static void clear() throws SQLException {
        // One DROP TABLE statement removes all five tables; IF EXISTS means tables that are
        // missing cause no error.
        sql("DROP TABLE IF EXISTS " + TABLES);
    }

    /** sql(...) for a lambda: true once it has run. */
    static boolean update(String sql, Object... args) {
        // BooleanSupplier cannot throw checked exceptions, so a SQLException is rethrown
        // unchecked.
        try {
            sql(sql, args);
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sql(String sql, Object... args) throws SQLException {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            // Arguments are bound in order to the ? placeholders, counting from 1.
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /** The first row's columns joined by spaces, or null. */
    static String row(String sql, Object... args) {
        try (Connection c = db()) {
            return query(c, sql, args);
        } catch (SQLException e) {
            // Rethrown unchecked so that row can be used inside lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static String query(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; with no rows the result is null.
                if (!rs.next()) return null;
                List<String> cols = new ArrayList<>();
                // getString gives each column as database text, e.g. a DECIMAL as "100.00", and a
                // SQL NULL is joined as "null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cols.add(rs.getString(i));
                return String.join(" ", cols);
            }
        }
    }
}
