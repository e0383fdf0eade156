/*
 * Implements TransactionLog on a TransactionDao. Writes are forwarded directly. The latest-sale
 * lookup copies the DAO's record into the interface's SaleRecord.
 */
package org.braretec.globalMarketplace.repo.adapters;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.UUID;

import org.braretec.globalMarketplace.dao.TransactionDao;
import org.braretec.globalMarketplace.repo.TransactionLog;

public class JdbcTransactionLog implements TransactionLog {
    private final TransactionDao delegate;
    public JdbcTransactionLog(TransactionDao delegate) {
        this.delegate = delegate;
    }

    @Override
    public void log(UUID txUuid, UUID listingUuid, UUID buyerUuid, UUID sellerUuid, BigDecimal amount, String type) throws SQLException {
        delegate.log(txUuid, listingUuid, buyerUuid, sellerUuid, amount, type);
    }

    /**
     * Overrides the interface default so metaJson reaches the DAO instead of being dropped.
     */
    @Override
    public void logExtended(UUID txUuid, UUID listingUuid, UUID buyerUuid, UUID sellerUuid, BigDecimal amount, String type, String metaJson) throws SQLException {
        delegate.logExtended(txUuid, listingUuid, buyerUuid, sellerUuid, amount, type, metaJson);
    }

    @Override
    public SaleRecord latestSaleForListing(UUID listingUuid) throws SQLException {
        TransactionDao.Record r = delegate.latestSaleForListing(listingUuid);
        // A missing sale stays null. CompositeTransactionLog takes null as a signal to ask its
        // next delegate.
        if (r == null) return null;
        // Each field is copied one by one into a new SaleRecord, so callers never see the DAO
        // record type.
        SaleRecord s = new SaleRecord();
        s.txUuid = r.txUuid;
        s.listingUuid = r.listingUuid;
        s.buyerUuid = r.buyerUuid;
        s.sellerUuid = r.sellerUuid;
        s.amount = r.amount;
        s.type = r.type;
        return s;
    }
}
