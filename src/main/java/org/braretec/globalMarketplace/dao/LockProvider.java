/*
 * Abstraction for named locks with a time-to-live: tryAcquire reports whether the key was taken,
 * and release frees it.
 */
package org.braretec.globalMarketplace.dao;

import java.sql.SQLException;
import java.time.Duration;

public interface LockProvider {
    boolean tryAcquire(String key, Duration ttl) throws SQLException;
    void release(String key) throws SQLException;
}
