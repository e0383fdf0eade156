/*
 * Implements ListingRepository by forwarding every call to a ListingDao with the same arguments.
 * Results, including Optionals, booleans and lists, are returned as the DAO gives them.
 * SQLExceptions propagate unchanged. The adapter adds no caching, validation or extra state.
 */
package org.braretec.globalMarketplace.repo.adapters;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.braretec.globalMarketplace.dao.ListingDao;
import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.model.ListingStatus;
import org.braretec.globalMarketplace.repo.ListingRepository;

public class JdbcListingRepository implements ListingRepository {
    private final ListingDao delegate;
    /**
     * The DAO is the only field, so thread-safety and transaction scope are entirely those of the
     * DAO.
     */
    public JdbcListingRepository(ListingDao delegate) {
        this.delegate = delegate;
    }

    @Override
    public void createListing(Listing listing) throws SQLException {
        delegate.createListing(listing);
    }

    @Override
    public Optional<Listing> getByUuid(UUID uuid) throws SQLException {
        return delegate.getByUuid(uuid);
    }

    @Override
    public boolean updateStatus(UUID uuid, ListingStatus status) throws SQLException {
        // Both status updates return the DAO's boolean unchanged. The adapter does not check
        // expectedCurrent itself.
        return delegate.updateStatus(uuid, status);
    }

    @Override
    public boolean tryUpdateStatusIf(UUID uuid, ListingStatus expectedCurrent, ListingStatus newStatus) throws SQLException {
        return delegate.tryUpdateStatusIf(uuid, expectedCurrent, newStatus);
    }

    @Override
    public boolean updateBid(UUID uuid, BigDecimal bid, UUID bidder) throws SQLException {
        return delegate.updateBid(uuid, bid, bidder);
    }

    @Override
    public List<Listing> findActive(int limit, int offset) throws SQLException {
        return delegate.findActive(limit, offset);
    }

    @Override
    public List<Listing> findExpiredActiveAuctions(Instant now, int limit) throws SQLException {
        // The two expiry queries differ only in which DAO method they reach. now and limit are
        // passed straight through, so the DAO defines the time comparison.
        return delegate.findExpiredActiveAuctions(now, limit);
    }

    @Override
    public List<Listing> findExpiredActiveAny(Instant now, int limit) throws SQLException {
        return delegate.findExpiredActiveAny(now, limit);
    }

    @Override
    public boolean deleteByUuid(UUID uuid) throws SQLException {
        return delegate.deleteByUuid(uuid);
    }

    /**
     * The limit reaches the DAO as given; this adapter does not clamp zero or negative values.
     */
    @Override
    public List<Listing> findRecentSoldListings(int limit) throws SQLException {
        return delegate.findRecentSoldListings(limit);
    }
}
