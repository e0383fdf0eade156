/*
 * Keeps a queue of items owed to players in memory, each with an increasing id, and writes the
 * full list plus the next id to a JSON file after each change. enqueue adds a record, fetch
 * returns copies of a player's oldest records, and deleteById removes one once it is handled. All
 * of this runs under one read-write lock.
 */
package org.braretec.globalMarketplace.storage.file;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.braretec.globalMarketplace.repo.DeliveryQueue;
import org.braretec.globalMarketplace.storage.JsonStore;

public class FileDeliveryQueue implements DeliveryQueue {
    private final Path file;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private long nextId;
    private List<Record> records;

    public FileDeliveryQueue(Path file) throws IOException {
        this.file = file;
        Snapshot snap = JsonStore.read(file, Snapshot.class, new Snapshot());
        this.records = (snap.records != null ? snap.records : new ArrayList<>());
        // A stored counter below 1 is raised to 1; when it is 1 but records exist, counting
        // restarts after the highest id, so ids 4 and 9 give 10.
        this.nextId = Math.max(1L, snap.nextId);
        if (nextId == 1L && !records.isEmpty()) {
            nextId = records.stream().mapToLong(r -> r.id).max().orElse(0L) + 1L;
        }
    }

    private void persist() throws SQLException {
        lock.writeLock().lock();
        try {
            Snapshot snap = new Snapshot();
            snap.records = records;
            snap.nextId = nextId;
            try {
                JsonStore.writeAtomic(file, snap);
            } catch (IOException e) {
                throw new SQLException("Failed to write deliveries file", e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void enqueue(UUID playerUuid, String itemBase64, UUID listingUuid) throws SQLException {
        lock.writeLock().lock();
        try {
            Record r = new Record();
            // The counter is not rolled back when the save fails, so that id is skipped, and ids
            // are never handed out twice within a run.
            r.id = nextId++;
            r.playerUuid = playerUuid;
            r.itemBase64 = itemBase64;
            r.listingUuid = listingUuid;
            records.add(r);
            // A record that could not be saved is not kept, so a retry does not deliver twice.
            try { persist(); } catch (SQLException e) { records.remove(r); throw e; }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public List<Record> fetch(UUID playerUuid, int limit) throws SQLException {
        lock.readLock().lock();
        try {
            return records.stream()
                    .filter(r -> r.playerUuid.equals(playerUuid))
                    .sorted(Comparator.comparingLong(r -> r.id))
                    .limit(Math.max(1, limit))
                    .map(this::copy)
                    .collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void deleteById(long id) throws SQLException {
        lock.writeLock().lock();
        try {
            records.removeIf(r -> r.id == id);
            // Saves even when no record had that id; deleting an unknown id changes nothing else.
            persist();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private Record copy(Record r) {
        Record c = new Record();
        c.id = r.id;
        c.playerUuid = r.playerUuid;
        c.itemBase64 = r.itemBase64;
        c.listingUuid = r.listingUuid;
        return c;
    }

    private static class Snapshot {
        List<Record> records = new ArrayList<>();
        long nextId = 1L;
    }
}
