/*
 * Keeps a list of marketplace transactions in memory and mirrors it to a single JSON file. The
 * constructor loads the saved snapshot once. Each logging call appends an entry and then rewrites
 * the whole list through persist, all under the write lock, while latestSaleForListing scans under
 * the read lock. Because the lock is reentrant, persist can take the write lock again while a
 * logging call already holds it.
 */
package org.braretec.globalMarketplace.storage.file;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.braretec.globalMarketplace.repo.TransactionLog;
import org.braretec.globalMarketplace.storage.JsonStore;

public class FileTransactionLog implements TransactionLog {
    private final Path file;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * The stored shape of one record: meta holds the raw JSON string given to logExtended and is
     * null for entries added through log.
     */
    private static class Entry { UUID txUuid; UUID listingUuid; UUID buyerUuid; UUID sellerUuid; BigDecimal amount; String type; String meta; }
    /**
     * The top-level object read from and written to the file.
     */
    private static class Snapshot { List<Entry> entries = new ArrayList<>(); }

    private List<Entry> entries;

    public FileTransactionLog(Path file) throws IOException {
        this.file = file;
        Snapshot snap = JsonStore.read(file, Snapshot.class, new Snapshot());
        // A file whose entries field is missing or null yields an empty list, so later appends
        // never run into a null list.
        this.entries = snap.entries != null ? snap.entries : new ArrayList<>();
    }

    private void persist() throws SQLException {
        lock.writeLock().lock();
        try {
            Snapshot snap = new Snapshot();
            // The live list is written as it is, not a copy, and the write lock keeps it from
            // changing during the write.
            snap.entries = this.entries;
            try {
                JsonStore.writeAtomic(file, snap);
            } catch (IOException e) {
                // I/O failures are rethrown as SQLException, which is the checked exception the
                // TransactionLog methods declare.
                throw new SQLException("Failed to write transactions file", e);
            }
        } finally { lock.writeLock().unlock(); }
    }

    @Override
    public void log(UUID txUuid, UUID listingUuid, UUID buyerUuid, UUID sellerUuid, BigDecimal amount, String type) throws SQLException {
        lock.writeLock().lock();
        try {
            Entry e = new Entry();
            e.txUuid = txUuid; e.listingUuid = listingUuid; e.buyerUuid = buyerUuid; e.sellerUuid = sellerUuid; e.amount = amount; e.type = type; e.meta = null;
            entries.add(e);
            persist();
        } finally { lock.writeLock().unlock(); }
    }

    @Override
    public void logExtended(UUID txUuid, UUID listingUuid, UUID buyerUuid, UUID sellerUuid, BigDecimal amount, String type, String metaJson) throws SQLException {
        lock.writeLock().lock();
        try {
            Entry e = new Entry();
            e.txUuid = txUuid; e.listingUuid = listingUuid; e.buyerUuid = buyerUuid; e.sellerUuid = sellerUuid; e.amount = amount; e.type = type; e.meta = metaJson;
            entries.add(e);
            persist();
        } finally { lock.writeLock().unlock(); }
    }

    @Override
    public SaleRecord latestSaleForListing(UUID listingUuid) throws SQLException {
        lock.readLock().lock();
        try {
            // The scan runs from the newest entry back, so the first match is the most recent sale
            // for the listing. Entries of other types are skipped, and null is returned when
            // nothing matches.
            for (int i = entries.size() - 1; i >= 0; i--) {
                Entry e = entries.get(i);
                if (e.listingUuid.equals(listingUuid) && ("BUY".equals(e.type) || "DIRECT_BUY".equals(e.type) || "AUCTION_SELL".equals(e.type))) {
                    TransactionLog.SaleRecord s = new TransactionLog.SaleRecord();
                    s.txUuid = e.txUuid; s.listingUuid = e.listingUuid; s.buyerUuid = e.buyerUuid; s.sellerUuid = e.sellerUuid; s.amount = e.amount; s.type = e.type;
                    return s;
                }
            }
            return null;
        } finally { lock.readLock().unlock(); }
    }
}
