/*
 * Checks deliveries queued for a player who was offline. An admin removes Alice's listing while
 * she is away, which queues the diamonds for her. On the first server, a rejoin within 30 seconds
 * of her last join claims nothing. A server restarted on the same directory hands the item over
 * about one second after she joins, and clears it from deliveries.json.
 */
package org.braretec.globalMarketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinTest {
    @TempDir Path dir;

    /** Alice lists diamonds and leaves; an admin removes the listing, which queues the diamonds back to her. */
    private static void queueReturnWhileOffline(TestServer s) {
        s.run("give Alice DIAMOND 3", "Alice /gmarket sell 10", "quit Alice", "Admin /gmarket");
        // An admin's right click on a listing removes it.
        List<String> out = s.run("Admin click 0 right");
        assertTrue(out.contains("[to Admin] [Market] Listing removed. The item goes back to the seller."), String.join("\n", out));
    }

    @Test
    void aJoiningPlayerReceivesQueuedDeliveries() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Admin", "op Admin", "wait 1.1");
            queueReturnWhileOffline(s);
            // A rejoin within 30 s of the last join claims nothing; the item stays queued.
            List<String> out = s.run("join Alice", "wait 1.1", "Alice inv");
            assertEquals(List.of("[Alice inventory]"), out);
            // The queued entry holds the item encoded under itemBase64 in deliveries.json.
            assertTrue(Files.readString(s.data("deliveries.json")).contains("itemBase64"));
        }
        try (TestServer s = TestServer.start(dir)) {
            List<String> out = s.run("join Alice", "wait 0.9");
            assertFalse(out.stream().anyMatch(l -> l.contains("waiting marketplace")), String.join("\n", out));
            // No notice at 0.9 seconds but delivery by 1.1 seconds puts the hand-over between the
            // two.
            out = s.run("wait 0.2", "Alice inv");
            assertEquals(List.of("[to Alice] [Market] You received 1 waiting marketplace item(s).",
                    "[Alice inventory]", "  0: DIAMOND x3"), out);
            assertFalse(Files.readString(s.data("deliveries.json")).contains("itemBase64"));
        }
    }
}
