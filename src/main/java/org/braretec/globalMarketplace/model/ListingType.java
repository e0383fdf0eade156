/*
 * Enumerates the four kinds of listing the marketplace distinguishes.
 */
package org.braretec.globalMarketplace.model;

public enum ListingType {
    FIXED,
    AUCTION,
    DIRECT,
    SERVER;
}
