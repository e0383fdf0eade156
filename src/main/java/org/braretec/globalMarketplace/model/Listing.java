/*
 * Holds one listing as a plain mutable bean: a no-argument constructor plus a getter and setter
 * for each of its eleven fields. It has no validation, defaults or derived values, so whatever
 * fills it must set every field it later relies on.
 */
package org.braretec.globalMarketplace.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * A marketplace listing. The item is kept as a Base64 string from ItemSerializer. currentBid and
 * bidderUuid are null until an auction receives a bid, and expiresAt is null for listings that
 * never expire.
 */
public class Listing {

    /**
     * A primitive long, so it reads 0 until setId is called, while every object field below reads
     * null.
     */
    private long id;
    private UUID uuid;
    private UUID sellerUuid;
    private String itemSerialized;
    private ListingType type;
    /**
     * Kept apart from currentBid: setting a bid leaves price unchanged, and nothing here compares
     * the two.
     */
    private BigDecimal price;
    private BigDecimal currentBid;
    private UUID bidderUuid;
    private Instant createdAt;
    private Instant expiresAt;
    private ListingStatus status;

    /**
     * Leaves id at 0 and all other fields null; callers fill it through the setters.
     */
    public Listing() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getSellerUuid() {
        return sellerUuid;
    }

    public void setSellerUuid(UUID sellerUuid) {
        this.sellerUuid = sellerUuid;
    }

    public String getItemSerialized() {
        return itemSerialized;
    }

    public void setItemSerialized(String itemSerialized) {
        this.itemSerialized = itemSerialized;
    }

    public ListingType getType() {
        return type;
    }

    public void setType(ListingType type) {
        this.type = type;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getCurrentBid() {
        return currentBid;
    }

    /**
     * Stores the value as given; it does not check that the bid exceeds price or an earlier bid,
     * or keep bidderUuid in step.
     */
    public void setCurrentBid(BigDecimal currentBid) {
        this.currentBid = currentBid;
    }

    public UUID getBidderUuid() {
        return bidderUuid;
    }

    public void setBidderUuid(UUID bidderUuid) {
        this.bidderUuid = bidderUuid;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Instant expiresAt) {
        this.expiresAt = expiresAt;
    }

    public ListingStatus getStatus() {
        return status;
    }

    public void setStatus(ListingStatus status) {
        this.status = status;
    }
}
