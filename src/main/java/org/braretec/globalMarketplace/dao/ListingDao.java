/*
 * Reads and writes marketplace listings in gm_listings. createListing inserts a row and writes the
 * generated id back into the Listing. getByUuid and the find methods load rows through map.
 * updateStatus, tryUpdateStatusIf and updateBid change columns of the row matched by uuid. Each
 * call uses its own connection from the DatabaseManager.
 */
package org.braretec.globalMarketplace.dao;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.model.ListingStatus;
import org.braretec.globalMarketplace.model.ListingType;
import org.braretec.globalMarketplace.storage.DatabaseManager;

public class ListingDao {

    private final DatabaseManager db;

    public ListingDao(DatabaseManager db) {
        this.db = db;
    }

    public void createListing(Listing listing) throws SQLException {
        String sql = "INSERT INTO gm_listings (uuid, seller_uuid, item, type, price, current_bid, bidder_uuid, created_at, expires_at, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, listing.getUuid().toString());
            ps.setString(2, listing.getSellerUuid().toString());
            ps.setString(3, listing.getItemSerialized());
            ps.setString(4, listing.getType().name());
            ps.setBigDecimal(5, listing.getPrice());
            // Nullable columns are bound with setNull and an explicit SQL type rather than passing
            // a null object.
            if (listing.getCurrentBid() != null) ps.setBigDecimal(6, listing.getCurrentBid()); else ps.setNull(6, Types.DECIMAL);
            if (listing.getBidderUuid() != null) ps.setString(7, listing.getBidderUuid().toString()); else ps.setNull(7, Types.CHAR);
            // A listing without a creation time is stamped with the JVM's current time.
            ps.setTimestamp(8, Timestamp.from(listing.getCreatedAt() != null ? listing.getCreatedAt() : Instant.now()));
            // A null expiry is stored as NULL. The expiry queries filter on expires_at IS NOT
            // NULL, so such listings are never returned as expired.
            if (listing.getExpiresAt() != null) ps.setTimestamp(9, Timestamp.from(listing.getExpiresAt())); else ps.setNull(9, Types.TIMESTAMP);
            ps.setString(10, listing.getStatus().name());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // If the driver returns no generated key, the listing's id is left as it was.
                if (rs.next()) listing.setId(rs.getLong(1));
            }
        }
    }

    public Optional<Listing> getByUuid(UUID uuid) throws SQLException {
        String sql = "SELECT * FROM gm_listings WHERE uuid=?";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(map(rs));
                return Optional.empty();
            }
        }
    }

    public boolean updateStatus(UUID uuid, ListingStatus status) throws SQLException {
        String sql = "UPDATE gm_listings SET status=? WHERE uuid=?";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, status.name());
            ps.setString(2, uuid.toString());
            // The result is true only when the update counted at least one row, and false when no
            // listing has that uuid.
            return ps.executeUpdate() > 0;
        }
    }

    public boolean tryUpdateStatusIf(UUID uuid, ListingStatus expectedCurrent, ListingStatus newStatus) throws SQLException {
        // The status condition makes the check and the write one statement. Example: two callers
        // race with tryUpdateStatusIf(u, ACTIVE, SOLD); the first changes the row and gets true,
        // and the second finds SOLD and gets false.
        String sql = "UPDATE gm_listings SET status=? WHERE uuid=? AND status=?";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, newStatus.name());
            ps.setString(2, uuid.toString());
            ps.setString(3, expectedCurrent.name());
            return ps.executeUpdate() > 0;
        }
    }

    public boolean updateBid(UUID uuid, BigDecimal bid, UUID bidder) throws SQLException {
        String sql = "UPDATE gm_listings SET current_bid=?, bidder_uuid=? WHERE uuid=?";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // Passing null for both bid and bidder stores NULL in both columns, clearing the bid.
            if (bid != null) ps.setBigDecimal(1, bid); else ps.setNull(1, Types.DECIMAL);
            if (bidder != null) ps.setString(2, bidder.toString()); else ps.setNull(2, Types.CHAR);
            ps.setString(3, uuid.toString());
            return ps.executeUpdate() > 0;
        }
    }

    public List<Listing> findActive(int limit, int offset) throws SQLException {
        // Newest listings come first, with offset paging; limit 20 with offset 40 returns the
        // third page of twenty.
        String sql = "SELECT * FROM gm_listings WHERE status='ACTIVE' ORDER BY created_at DESC LIMIT ? OFFSET ?";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, limit);
            ps.setInt(2, offset);
            try (ResultSet rs = ps.executeQuery()) {
                List<Listing> out = new ArrayList<>();
                while (rs.next()) out.add(map(rs));
                return out;
            }
        }
    }

    public List<Listing> findExpiredActiveAuctions(Instant now, int limit) throws SQLException {
        // Ordering by expires_at ascending means a limited batch takes the most overdue auctions
        // first.
        String sql = "SELECT * FROM gm_listings WHERE status='ACTIVE' AND type='AUCTION' AND expires_at IS NOT NULL AND expires_at <= ? ORDER BY expires_at ASC LIMIT ?";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.from(now));
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                List<Listing> out = new ArrayList<>();
                while (rs.next()) out.add(map(rs));
                return out;
            }
        }
    }

    // Any ACTIVE listing past expiry
    public List<Listing> findExpiredActiveAny(Instant now, int limit) throws SQLException {
        // This is the same query as the auction version without the type filter, so non-auction
        // listings past expiry are included.
        String sql = "SELECT * FROM gm_listings WHERE status='ACTIVE' AND expires_at IS NOT NULL AND expires_at <= ? ORDER BY expires_at ASC LIMIT ?";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.from(now));
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                List<Listing> out = new ArrayList<>();
                while (rs.next()) out.add(map(rs));
                return out;
            }
        }
    }

    public boolean deleteByUuid(UUID uuid) throws SQLException {
        String sql = "DELETE FROM gm_listings WHERE uuid=?";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            return ps.executeUpdate() > 0;
        }
    }

    // Recent SOLD listings (global)
    public List<Listing> findRecentSoldListings(int limit) throws SQLException {
        // Ordering is by id descending, which reflects insertion order of the listing, not the
        // time it was sold.
        String sql = "SELECT * FROM gm_listings WHERE status='SOLD' ORDER BY id DESC LIMIT ?";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                List<Listing> out = new ArrayList<>();
                while (rs.next()) out.add(map(rs));
                return out;
            }
        }
    }

    /**
     * Column names here must match the table. ListingType.valueOf and ListingStatus.valueOf throw
     * IllegalArgumentException for unknown strings, and UUID.fromString throws on a malformed
     * uuid.
     */
    private Listing map(ResultSet rs) throws SQLException {
        Listing l = new Listing();
        l.setId(rs.getLong("id"));
        l.setUuid(UUID.fromString(rs.getString("uuid")));
        l.setSellerUuid(UUID.fromString(rs.getString("seller_uuid")));
        l.setItemSerialized(rs.getString("item"));
        l.setType(ListingType.valueOf(rs.getString("type")));
        l.setPrice(rs.getBigDecimal("price"));
        BigDecimal cb = rs.getBigDecimal("current_bid");
        // wasNull separates a SQL NULL bid from a stored value, so a missing bid maps to null.
        l.setCurrentBid(rs.wasNull() ? null : cb);
        String bidder = rs.getString("bidder_uuid");
        l.setBidderUuid(bidder == null ? null : UUID.fromString(bidder));
        Timestamp created = rs.getTimestamp("created_at");
        l.setCreatedAt(created != null ? created.toInstant() : null);
        Timestamp expires = rs.getTimestamp("expires_at");
        l.setExpiresAt(expires != null ? expires.toInstant() : null);
        l.setStatus(ListingStatus.valueOf(rs.getString("status")));
        return l;
    }
}
