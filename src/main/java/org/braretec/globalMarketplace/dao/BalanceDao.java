/*
 * Keeps a per-player pending amount in gm_balances. addPending adds to it, getPending reads it,
 * and tryDeductPending removes part or all of it while the row is locked. Each method borrows its
 * own connection from the DatabaseManager and closes it before returning.
 */
package org.braretec.globalMarketplace.dao;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.braretec.globalMarketplace.storage.DatabaseManager;

public class BalanceDao {

    private final DatabaseManager db;

    public BalanceDao(DatabaseManager db) {
        this.db = db;
    }

    public void addPending(UUID player, BigDecimal amount) throws SQLException {
        // The upsert relies on player_uuid being a unique key: the first call inserts the row with
        // the amount, and later calls add to the stored value, e.g. 5 then 3 leaves 8.
        String upsert = "INSERT INTO gm_balances (player_uuid, pending) VALUES (?, ?) " +
                "ON DUPLICATE KEY UPDATE pending = pending + VALUES(pending)";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(upsert)) {
            ps.setString(1, player.toString());
            ps.setBigDecimal(2, amount);
            ps.executeUpdate();
        }
    }

    public BigDecimal getPending(UUID player) throws SQLException {
        String sql = "SELECT pending FROM gm_balances WHERE player_uuid = ?";
        try (var c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    BigDecimal v = rs.getBigDecimal(1);
                    // A row whose pending column is SQL NULL reads as zero, the same as a player
                    // with no row at all.
                    return v == null ? BigDecimal.ZERO : v;
                }
                return BigDecimal.ZERO;
            }
        }
    }

    /**
     * Returns the amount actually removed. That is the requested amount when it is positive and no
     * more than the balance, otherwise the whole balance, and zero when nothing is pending.
     */
    public BigDecimal tryDeductPending(UUID player, BigDecimal amount) throws SQLException {
        try (var c = db.getConnection()) {
            boolean oldAuto = c.getAutoCommit();
            // Autocommit is off so the FOR UPDATE row lock stays held until commit. Two concurrent
            // deductions therefore cannot both read the same balance and both subtract from it.
            c.setAutoCommit(false);
            try {
                BigDecimal pending = BigDecimal.ZERO;
                String sel = "SELECT pending FROM gm_balances WHERE player_uuid = ? FOR UPDATE";
                try (PreparedStatement ps = c.prepareStatement(sel)) {
                    ps.setString(1, player.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            pending = rs.getBigDecimal(1);
                        }
                        if (pending == null) pending = BigDecimal.ZERO;
                    }
                }
                if (pending.compareTo(BigDecimal.ZERO) <= 0) {
                    c.rollback();
                    // Autocommit is restored on every exit path so the connection goes back in its
                    // original mode.
                    c.setAutoCommit(oldAuto);
                    return BigDecimal.ZERO;
                }
                // Worked cases with pending 10: amount 4 deducts 4; amount 15 deducts 10; amount
                // null, 0 or -2 also deducts 10.
                BigDecimal toDeduct = amount != null && amount.compareTo(BigDecimal.ZERO) > 0 && amount.compareTo(pending) <= 0
                        ? amount : pending;
                if (toDeduct.compareTo(BigDecimal.ZERO) <= 0) {
                    c.rollback();
                    c.setAutoCommit(oldAuto);
                    return BigDecimal.ZERO;
                }
                String upd = "UPDATE gm_balances SET pending = pending - ? WHERE player_uuid = ?";
                try (PreparedStatement ps = c.prepareStatement(upd)) {
                    ps.setBigDecimal(1, toDeduct);
                    ps.setString(2, player.toString());
                    ps.executeUpdate();
                }
                c.commit();
                c.setAutoCommit(oldAuto);
                return toDeduct;
            } catch (SQLException ex) {
                // Any SQL failure undoes the partial work and restores autocommit before the
                // exception reaches the caller.
                c.rollback();
                c.setAutoCommit(oldAuto);
                throw ex;
            }
        }
    }
}
