package org.braretec.globalMarketplace.sync;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.braretec.globalMarketplace.dao.LockProvider;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.params.SetParams;

/**
 * Lock shared across servers through Redis. The key exists while the lock is held and expires by
 * itself after the ttl.
 */
public class RedisLockProvider implements LockProvider {
    private final JedisPooled jedis;
    private final String keyPrefix;
    // The value each thread set for the keys it holds; release deletes a key only while it still
    // holds that value, so a lease that ran out and was taken by another holder is left alone.
    private final ThreadLocal<Map<String, String>> held = ThreadLocal.withInitial(HashMap::new);

    public RedisLockProvider(String host, int port, String password, String keyPrefix) {
        String uri;
        if (password != null && !password.isEmpty()) {
            // Encode password for URI (@ and : must be escaped)
            String enc = URLEncoder.encode(password, StandardCharsets.UTF_8);
            uri = "redis://:" + enc + "@" + host + ":" + port;
        } else {
            uri = "redis://" + host + ":" + port;
        }
        this.jedis = new JedisPooled(uri);
        // Only null falls back to the default prefix; an empty prefix is kept as given.
        this.keyPrefix = keyPrefix == null ? "gmarket:lock:" : keyPrefix;
    }

    @Override
    public boolean tryAcquire(String key, Duration ttl) throws SQLException {
        try {
            String k = keyPrefix + key;
            // The ttl is floored at 100 ms, so a zero or negative Duration still gives a positive
            // PX that expires.
            long px = Math.max(100, ttl.toMillis());
            // SET k v NX PX ttlms
            String token = UUID.randomUUID().toString();
            String res = jedis.set(k, token, SetParams.setParams().nx().px(px));
            // With NX, Redis replies OK only when it set the key. A null reply means another
            // holder has it.
            if (!"OK".equals(res)) return false;
            held.get().put(key, token);
            return true;
        } catch (Exception e) {
            // Client errors are wrapped in SQLException to fit the LockProvider contract.
            throw new SQLException("Redis lock acquire failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void release(String key) throws SQLException {
        try {
            // Compare and delete in one step on the server.
            jedis.eval("if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
                    List.of(keyPrefix + key), List.of(String.valueOf(held.get().remove(key))));
        } catch (Exception e) {
            throw new SQLException("Redis lock release failed: " + e.getMessage(), e);
        }
    }

    /** Closes the connection pool when the plug-in stops. */
    public void close() {
        jedis.close();
    }
}
