/*
 * Implements DeliveryQueue by forwarding each call to a DeliveryDao. SQLExceptions pass through
 * unchanged. fetch converts DAO rows into the interface's own Record type so callers depend only
 * on the repo package.
 */
package org.braretec.globalMarketplace.repo.adapters;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.braretec.globalMarketplace.dao.DeliveryDao;
import org.braretec.globalMarketplace.repo.DeliveryQueue;

public class JdbcDeliveryQueue implements DeliveryQueue {
    private final DeliveryDao delegate;
    public JdbcDeliveryQueue(DeliveryDao delegate) {
        this.delegate = delegate;
    }

    @Override
    public void enqueue(UUID playerUuid, String itemBase64, UUID listingUuid) throws SQLException {
        delegate.enqueue(playerUuid, itemBase64, listingUuid);
    }

    @Override
    public List<Record> fetch(UUID playerUuid, int limit) throws SQLException {
        // Copies each DAO row into a new Record, keeping DAO order and count. No rows gives an
        // empty list, not null. The list is sized to the row count up front.
        List<DeliveryDao.Record> rows = delegate.fetch(playerUuid, limit);
        List<Record> out = new ArrayList<>(rows.size());
        for (DeliveryDao.Record r : rows) {
            Record m = new Record();
            m.id = r.id;
            m.playerUuid = r.playerUuid;
            m.itemBase64 = r.itemBase64;
            m.listingUuid = r.listingUuid;
            out.add(m);
        }
        return out;
    }

    @Override
    public void deleteById(long id) throws SQLException {
        delegate.deleteById(id);
    }
}
