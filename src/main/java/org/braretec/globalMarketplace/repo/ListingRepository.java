/*
 * Declares storage for marketplace listings: create, look up by UUID, change status or bid, page
 * through active listings, find expired ones, delete, and read recent sales. Every method can
 * throw SQLException.
 */
package org.braretec.globalMarketplace.repo;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.model.ListingStatus;

public interface ListingRepository {
    void createListing(Listing listing) throws SQLException;
    Optional<Listing> getByUuid(UUID uuid) throws SQLException;
    boolean updateStatus(UUID uuid, ListingStatus status) throws SQLException;
    /**
     * Unlike updateStatus, this takes the expected current status as well as the new one. The
     * boolean reports whether the implementation applied the change.
     */
    boolean tryUpdateStatusIf(UUID uuid, ListingStatus expectedCurrent, ListingStatus newStatus) throws SQLException;
    boolean updateBid(UUID uuid, BigDecimal bid, UUID bidder) throws SQLException;
    /**
     * limit and offset page through the results, for example limit 20 and offset 40 for the third
     * page of 20.
     */
    List<Listing> findActive(int limit, int offset) throws SQLException;
    List<Listing> findExpiredActiveAuctions(Instant now, int limit) throws SQLException;
    List<Listing> findExpiredActiveAny(Instant now, int limit) throws SQLException;
    boolean deleteByUuid(UUID uuid) throws SQLException;

    /**
     * Returns the most recently sold listings, up to the given limit.
     */
    List<Listing> findRecentSoldListings(int limit) throws SQLException;
}
