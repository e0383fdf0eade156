/*
 * Keeps marketplace listings in memory keyed by their UUID and writes the whole map to a JSON file
 * after each change. Writers hold the write lock across the change and persist, while queries
 * share the read lock and filter, sort and page the map's values. tryUpdateStatusIf acts as a
 * compare-and-set, so only one caller can move a listing out of a given state. The expiry queries
 * return active listings whose end time has passed.
 */
package org.braretec.globalMarketplace.storage.file;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.model.ListingStatus;
import org.braretec.globalMarketplace.model.ListingType;
import org.braretec.globalMarketplace.repo.ListingRepository;
import org.braretec.globalMarketplace.storage.JsonStore;

public class FileListingRepository implements ListingRepository {
    private final Path file;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Listing objects here are shared: queries return these same instances, not copies, so changes
     * made to them reach this map but are written only by the next persist.
     */
    private Map<UUID, Listing> listings;

    public FileListingRepository(Path file) throws IOException {
        this.file = file;
        ListingsSnapshot snap = JsonStore.read(file, ListingsSnapshot.class, new ListingsSnapshot());
        this.listings = (snap.map != null ? snap.map : new HashMap<>());
    }

    private void persist() throws SQLException {
        // The reentrant write lock lets the write methods call this while already locked; it must
        // not be called under the read lock, which cannot be upgraded.
        lock.writeLock().lock();
        try {
            ListingsSnapshot snap = new ListingsSnapshot();
            snap.map = listings;
            try {
                JsonStore.writeAtomic(file, snap);
            } catch (IOException e) {
                throw new SQLException("Failed to write listings file", e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void createListing(Listing listing) throws SQLException {
        lock.writeLock().lock();
        try {
            // The new id is one more than the highest existing id, so ids 3 and 7 give 8 and an
            // empty store gives 1; the id is set on the listing passed in.
            listing.setId(listings.values().stream().mapToLong(Listing::getId).max().orElse(0) + 1);
            // A listing whose UUID is already present replaces the stored one.
            listings.put(listing.getUuid(), listing);
            persist();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Optional<Listing> getByUuid(UUID uuid) throws SQLException {
        lock.readLock().lock();
        try {
            return Optional.ofNullable(listings.get(uuid));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean updateStatus(UUID uuid, ListingStatus status) throws SQLException {
        lock.writeLock().lock();
        try {
            Listing l = listings.get(uuid);
            if (l == null) return false;
            l.setStatus(status);
            persist();
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean tryUpdateStatusIf(UUID uuid, ListingStatus expectedCurrent, ListingStatus newStatus) throws SQLException {
        lock.writeLock().lock();
        try {
            Listing l = listings.get(uuid);
            if (l == null) return false;
            // Only a listing in the expected state is moved, so two callers racing to change
            // ACTIVE to SOLD get true once and false once.
            if (l.getStatus() != expectedCurrent) return false;
            l.setStatus(newStatus);
            // A change that could not be saved is undone, so the caller's failure holds.
            try { persist(); } catch (SQLException e) { l.setStatus(expectedCurrent); throw e; }
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean updateBid(UUID uuid, BigDecimal bid, UUID bidder) throws SQLException {
        lock.writeLock().lock();
        try {
            Listing l = listings.get(uuid);
            if (l == null) return false;
            l.setCurrentBid(bid);
            l.setBidderUuid(bidder);
            persist();
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public List<Listing> findActive(int limit, int offset) throws SQLException {
        lock.readLock().lock();
        try {
            List<Listing> active = listings.values().stream()
                    .filter(l -> l.getStatus() == ListingStatus.ACTIVE && (l.getExpiresAt() == null || l.getExpiresAt().isAfter(Instant.now())))
                    .sorted(Comparator.comparing(Listing::getExpiresAt, Comparator.nullsLast(Comparator.naturalOrder())))
                    .collect(Collectors.toList());
            // An offset past the end gives an empty list; for example, 25 active listings with
            // limit 10 and offset 20 return items 20 to 24.
            int from = Math.min(offset, active.size());
            int to = Math.min(from + limit, active.size());
            // Copying the page detaches it from the sorted list, though the listings inside are
            // still the stored ones.
            return new ArrayList<>(active.subList(from, to));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<Listing> findExpiredActiveAuctions(Instant now, int limit) throws SQLException {
        lock.readLock().lock();
        try {
            return listings.values().stream()
                    .filter(l -> l.getStatus() == ListingStatus.ACTIVE &&
                            l.getExpiresAt() != null &&
                            !l.getExpiresAt().isAfter(now) &&
                            l.getType() == ListingType.AUCTION)
                    .sorted(Comparator.comparing(Listing::getExpiresAt, Comparator.nullsLast(Comparator.naturalOrder())))
                    .limit(limit)
                    .collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<Listing> findExpiredActiveAny(Instant now, int limit) throws SQLException {
        lock.readLock().lock();
        try {
            // Same as the auction query but for every listing type.
            return listings.values().stream()
                    .filter(l -> l.getStatus() == ListingStatus.ACTIVE &&
                            l.getExpiresAt() != null &&
                            !l.getExpiresAt().isAfter(now))
                    .sorted(Comparator.comparing(Listing::getExpiresAt, Comparator.nullsLast(Comparator.naturalOrder())))
                    .limit(limit)
                    .collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean deleteByUuid(UUID uuid) throws SQLException {
        lock.writeLock().lock();
        try {
            boolean existed = listings.remove(uuid) != null;
            // Unknown UUIDs return false without touching the file.
            if (existed) persist();
            return existed;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public List<Listing> findRecentSoldListings(int limit) throws SQLException {
        lock.readLock().lock();
        try {
            return listings.values().stream()
                    .filter(l -> l.getStatus() == ListingStatus.SOLD)
                    .sorted(Comparator.comparing(Listing::getId).reversed())
                    .limit(limit)
                    .collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }

    private static class ListingsSnapshot { Map<UUID, Listing> map = new HashMap<>(); }
}
