package org.braretec.globalMarketplace.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.braretec.globalMarketplace.storage.DatabaseManager;

/**
 * Lease lock in the database: one row per key, valid until released or until its expiry passes.
 */
public class LockDao implements LockProvider {

    private final DatabaseManager db;
    // The expiry each thread wrote for the keys it holds; release deletes a row only while it still
    // carries that expiry, so a lease that ran out and was taken by another holder is left alone.
    private final ThreadLocal<Map<String, Timestamp>> held = ThreadLocal.withInitial(HashMap::new);

    public LockDao(DatabaseManager db) {
        this.db = db;
    }

    @Override
    public boolean tryAcquire(String key, Duration ttl) throws SQLException {
        // The expiry uses the JVM clock, but cleanup compares against the database clock, so the
        // two need to roughly agree.
        // Whole seconds, as the TIMESTAMP column stores them, so release can match the row.
        Timestamp until = Timestamp.from(Instant.now().plus(ttl).truncatedTo(ChronoUnit.SECONDS));
        try (Connection c = db.getConnection()) {
            c.setAutoCommit(false);
            try {
                // cleanup expired lock with same key
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM gm_locks WHERE resource_key=? AND (locked_until IS NULL OR locked_until < CURRENT_TIMESTAMP)")) {
                    ps.setString(1, key);
                    ps.executeUpdate();
                }
                // try insert
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO gm_locks(resource_key, locked_until) VALUES (?, ?)") ) {
                    ps.setString(1, key);
                    ps.setTimestamp(2, until);
                    ps.executeUpdate();
                }
                c.commit();
                held.get().put(key, until);
                return true;
            } catch (SQLException ex) {
                c.rollback();
                return false;
            } finally {
                // Autocommit is always set back to true, whatever it was before.
                c.setAutoCommit(true);
            }
        }
    }

    @Override
    public void release(String key) throws SQLException {
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM gm_locks WHERE resource_key=? AND locked_until=?")) {
            ps.setString(1, key);
            ps.setTimestamp(2, held.get().remove(key));
            ps.executeUpdate();
        }
    }
}
