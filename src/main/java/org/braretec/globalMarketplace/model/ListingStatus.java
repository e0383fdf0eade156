/*
 * Enumerates the four status values a listing can carry.
 */
package org.braretec.globalMarketplace.model;

public enum ListingStatus {
    ACTIVE,
    SOLD,
    CANCELLED,
    EXPIRED;
}
