/*
 * Sends each log write to every delegate TransactionLog in list order. A failure in one delegate
 * does not stop the writes to the rest. Reads ask the delegates in the same order and return the
 * first non-null sale. The delegate list is fixed at construction, so list order sets read
 * priority.
 */
package org.braretec.globalMarketplace.repo.adapters;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.braretec.globalMarketplace.repo.TransactionLog;

/**
 * Writes to multiple TransactionLog delegates (best-effort). For reads, tries each delegate until one returns a record.
 */
public class CompositeTransactionLog implements TransactionLog {
    /**
     * A null constructor argument leaves this empty; then writes do nothing and
     * latestSaleForListing returns null.
     */
    private final List<TransactionLog> delegates = new ArrayList<>();

    public CompositeTransactionLog(List<TransactionLog> logs) {
        if (logs != null) delegates.addAll(logs);
    }

    @Override
    public void log(UUID txUuid, UUID listingUuid, UUID buyerUuid, UUID sellerUuid, BigDecimal amount, String type) throws SQLException {
        // Every delegate is tried even after one fails. Only the first SQLException is rethrown,
        // after all attempts, and later ones are dropped.
        SQLException first = null;
        for (TransactionLog d : delegates) {
            try {
                d.log(txUuid, listingUuid, buyerUuid, sellerUuid, amount, type);
            } catch (SQLException e) {
                if (first == null) first = e;
            }
        }
        if (first != null) throw first;
    }

    @Override
    public void logExtended(UUID txUuid, UUID listingUuid, UUID buyerUuid, UUID sellerUuid, BigDecimal amount, String type, String metaJson) throws SQLException {
        SQLException first = null;
        for (TransactionLog d : delegates) {
            try {
                d.logExtended(txUuid, listingUuid, buyerUuid, sellerUuid, amount, type, metaJson);
            } catch (SQLException e) {
                if (first == null) first = e;
            }
        }
        if (first != null) throw first;
    }

    @Override
    public SaleRecord latestSaleForListing(UUID listingUuid) throws SQLException {
        // An exception is thrown only when no delegate returns a record, and it is the last one
        // caught. If A throws and B returns a record, the record is returned. If A throws and B
        // returns null, A's exception is thrown.
        SQLException last = null;
        for (TransactionLog d : delegates) {
            try {
                SaleRecord s = d.latestSaleForListing(listingUuid);
                if (s != null) return s;
            } catch (SQLException e) {
                last = e;
            }
        }
        if (last != null) throw last;
        return null;
    }
}
