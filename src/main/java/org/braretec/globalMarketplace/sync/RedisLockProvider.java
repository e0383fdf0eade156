package org.braretec.globalMarketplace.sync;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;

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
            String res = jedis.set(k, "1", SetParams.setParams().nx().px(px));
            // With NX, Redis replies OK only when it set the key. A null reply means another
            // holder has it.
            return "OK".equals(res);
        } catch (Exception e) {
            // Client errors are wrapped in SQLException to fit the LockProvider contract.
            throw new SQLException("Redis lock acquire failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void release(String key) throws SQLException {
        try {
            jedis.del(keyPrefix + key);
        } catch (Exception e) {
            throw new SQLException("Redis lock release failed: " + e.getMessage(), e);
        }
    }
}
