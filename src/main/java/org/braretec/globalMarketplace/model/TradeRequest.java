/*
 * Holds a request from one player to another to start a trade, identified by a random UUID. The
 * request starts as PENDING and carries a fixed expiry time set when it is built. Callers read the
 * expiry through isExpired and move the status themselves with setStatus.
 */
package org.braretec.globalMarketplace.model;

import java.time.Instant;
import java.util.UUID;

/**
 * Represents a pending trade request between two players.
 */
public class TradeRequest {

    private final UUID requestId;
    private final UUID initiator;
    private final UUID target;
    private final Instant createdAt;
    private final Instant expiresAt;
    private TradeRequestStatus status;

    public TradeRequest(UUID initiator, UUID target) {
        this.requestId = UUID.randomUUID();
        this.initiator = initiator;
        this.target = target;
        this.createdAt = Instant.now();
        // The window is fixed at construction; for example, a request created at 12:00:00 expires
        // at 12:05:00 and cannot be extended.
        this.expiresAt = this.createdAt.plusSeconds(300); // 5 minutes
        this.status = TradeRequestStatus.PENDING;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public UUID getInitiator() {
        return initiator;
    }

    public UUID getTarget() {
        return target;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public TradeRequestStatus getStatus() {
        return status;
    }

    /**
     * No transition rules are enforced, so any status can replace any other, including going back
     * to PENDING.
     */
    public void setStatus(TradeRequestStatus status) {
        this.status = status;
    }

    /**
     * Reads the clock on each call and is strictly after, so at exactly expiresAt it is not yet
     * expired; the status field is not touched here, so an expired request still reports PENDING
     * until a caller sets EXPIRED.
     */
    public boolean isExpired() {
        return Instant.now().isAfter(expiresAt);
    }

    public enum TradeRequestStatus {
        PENDING,
        ACCEPTED,
        DECLINED,
        EXPIRED
    }
}
