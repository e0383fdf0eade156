/*
 * Stores each player's pending money in memory and writes the whole map to a JSON file after every
 * change. A read-write lock guards the map: reads share it, while add, deduct and transfer hold
 * the write lock across both the change and persist. They undo the change when the write fails, so
 * memory and file stay in step. Players without an entry count as zero.
 */
package org.braretec.globalMarketplace.storage.file;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.braretec.globalMarketplace.repo.BalanceRepository;
import org.braretec.globalMarketplace.storage.JsonStore;

public class FileBalanceRepository implements BalanceRepository {
    private final Path file;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Loaded once in the constructor; an empty map is used when the file yields no map.
     */
    private Map<UUID, BigDecimal> pending;

    public FileBalanceRepository(Path file) throws IOException {
        this.file = file;
        Snapshot snap = JsonStore.read(file, Snapshot.class, new Snapshot());
        this.pending = (snap.map != null ? snap.map : new HashMap<>());
    }

    private void persist() throws SQLException {
        // The write lock is reentrant, so callers already holding it can call this; a caller
        // holding only the read lock would block forever, since that lock cannot be upgraded.
        lock.writeLock().lock();
        try {
            Snapshot snap = new Snapshot();
            snap.map = pending;
            try {
                // If this write fails, the caller puts its in-memory change back, so a failed call
                // changes nothing. The IOException is rethrown as SQLException to match the
                // repository interface.
                JsonStore.writeAtomic(file, snap);
            } catch (IOException e) {
                throw new SQLException("Failed to write balances file", e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void addPending(UUID player, BigDecimal amount) throws SQLException {
        lock.writeLock().lock();
        try {
            BigDecimal cur = pending.getOrDefault(player, BigDecimal.ZERO);
            // The amount is added as given, so 10 plus 2.5 stores 12.5, and a negative amount
            // lowers the total.
            pending.put(player, cur.add(amount));
            try { persist(); } catch (SQLException e) { pending.put(player, cur); throw e; }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public BigDecimal getPending(UUID player) throws SQLException {
        lock.readLock().lock();
        try {
            return pending.getOrDefault(player, BigDecimal.ZERO);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public BigDecimal tryDeductPending(UUID player, BigDecimal amount) throws SQLException {
        lock.writeLock().lock();
        try {
            BigDecimal cur = pending.getOrDefault(player, BigDecimal.ZERO);
            if (cur.compareTo(BigDecimal.ZERO) <= 0) return BigDecimal.ZERO; // nothing to deduct
            // Null, zero, negative or too-large requests take the whole balance: with 10 pending,
            // 4 deducts 4 and leaves 6, while 15 or null deducts all 10 and leaves 0; the deducted
            // amount is what gets returned.
            BigDecimal toDeduct = (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0 || amount.compareTo(cur) > 0) ? cur : amount;
            if (toDeduct.compareTo(BigDecimal.ZERO) <= 0) return BigDecimal.ZERO;
            pending.put(player, cur.subtract(toDeduct));
            try { persist(); } catch (SQLException e) { pending.put(player, cur); throw e; }
            return toDeduct;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Optional<BigDecimal> getBalance(UUID player) {
        try {
            return Optional.of(getPending(player));
        } catch (SQLException e) {
            return Optional.empty();
        }
    }

    @Override
    public boolean transferBalance(UUID from, UUID to, BigDecimal amount) {
        lock.writeLock().lock();
        try {
            BigDecimal fromBalance = pending.getOrDefault(from, BigDecimal.ZERO);
            // A sender holding 5 cannot send 8, so false comes back and nothing changes; with
            // enough funds, 5 minus 3 leaves 2 and the receiver gains 3.
            if (fromBalance.compareTo(amount) < 0) return false;
            BigDecimal toBalance = pending.getOrDefault(to, BigDecimal.ZERO);
            pending.put(from, fromBalance.subtract(amount));
            pending.put(to, toBalance.add(amount));
            try {
                persist();
            } catch (SQLException e) {
                // Neither balance keeps the change that could not be saved.
                pending.put(from, fromBalance);
                pending.put(to, toBalance);
                throw e;
            }
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    private static class Snapshot { Map<UUID, BigDecimal> map = new HashMap<>(); }
}
