/*
 * Declares the transaction log. It records a transaction and looks up the latest sale for a
 * listing. logExtended also takes a metadata JSON string. Its default forwards to log and drops
 * the metadata.
 */
package org.braretec.globalMarketplace.repo;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.UUID;

public interface TransactionLog {
    void log(UUID txUuid, UUID listingUuid, UUID buyerUuid, UUID sellerUuid, BigDecimal amount, String type) throws SQLException;
    SaleRecord latestSaleForListing(UUID listingUuid) throws SQLException;

    // Optional metadata variant; default delegates to base log
    default void logExtended(UUID txUuid, UUID listingUuid, UUID buyerUuid, UUID sellerUuid, BigDecimal amount, String type, String metaJson) throws SQLException {
        // default: ignore metadata, store basic record
        log(txUuid, listingUuid, buyerUuid, sellerUuid, amount, type);
    }

    /**
     * Plain mutable field holder returned by latestSaleForListing. JdbcTransactionLog fills it by
     * copying a DAO row field by field.
     */
    class SaleRecord {
        public UUID txUuid;
        public UUID listingUuid;
        public UUID buyerUuid;
        public UUID sellerUuid;
        public BigDecimal amount;
        public String type;
    }
}
