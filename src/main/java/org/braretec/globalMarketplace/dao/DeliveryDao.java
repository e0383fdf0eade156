/*
 * Queues serialized items for players in gm_deliveries. enqueue adds a row, fetch reads a player's
 * rows in ascending id order, and deleteById removes one row by its id. map turns each result row
 * into a Record.
 */
package org.braretec.globalMarketplace.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.braretec.globalMarketplace.storage.DatabaseManager;

public class DeliveryDao {

    private final DatabaseManager db;

    public DeliveryDao(DatabaseManager db) {
        this.db = db;
    }

    public void enqueue(UUID playerUuid, String itemBase64, UUID listingUuid) throws SQLException {
        String sql = "INSERT INTO gm_deliveries (player_uuid, item, listing_uuid, created_at) VALUES (?,?,?,NOW())";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, itemBase64);
            // listing_uuid is stored as NULL when the delivery is not tied to a listing, and map
            // turns it back into null.
            ps.setString(3, listingUuid != null ? listingUuid.toString() : null);
            ps.executeUpdate();
        }
    }

    public List<Record> fetch(UUID playerUuid, int limit) throws SQLException {
        // Ascending id order returns the lowest ids first, and the LIMIT caps how many come back
        // per call.
        String sql = "SELECT id, player_uuid, item, listing_uuid FROM gm_deliveries WHERE player_uuid=? ORDER BY id ASC LIMIT ?";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            // A limit below 1 is raised to 1, so 0 or -5 still fetches one row.
            ps.setInt(2, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                List<Record> out = new ArrayList<>();
                while (rs.next()) out.add(map(rs));
                return out;
            }
        }
    }

    public void deleteById(long id) throws SQLException {
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM gm_deliveries WHERE id=?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
    }

    private Record map(ResultSet rs) throws SQLException {
        Record r = new Record();
        r.id = rs.getLong("id");
        r.playerUuid = UUID.fromString(rs.getString("player_uuid"));
        r.itemBase64 = rs.getString("item");
        String lu = rs.getString("listing_uuid");
        r.listingUuid = lu == null ? null : UUID.fromString(lu);
        return r;
    }

    /**
     * Mutable holder for one row. itemBase64 is the item column's string exactly as stored, and
     * listingUuid may be null.
     */
    public static class Record {
        public long id; public UUID playerUuid; public String itemBase64; public UUID listingUuid; }
}
