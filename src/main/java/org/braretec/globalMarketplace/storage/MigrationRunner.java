/*
 * Creates the storage schema in a MySQL-style database: tables for listings, pending balances,
 * transactions, locks and a delivery queue, plus an optional meta column on transactions. Every
 * statement goes through one connection and statement that are closed on exit. Each table is
 * created only if missing, so calling runMigrations again leaves existing tables and their data as
 * they are.
 */
package org.braretec.globalMarketplace.storage;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MigrationRunner {
    public static void runMigrations(DatabaseManager db) throws SQLException {
        // Any SQLException from a CREATE stops the remaining statements and reaches the caller;
        // tables created before it are not removed here.
        try (Connection conn = db.getConnection(); Statement st = conn.createStatement()) {
            // Money columns are DECIMAL(19,2), so amounts keep two fractional digits; status
            // starts as ACTIVE and created_at as the insert time when not given.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS gm_listings (" +
                    "id BIGINT PRIMARY KEY AUTO_INCREMENT," +
                    "uuid CHAR(36) NOT NULL UNIQUE," +
                    "seller_uuid CHAR(36) NOT NULL," +
                    "item LONGTEXT NOT NULL," +
                    "type ENUM('FIXED','AUCTION','DIRECT') NOT NULL," +
                    "price DECIMAL(19,2) NOT NULL," +
                    "current_bid DECIMAL(19,2) NULL," +
                    "bidder_uuid CHAR(36) NULL," +
                    "created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                    "expires_at TIMESTAMP NULL," +
                    "status ENUM('ACTIVE','SOLD','CANCELLED','EXPIRED') NOT NULL DEFAULT 'ACTIVE'" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

            // One row per player holding a pending amount that defaults to zero.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS gm_balances (" +
                    "player_uuid CHAR(36) PRIMARY KEY," +
                    "pending DECIMAL(19,2) NOT NULL DEFAULT 0" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

            // Each row records one money movement tied to a listing; buyer and seller may be null,
            // and tx_uuid must be unique, so the same transaction id cannot be inserted twice.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS gm_transactions (" +
                    "id BIGINT PRIMARY KEY AUTO_INCREMENT," +
                    "tx_uuid CHAR(36) NOT NULL UNIQUE," +
                    "listing_uuid CHAR(36) NOT NULL," +
                    "buyer_uuid CHAR(36) NULL," +
                    "seller_uuid CHAR(36) NULL," +
                    "amount DECIMAL(19,2) NOT NULL," +
                    "type ENUM('BUY','DIRECT_BUY','AUCTION_SELL','BID','REFUND','PAYOUT','CANCEL','ROLLBACK') NOT NULL," +
                    "created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

            // Add the optional meta column, falling back to plain ADD COLUMN where IF NOT EXISTS is unsupported
            try {
                // Errors from either form are swallowed, and the remaining tables are still
                // created afterwards.
                st.executeUpdate("ALTER TABLE gm_transactions ADD COLUMN IF NOT EXISTS meta LONGTEXT NULL");
            } catch (SQLException ignored) {
                try { st.executeUpdate("ALTER TABLE gm_transactions ADD COLUMN meta LONGTEXT NULL"); } catch (SQLException e2) { /* already exists or not supported */ }
            }

            // Create locks table
            st.executeUpdate("CREATE TABLE IF NOT EXISTS gm_locks (" +
                    "resource_key VARCHAR(128) PRIMARY KEY," +
                    "locked_until TIMESTAMP NULL" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

            // Create a delivery queue table
            st.executeUpdate("CREATE TABLE IF NOT EXISTS gm_deliveries (" +
                    "id BIGINT PRIMARY KEY AUTO_INCREMENT," +
                    "player_uuid CHAR(36) NOT NULL," +
                    "item LONGTEXT NOT NULL," +
                    "listing_uuid CHAR(36) NULL," +
                    "created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
        }
    }
}
