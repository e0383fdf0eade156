package org.braretec.globalMarketplace.storage.file;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.globalMarketplace.dao.LockProvider;

/**
 * Expiring locks that live only in this process: nothing is shared between servers, and all locks
 * are lost on restart.
 */
public class InMemoryLockProvider implements LockProvider {
    private final Map<String, Instant> locks = new ConcurrentHashMap<>();
    // The expiry each thread stored for the keys it holds, so release removes only its own entry.
    private final ThreadLocal<Map<String, Instant>> held = ThreadLocal.withInitial(HashMap::new);

    @Override
    public boolean tryAcquire(String key, Duration ttl) throws SQLException {
        Instant now = Instant.now();
        Instant until = now.plus(ttl);
        // compute is atomic per key, so the check and the claim cannot interleave. An absent or
        // expired entry is replaced. Success means the stored value is this call's own expiry object:
        // another call in the same clock tick has an equal expiry, but not the same object.
        boolean acquired = locks.compute(key, (k, v) -> {
            if (v == null || v.isBefore(now)) {
                return until;
            }
            return v; // still held
        }) == until;
        if (acquired) held.get().put(key, until);
        return acquired;
    }

    @Override
    public void release(String key) throws SQLException {
        // Removes the key only while it still holds this thread's expiry; a lease that ran out and
        // was taken by another caller stays.
        Instant until = held.get().remove(key);
        if (until != null) locks.remove(key, until);
    }
}
