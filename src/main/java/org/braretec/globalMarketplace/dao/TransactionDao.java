/*
 * Appends transaction records to gm_transactions and reads sales back. log writes the core
 * columns. logExtended also writes a meta column, and if that insert throws SQLException it
 * retries through log without the meta. latestSaleForListing and getRecentSalesByMaterial read
 * rows typed BUY, DIRECT_BUY or AUCTION_SELL, highest id first, and build each Record through map.
 */
package org.braretec.globalMarketplace.dao;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.braretec.globalMarketplace.storage.DatabaseManager;

public class TransactionDao {

    private final DatabaseManager db;

    public TransactionDao(DatabaseManager db) {
        this.db = db;
    }

    public void log(UUID txUuid, UUID listingUuid, UUID buyerUuid, UUID sellerUuid, BigDecimal amount, String type) throws SQLException {
        String sql = "INSERT INTO gm_transactions (tx_uuid, listing_uuid, buyer_uuid, seller_uuid, amount, type) VALUES (?,?,?,?,?,?)";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, txUuid.toString());
            // listingUuid must be non-null because toString is called on it directly. Buyer and
            // seller may be null and are stored as NULL.
            ps.setString(2, listingUuid.toString());
            ps.setString(3, buyerUuid != null ? buyerUuid.toString() : null);
            ps.setString(4, sellerUuid != null ? sellerUuid.toString() : null);
            ps.setBigDecimal(5, amount);
            ps.setString(6, type);
            ps.executeUpdate();
        }
    }

    public void logExtended(UUID txUuid, UUID listingUuid, UUID buyerUuid, UUID sellerUuid, BigDecimal amount, String type, String metaJson) throws SQLException {
        String sqlMeta = "INSERT INTO gm_transactions (tx_uuid, listing_uuid, buyer_uuid, seller_uuid, amount, type, meta) VALUES (?,?,?,?,?,?,?)";
        // The fallback to log runs after this connection has been closed, so log opens a fresh
        // one.
        try (var c = db.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement(sqlMeta)) {
                ps.setString(1, txUuid.toString());
                ps.setString(2, listingUuid.toString());
                ps.setString(3, buyerUuid != null ? buyerUuid.toString() : null);
                ps.setString(4, sellerUuid != null ? sellerUuid.toString() : null);
                ps.setBigDecimal(5, amount);
                ps.setString(6, type);
                ps.setString(7, metaJson);
                ps.executeUpdate();
                // Returning here skips the fallback once the meta insert succeeds.
                return;
            } catch (SQLException e) {
                // fall back to logging without meta
            }
        }
        // Reached only after the meta insert threw. A failure in log itself propagates to the
        // caller.
        log(txUuid, listingUuid, buyerUuid, sellerUuid, amount, type);
    }

    public Record latestSaleForListing(UUID listingUuid) throws SQLException {
        // LIMIT 1 with id DESC picks the most recent matching sale, and the method returns null
        // when the listing has none.
        String sql = "SELECT tx_uuid, listing_uuid, buyer_uuid, seller_uuid, amount, type FROM gm_transactions WHERE listing_uuid=? AND type IN ('BUY','DIRECT_BUY','AUCTION_SELL') ORDER BY id DESC LIMIT 1";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, listingUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return map(rs);
                }
                return null;
            }
        }
    }

    private Record map(ResultSet rs) throws SQLException {
        Record r = new Record();
        r.txUuid = UUID.fromString(rs.getString("tx_uuid"));
        r.listingUuid = UUID.fromString(rs.getString("listing_uuid"));
        String b = rs.getString("buyer_uuid");
        r.buyerUuid = b != null ? UUID.fromString(b) : null;
        String s = rs.getString("seller_uuid");
        r.sellerUuid = s != null ? UUID.fromString(s) : null;
        r.amount = rs.getBigDecimal("amount");
        r.type = rs.getString("type");
        return r;
    }

    /**
     * Plain holder for one transaction row; buyerUuid and sellerUuid are null when the columns are
     * NULL.
     */
    public static class Record {
        public UUID txUuid; public UUID listingUuid; public UUID buyerUuid; public UUID sellerUuid; public BigDecimal amount; public String type; }

    // Recent successful sales; the material argument is not used, so sales of any material are returned
    public java.util.List<Record> getRecentSalesByMaterial(String material, int limit) throws SQLException {
        String sql = "SELECT t.tx_uuid, t.listing_uuid, t.buyer_uuid, t.seller_uuid, t.amount, t.type FROM gm_transactions t WHERE t.type IN ('BUY','DIRECT_BUY','AUCTION_SELL') ORDER BY t.id DESC LIMIT ?";
        java.util.List<Record> out = new java.util.ArrayList<>();
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // A limit below 1 is raised to 1, so at least one sale is requested.
            ps.setInt(1, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(map(rs));
                }
            }
        }
        return out;
    }
}
