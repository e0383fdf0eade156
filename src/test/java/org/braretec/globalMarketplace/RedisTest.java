package org.braretec.globalMarketplace;

import static org.braretec.globalMarketplace.MySqlStorageTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

/** Redis locks and the Redis sync channel against the Redis that .ci/run starts on 127.0.0.1:6379. */
class RedisTest {
    @TempDir Path dir;

    @Test
    void saleHoldsItsLockKeyInRedis() throws Exception {
        MySqlStorageTest.clear();
        Map<String, Object> cfg = new HashMap<>(MySqlStorageTest.MYSQL);
        cfg.put("redis.host", "127.0.0.1");
        cfg.put("redis.locks.enabled", true);
        cfg.put("redis.locks.keyPrefix", "gmtest:lock:");
        try (Jedis jedis = new Jedis("127.0.0.1", 6379); TestServer s = TestServer.start(dir, cfg)) {
            s.run("join Alice", "join Bob", "money Bob 500", "give Alice DIAMOND", "Alice /gmarket sell 100", "Bob /gmarket");
            String key = "gmtest:lock:listing:" + s.lastId();
            // The sale waits on the listing's row, holding its lock in Redis rather than in gm_locks.
            assertTrue(MySqlStorageTest.duringSale(s, s.lastId(),
                    () -> jedis.exists(key) && row("SELECT COUNT(*) FROM gm_locks").equals("0")));
            assertTrue(s.printed("Purchase complete."), String.join("\n", s.out()));
            assertFalse(jedis.exists(key));

            // The next sale outlasts its lease and another holder takes the key meanwhile: the sale's release leaves it.
            s.run("Bob close", "give Alice EMERALD", "Alice /gmarket sell 50", "Bob /gmarket");
            String next = "gmtest:lock:listing:" + s.lastId();
            assertTrue(MySqlStorageTest.duringSale(s, s.lastId(), () -> jedis.exists(next) && "OK".equals(jedis.set(next, "other"))));
            assertEquals("other", jedis.get(next));
            jedis.del(next);
        }
    }

    @Test
    void syncReceivesPublishedMessagesUntilStop() throws Exception {
        Map<String, Object> cfg = Map.of("redis.enabled", true, "redis.host", "127.0.0.1", "redis.channel", "gmtest-sync");
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            try (TestServer s = TestServer.start(dir, cfg, "--log=fine")) {
                assertTrue(s.printed("Redis sync enabled on channel 'gmtest-sync'."));
                assertTrue(subscribers(jedis, 1));
                jedis.publish("gmtest-sync", "hello market");
                // The subscriber thread hands the message to the main thread, which logs it at once.
                DiscordWebhookTest.until(() -> s.printed("[FINE] Redis sync msg: hello market"), "the synced message");
            }
            assertTrue(subscribers(jedis, 0));
        }
    }

    /** Waits up to 3 s until the channel has this many subscribers. */
    private static boolean subscribers(Jedis jedis, long n) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            if (jedis.pubsubNumSub("gmtest-sync").get("gmtest-sync") == n) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
