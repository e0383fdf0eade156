/*
 * Declares a per-player queue of Base64-encoded items, each linked to a listing, fetched in
 * limited batches and removed by row id.
 */
package org.braretec.globalMarketplace.repo;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public interface DeliveryQueue {
    void enqueue(UUID playerUuid, String itemBase64, UUID listingUuid) throws SQLException;
    List<Record> fetch(UUID playerUuid, int limit) throws SQLException;
    void deleteById(long id) throws SQLException;

    class Record {
        public long id;
        public UUID playerUuid;
        public String itemBase64;
        public UUID listingUuid;
    }
}
