package org.braretec.globalMarketplace.storage.file;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.globalMarketplace.dao.LockProvider;

/**
 * Expiring locks that live only in this process: nothing is shared between servers, and all locks
 * are lost on restart.
 */
public class InMemoryLockProvider implements LockProvider {
    private final Map<String, Instant> locks = new ConcurrentHashMap<>();

    @Override
    public boolean tryAcquire(String key, Duration ttl) throws SQLException {
        Instant now = Instant.now();
        Instant until = now.plus(ttl);
        // compute is atomic per key, so the check and the claim cannot interleave. An absent or
        // expired entry is replaced. Success means the stored value equals this call's own expiry.
        return locks.compute(key, (k, v) -> {
            if (v == null || v.isBefore(now)) {
                return until;
            }
            return v; // still held
        }).equals(until);
    }

    @Override
    public void release(String key) throws SQLException {
        // Removes the key whoever holds it.
        locks.remove(key);
    }
}
