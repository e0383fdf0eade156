/*
 * Runs the marketplace listing life cycle on top of a listing store, a pending-balance store, a
 * transaction log, an economy, a delivery queue and an optional lock provider. It creates fixed,
 * auction and direct listings, then handles purchases, bids, expiry, cancellation, admin removal
 * and rollback. Purchases, bids, expiry, cancellation and admin returns and rollbacks take a lock
 * keyed "listing:<uuid>" when a lock provider is set, and they move status only by a
 * compare-and-set from the expected state. Sale money goes to the seller's pending balance, which
 * payout or the optional auto payout moves into the economy. Items go to the delivery queue, which
 * claimDeliveries empties into a player's inventory on the main thread. A separate in-memory
 * server shop is loaded from and saved to the plugin config.
 */
package org.braretec.globalMarketplace.service;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

import org.braretec.globalMarketplace.dao.LockProvider;
import org.braretec.globalMarketplace.economy.EconomyService;
import org.braretec.globalMarketplace.integrations.DiscordWebhookService;
import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.model.ListingStatus;
import org.braretec.globalMarketplace.model.ListingType;
import org.braretec.globalMarketplace.repo.BalanceRepository;
import org.braretec.globalMarketplace.repo.DeliveryQueue;
import org.braretec.globalMarketplace.repo.ListingRepository;
import org.braretec.globalMarketplace.repo.TransactionLog;

/**
 * lockProvider, deliveryQueue and discordService may be null, and every use of each is guarded by
 * a null check. Without a lock provider, only the status compare-and-set keeps concurrent changes
 * to one listing apart.
 */
public class MarketplaceService {
    private final ListingRepository listingRepo;
    private final BalanceRepository balanceRepo;
    private final TransactionLog txLog;
    private final EconomyService economyService;
    private final DeliveryQueue deliveryQueue;
    private final LockProvider lockProvider;
    /**
     * Maps a player UUID to the System.currentTimeMillis() value of that player's last
     * claimDeliveries attempt that got past the cooldown check.
     */
    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> claimThrottle = new java.util.concurrent.ConcurrentHashMap<>();
    // Replaced by setDiscordService when the plug-in rebuilds the service; volatile for async callers.
    private volatile DiscordWebhookService discordService;
    /**
     * The server shop lives only in this list, never in the listing repository. loadServerListings
     * fills it, and add, remove and updateServerListingPrice change it, each one rewriting the
     * whole list to config.
     */
    private final java.util.List<Listing> serverListings = new java.util.ArrayList<>();

    // volatile so runtime toggles are visible across threads
    private volatile boolean autoPayout;

    public MarketplaceService(ListingRepository listingRepo, BalanceRepository balanceRepo, TransactionLog txLog, EconomyService economyService, DeliveryQueue deliveryQueue, LockProvider lockProvider, DiscordWebhookService discordService, boolean autoPayout) {
        this.listingRepo = listingRepo;
        this.balanceRepo = balanceRepo;
        this.txLog = txLog;
        this.economyService = economyService;
        this.deliveryQueue = deliveryQueue;
        this.lockProvider = lockProvider;
        this.discordService = discordService;
        this.autoPayout = autoPayout;
    }

    public void setDiscordService(DiscordWebhookService discordService) { this.discordService = discordService; }

    /**
     * Builds a flat JSON object string for the metadata argument of txLog.logExtended. Numbers and
     * booleans go in bare, a null value becomes null, and anything else is a quoted String.valueOf
     * with backslashes and quotes escaped. A null or empty map gives null rather than "{}".
     * Map.of("reason", "listing lock busy") gives {"reason":"listing lock busy"}. Key order
     * follows the map's iteration order, which Map.of leaves unspecified.
     */
    private static String metaJson(java.util.Map<String, Object> map) {
        if (map == null || map.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        for (java.util.Map.Entry<String, Object> e : map.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(e.getKey().replace("\"", "\\\"")).append('"').append(':');
            Object v = e.getValue();
            if (v == null) { sb.append("null"); continue; }
            if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                String s = String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"");
                sb.append('"').append(s).append('"');
            }
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Pages are 0-based: page 2 with pageSize 10 gives offset 20, and a negative page counts as 0.
     * The offset treats a pageSize below 1 as 1, but pageSize itself is passed on unchanged as the
     * row limit. A storage error shows as an empty page.
     */
    public java.util.List<Listing> getActiveListings(int page, int pageSize) {
        int offset = Math.max(0, page) * Math.max(1, pageSize);
        try {
            return listingRepo.findActive(pageSize, offset);
        } catch (SQLException e) {
            return java.util.Collections.emptyList();
        }
    }

    /**
     * Undoes a sale that a storage error stopped after the buyer was charged (charged is not null)
     * and before the seller was credited: the buyer gets the money back and the listing is active
     * again.
     */
    private void refundUnsold(UUID buyerUuid, UUID listingUuid, BigDecimal charged) {
        if (charged == null) return;
        economyService.deposit(buyerUuid, charged.doubleValue());
        // The compare-and-set only moves a listing that is currently SOLD, so when the error came
        // before the status flip the listing is left as it was. A failure of this step is ignored
        // and the refund above stands.
        try { listingRepo.tryUpdateStatusIf(listingUuid, ListingStatus.SOLD, ListingStatus.ACTIVE); } catch (SQLException ignored) {}
    }

    /**
     * Called right after a seller's pending balance is credited. It does nothing when auto payout
     * is off, the economy is missing or disabled, or the amount is not positive. Otherwise payout
     * moves up to the amount from pending into the economy, and only a seller who is online is
     * told the outcome.
     */
    private void autoPayoutIfConfigured(UUID player, BigDecimal amount) {
        if (!autoPayout) return;
        if (economyService == null || !economyService.isEnabled()) return;
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) return;
        boolean ok = payout(player, amount);
        org.bukkit.entity.Player online = org.bukkit.Bukkit.getPlayer(player);
        // stripTrailingZeros with toPlainString keeps the text readable: 12.500 shows as 12.5, and
        // 100 shows as 100 rather than 1E+2.
        String formattedAmount = amount.stripTrailingZeros().toPlainString();
        org.braretec.globalMarketplace.GlobalMarketplacePlugin plugin =
                org.braretec.globalMarketplace.GlobalMarketplacePlugin.getInstance();
        java.util.Map<String, String> placeholders = null;
        // Placeholders are built only when the plugin instance exists; without it the messages
        // below fall back to the built-in strings.
        if (plugin != null) {
            placeholders = new java.util.HashMap<>();
            placeholders.put("amount", formattedAmount);
        }
        if (ok) {
            if (online != null && online.isOnline()) {
                String msg = (plugin != null && placeholders != null)
                        ? plugin.msg("success.auto-payout-success", placeholders)
                        : "§a$" + formattedAmount + " from your marketplace sale was deposited automatically.";
                online.sendMessage(msg);
            }
        } else {
            // Notify the player when auto payout failed
            if (online != null && online.isOnline()) {
                String msg = (plugin != null && placeholders != null)
                        ? plugin.msg("success.auto-payout-failure", placeholders)
                        : "§cAutomatic payout of $" + formattedAmount + " failed. Use /gmarket payout to withdraw manually.";
                online.sendMessage(msg);
            }
            // Nothing needs undoing here, because payout itself puts the deducted amount back as
            // pending when the deposit fails, so the seller can still withdraw manually.
            if (plugin != null) plugin.getLogger().fine("Auto payout failed for " + player + ". Pending balance retained.");
        }
    }

    // Allow toggling auto payout at runtime
    public void setAutoPayout(boolean autoPayout) {
        this.autoPayout = autoPayout;
    }

    // GUI-friendly search supporting page and pageSize
    public java.util.List<Listing> searchActiveListings(String query, int page, int pageSize) {
        // A blank query is just a page of getActiveListings. Otherwise the lowercased query is
        // split into the filters seller:, type:, min: and max: (each value read up to the next
        // space) plus leftover free text. A listing must pass every filter that was given.
        if (query == null || query.trim().isEmpty()) return getActiveListings(page, pageSize);
        String q = query.trim();
        try {
            // Fetch a large window of active listings to filter in memory
            java.util.List<Listing> window = listingRepo.findActive(1000, 0);
            String qLower = q.toLowerCase(java.util.Locale.ROOT);
            // Parse simple filters
            String sellerFilter = extractKey(qLower, "seller:");
            String typeFilter = extractKey(qLower, "type:");
            Double min = extractDouble(qLower, "min:");
            Double max = extractDouble(qLower, "max:");
            // Remove recognized tokens to leave free text
            String free = qLower
                    .replace("seller:" + (sellerFilter == null ? "" : sellerFilter), "")
                    .replace("type:" + (typeFilter == null ? "" : typeFilter), "")
                    .replace("min:" + (min == null ? "" : extractKey(qLower, "min:")), "")
                    .replace("max:" + (max == null ? "" : extractKey(qLower, "max:")), "")
                    .trim();
            java.util.List<Listing> filtered = new java.util.ArrayList<>();
            for (Listing l : window) {
                if (l.getStatus() != ListingStatus.ACTIVE) continue;
                // type filter
                if (typeFilter != null) {
                    // The typed value must begin with the type word: "fixedprice" keeps FIXED
                    // listings, while "fix" drops them. Listing types other than FIXED, AUCTION
                    // and DIRECT are not excluded by this check.
                    if ((l.getType() == ListingType.FIXED && !typeFilter.startsWith("fixed")) ||
                        (l.getType() == ListingType.AUCTION && !typeFilter.startsWith("auction")) ||
                        (l.getType() == ListingType.DIRECT && !typeFilter.startsWith("direct"))) {
                        continue;
                    }
                }
                // seller filter
                if (sellerFilter != null) {
                    // Seller names come from the server's offline-player lookup and match as a
                    // case-insensitive substring. A seller with no known name fails any seller
                    // filter.
                    String name = safeSellerName(l.getSellerUuid());
                    if (name == null || !name.toLowerCase(java.util.Locale.ROOT).contains(sellerFilter)) continue;
                }
                // price range on current effective price (auction uses currentBid else price)
                if (min != null || max != null) {
                    // An auction is compared by its current bid, or by its starting price when
                    // nobody has bid. Both bounds are inclusive: min:5 keeps a price of exactly 5.
                    BigDecimal p = (l.getType() == ListingType.AUCTION)
                            ? (l.getCurrentBid() != null ? l.getCurrentBid() : l.getPrice())
                            : l.getPrice();
                    if (p == null) continue;
                    double dv = p.doubleValue();
                    if (min != null && dv < min) continue;
                    if (max != null && dv > max) continue;
                }
                // free text: match against display name or material name (case-insensitive)
                if (!free.isEmpty()) {
                    String serialized = l.getItemSerialized();
                    String displayName = null;
                    try {
                        // The item is decoded from Base64 to read its display name, or its
                        // material name when it has none. If decoding fails, the raw serialized
                        // string is searched instead.
                        org.bukkit.inventory.ItemStack stack = org.braretec.globalMarketplace.util.ItemSerializer.fromBase64(l.getItemSerialized());
                        if (stack != null) {
                            displayName = stack.hasItemMeta() && stack.getItemMeta().hasDisplayName()
                                    ? stack.getItemMeta().getDisplayName()
                                    : stack.getType().name();
                        }
                    } catch (Exception ignored) {}
                    String hay = (displayName != null ? displayName : String.valueOf(serialized)).toLowerCase(java.util.Locale.ROOT);
                    if (!hay.contains(free)) continue;
                }
                filtered.add(l);
            }
            // Apply GUI-style pagination: page is 0-based
            int from = Math.max(0, page) * Math.max(1, pageSize);
            int to = Math.min(filtered.size(), from + Math.max(1, pageSize));
            if (from >= filtered.size()) return java.util.Collections.emptyList();
            return filtered.subList(from, to);
        } catch (SQLException e) {
            return java.util.Collections.emptyList();
        }
    }

    /**
     * Finds the first occurrence of key anywhere in q and returns the text after it up to the next
     * space. It returns null when the key is absent or has no value. For "seller:bob type:fixed"
     * with "seller:" it gives "bob", but "seller: bob" gives null because the space ends the value
     * at once.
     */
    private static String extractKey(String q, String key) {
        int i = q.indexOf(key);
        if (i < 0) return null;
        int start = i + key.length();
        // read until the next space
        int end = q.indexOf(' ', start);
        String val = end >= 0 ? q.substring(start, end) : q.substring(start);
        val = val.trim();
        return val.isEmpty() ? null : val;
    }
    /**
     * A value that does not parse, such as "min:abc", is treated as if the filter were absent.
     */
    private static Double extractDouble(String q, String key) {
        String v = extractKey(q, key);
        if (v == null) return null;
        try { return Double.parseDouble(v); } catch (NumberFormatException ignored) { return null; }
    }
    /**
     * Any failure of the lookup, or a player with no name, gives null, which the seller filter
     * treats as no match.
     */
    private static String safeSellerName(UUID uuid) {
        try {
            org.bukkit.OfflinePlayer op = org.bukkit.Bukkit.getOfflinePlayer(uuid);
            if (op == null || op.getName() == null) return null;
            return op.getName();
        } catch (Throwable t) { return null; }
    }

    /**
     * A storage error looks the same as a missing listing: an empty Optional.
     */
    public Optional<Listing> getListing(UUID uuid) {
        try { return listingRepo.getByUuid(uuid); } catch (SQLException e) { return Optional.empty(); }
    }

    /**
     * Empty both on a storage error and when the repository returns null for the player.
     */
    public Optional<BigDecimal> getPendingBalance(UUID player) {
        try { return Optional.ofNullable(balanceRepo.getPending(player)); } catch (SQLException e) { return Optional.empty(); }
    }

    /**
     * Moves money from the player's pending balance into the economy. tryDeductPending returns the
     * amount it actually removed, which may be less than asked, and that amount is what gets
     * deposited. Nothing removed means false. When the deposit fails, the same amount is added
     * back as pending so the balance is kept.
     */
    public boolean payout(UUID player, BigDecimal amount) {
        if (economyService == null || !economyService.isEnabled()) return false; // do not reduce pending balance when payouts are disabled
        try {
            // deduct up to the current pending balance
            BigDecimal deducted = balanceRepo.tryDeductPending(player, amount);
            if (deducted.compareTo(BigDecimal.ZERO) <= 0) return false;
            boolean deposited = economyService.deposit(player, deducted.doubleValue());
            if (deposited) return true;
            // rollback pending balance if deposit fails
            balanceRepo.addPending(player, deducted);
            return false;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The steps run in this order: lock, re-read, withdraw from the buyer, CAS ACTIVE to SOLD,
     * credit the seller's pending balance, auto payout, log, notify, queue delivery. The buyer
     * pays before the status flips, so a listing never becomes SOLD unpaid; losing the CAS refunds
     * the payment, and so does a storage error before the seller is credited. A busy lock returns
     * false after logging LOCK_BUSY_BUY with amount zero.
     */
    public boolean purchaseFixed(UUID buyerUuid, UUID listingUuid) {
        // acquire per-listing lock
        String lockKey = "listing:" + listingUuid;
        boolean locked = false;
        BigDecimal charged = null;
        try {
            if (lockProvider != null) {
                // The same "listing:<uuid>" key is used by bids, expiry, cancellation and the
                // admin actions, so with a lock provider set all of these exclude each other on
                // one listing.
                locked = lockProvider.tryAcquire(lockKey, java.time.Duration.ofSeconds(10));
                if (!locked) {
                    // A busy lock is still logged, with amount zero and no seller, so contention
                    // shows up in the transaction log.
                    try { txLog.logExtended(UUID.randomUUID(), listingUuid, buyerUuid, null, BigDecimal.ZERO, "LOCK_BUSY_BUY", metaJson(java.util.Map.of("reason", "listing lock busy"))); } catch (SQLException ignored) {}
                    return false;
                }
            }
            // The listing is read again under the lock, so any status or price change made before
            // the lock was taken is seen.
            Optional<Listing> opt = listingRepo.getByUuid(listingUuid);
            if (opt.isEmpty()) return false;
            Listing listing = opt.get();
            if (listing.getStatus() != ListingStatus.ACTIVE) return false;
            if (listing.getType() != ListingType.FIXED) return false;
            BigDecimal price = listing.getPrice();
            // withdraw from buyer
            if (!economyService.withdraw(buyerUuid, price.doubleValue())) return false;
            // charged marks money taken from the buyer that is not yet owed to the seller; the
            // catch below refunds only while it is set.
            charged = price;
            // atomic status update
            boolean updated = listingRepo.tryUpdateStatusIf(listingUuid, ListingStatus.ACTIVE, ListingStatus.SOLD);
            // Losing the compare-and-set means something moved the listing out of ACTIVE after the
            // re-read. The buyer is refunded and a CAS_CONFLICT_BUY entry records it.
            if (!updated) {
                // refund on CAS failure
                economyService.deposit(buyerUuid, price.doubleValue());
                try { txLog.logExtended(UUID.randomUUID(), listingUuid, buyerUuid, listing.getSellerUuid(), price, "CAS_CONFLICT_BUY", metaJson(java.util.Map.of("reason", "status changed before purchase"))); } catch (SQLException ignored) {}
                return false;
            }
            // add to seller pending
            balanceRepo.addPending(listing.getSellerUuid(), price);
            charged = null; // the sale stands from here
            autoPayoutIfConfigured(listing.getSellerUuid(), price);
            // log with extended fields; a failed log does not stop the delivery below
            try { txLog.logExtended(UUID.randomUUID(), listing.getUuid(), buyerUuid, listing.getSellerUuid(), price, "BUY", metaJson(java.util.Map.of("type", listing.getType().name(), "price", price))); } catch (SQLException ignored) {}
            if (discordService != null) discordService.send(DiscordWebhookService.EventType.FIXED_SOLD, listing, buyerUuid, price);
            // The item reaches the buyer only through the queue; claimDeliveries later moves it
            // into the inventory.
            if (deliveryQueue != null) deliveryQueue.enqueue(buyerUuid, listing.getItemSerialized(), listing.getUuid());
            return true;
        } catch (SQLException e) {
            refundUnsold(buyerUuid, listingUuid, charged);
            return false;
        } finally {
            // locked stays false when no provider is set or acquisition failed, so release is
            // called only for a lock this call holds.
            try { if (locked && lockProvider != null) lockProvider.release(lockKey); } catch (SQLException ignored) {}
        }
    }

    /**
     * Creates an ACTIVE fixed-price listing with a new random UUID and an expiry seven days from
     * now, then announces it through the webhook service when one is set. An empty Optional means
     * the store raised an error on insert.
     */
    public Optional<UUID> createFixedListing(UUID sellerUuid, String itemSerialized, BigDecimal price) {
        try {
            Listing l = new Listing();
            l.setUuid(UUID.randomUUID());
            l.setSellerUuid(sellerUuid);
            l.setItemSerialized(itemSerialized);
            l.setType(ListingType.FIXED);
            l.setPrice(price);
            l.setStatus(ListingStatus.ACTIVE);
            l.setExpiresAt(java.time.Instant.now().plus(java.time.Duration.ofDays(7)));
            listingRepo.createListing(l);
            if (discordService != null) discordService.send(DiscordWebhookService.EventType.NEW_FIXED, l, l.getSellerUuid(), l.getPrice());
            return Optional.of(l.getUuid());
        } catch (SQLException e) {
            return Optional.empty();
        }
    }

    /**
     * Same as the overload above, except that it stores the caller's UUID and returns it on
     * success.
     */
    public Optional<UUID> createFixedListing(UUID listingUuid, UUID sellerUuid, String itemSerialized, BigDecimal price) {
        try {
            Listing l = new Listing();
            l.setUuid(listingUuid);
            l.setSellerUuid(sellerUuid);
            l.setItemSerialized(itemSerialized);
            l.setType(ListingType.FIXED);
            l.setPrice(price);
            l.setStatus(ListingStatus.ACTIVE);
            l.setExpiresAt(java.time.Instant.now().plus(java.time.Duration.ofDays(7)));
            listingRepo.createListing(l);
            if (discordService != null) discordService.send(DiscordWebhookService.EventType.NEW_FIXED, l, l.getSellerUuid(), l.getPrice());
            return Optional.of(listingUuid);
        } catch (SQLException e) {
            return Optional.empty();
        }
    }

    /**
     * Creates an ACTIVE auction with the caller's expiry and no current bid, so placeBid requires
     * the first bid to exceed startingPrice. processExpiredAuctions settles it once expiresAt has
     * passed.
     */
    public Optional<UUID> createAuctionListing(UUID sellerUuid, String itemSerialized, BigDecimal startingPrice, java.time.Instant expiresAt) {
        try {
            Listing l = new Listing();
            l.setUuid(UUID.randomUUID());
            l.setSellerUuid(sellerUuid);
            l.setItemSerialized(itemSerialized);
            l.setType(ListingType.AUCTION);
            // Keep price as original starting value; use currentBid for the highest bid
            l.setPrice(startingPrice);
            l.setStatus(ListingStatus.ACTIVE);
            l.setExpiresAt(expiresAt);
            listingRepo.createListing(l);
            if (discordService != null) discordService.send(DiscordWebhookService.EventType.NEW_AUCTION, l, l.getSellerUuid(), l.getPrice());
            return Optional.of(l.getUuid());
        } catch (SQLException e) {
            return Optional.empty();
        }
    }

    /**
     * Variant of the method above that takes the listing UUID from the caller; otherwise the same.
     */
    public Optional<UUID> createAuctionListing(UUID listingUuid, UUID sellerUuid, String itemSerialized, BigDecimal startingPrice, java.time.Instant expiresAt) {
        try {
            Listing l = new Listing();
            l.setUuid(listingUuid);
            l.setSellerUuid(sellerUuid);
            l.setItemSerialized(itemSerialized);
            l.setType(ListingType.AUCTION);
            l.setPrice(startingPrice);
            l.setStatus(ListingStatus.ACTIVE);
            l.setExpiresAt(expiresAt);
            listingRepo.createListing(l);
            if (discordService != null) discordService.send(DiscordWebhookService.EventType.NEW_AUCTION, l, l.getSellerUuid(), l.getPrice());
            return Optional.of(listingUuid);
        } catch (SQLException e) {
            return Optional.empty();
        }
    }

    /**
     * Records a higher bid on an ACTIVE auction. No money moves here: the winner is charged only
     * when processExpiredAuctions settles the auction.
     */
    public boolean placeBid(UUID listingUuid, UUID bidderUuid, BigDecimal amount) {
        // acquire per-listing lock to avoid concurrent bid updates on the same auction
        String lockKey = "listing:" + listingUuid;
        boolean locked = false;
        try {
            if (lockProvider != null) {
                locked = lockProvider.tryAcquire(lockKey, java.time.Duration.ofSeconds(10));
                if (!locked) {
                    try { txLog.logExtended(UUID.randomUUID(), listingUuid, bidderUuid, null, BigDecimal.ZERO, "LOCK_BUSY_BID", metaJson(java.util.Map.of("reason", "listing lock busy"))); } catch (SQLException ignored) {}
                    return false;
                }
            }
            Optional<Listing> opt = listingRepo.getByUuid(listingUuid);
            if (opt.isEmpty()) return false;
            Listing l = opt.get();
            if (l.getStatus() != ListingStatus.ACTIVE || l.getType() != ListingType.AUCTION) return false;
            // A bid must be strictly above the current bid, or above the starting price when there
            // is none. With a current bid of 10, both 10 and 10.00 are rejected (compareTo ignores
            // scale), while 10.01 is accepted.
            BigDecimal min = l.getCurrentBid() != null ? l.getCurrentBid() : l.getPrice();
            if (amount.compareTo(min) <= 0) return false;
            // updateBid stores both the amount and the bidder; a false result returns false with
            // no log entry and no notice.
            boolean ok = listingRepo.updateBid(listingUuid, amount, bidderUuid);
            if (ok) {
                // prevBid is min, taken before updateBid (file storage changes l itself). The bid
                // stands, and is reported as placed, even if this log fails.
                try { txLog.logExtended(UUID.randomUUID(), l.getUuid(), bidderUuid, l.getSellerUuid(), amount, "BID", metaJson(java.util.Map.of("prevBid", min, "newBid", amount))); } catch (SQLException ignored) {}
                if (discordService != null) discordService.send(DiscordWebhookService.EventType.BID_PLACED, l, bidderUuid, amount);
            }
            return ok;
        } catch (SQLException e) {
            return false;
        } finally {
            try { if (locked && lockProvider != null) lockProvider.release(lockKey); } catch (SQLException ignored) {}
        }
    }

    /**
     * Settles at most max(1, batchSize) expired ACTIVE auctions. The winner is charged only now,
     * not when bidding. On payment the listing goes to SOLD, the seller's pending balance is
     * credited and delivery is queued. If the winner cannot pay, the listing goes to EXPIRED with
     * no sale. A listing whose lock is busy stays ACTIVE and is picked up on a later run. An
     * SQLException refunds a winner charged before the seller was credited, ends the batch and
     * returns the count so far.
     */
    public int processExpiredAuctions(int batchSize) {
        // processed counts sold auctions and every no-bid auction handled, but not a lost sell
        // compare-and-set or an unpaid auction whose expire compare-and-set lost. A batch where
        // one sells, one had no bids and one was unpaid with a lost compare-and-set returns 2.
        int processed = 0;
        try {
            // Because of Math.max(1, batchSize), a batch size of 0 or less still takes one
            // auction.
            java.util.List<Listing> expired = listingRepo.findExpiredActiveAuctions(java.time.Instant.now(), Math.max(1, batchSize));
            for (Listing l : expired) {
                // per-listing lock to avoid racing with bids/purchases
                String lockKey = "listing:" + l.getUuid();
                // locked starts true so that the body runs when there is no provider; the finally
                // still releases only when a provider exists.
                boolean locked = true;
                BigDecimal charged = null;
                try {
                    if (lockProvider != null) {
                        locked = lockProvider.tryAcquire(lockKey, java.time.Duration.ofSeconds(10));
                        if (!locked) {
                            // A listing skipped for a busy lock stays ACTIVE, is not counted, and
                            // is picked up again on a later run.
                            try { txLog.logExtended(UUID.randomUUID(), l.getUuid(), null, null, BigDecimal.ZERO, "LOCK_BUSY_EXPIRE", metaJson(java.util.Map.of("reason", "listing lock busy during expire"))); } catch (SQLException ignored) {}
                            continue;
                        }
                    }
                    // An auction with no bid, or with a bid but no bidder, just expires; it is
                    // counted whether or not the compare-and-set won.
                    if (l.getCurrentBid() == null || l.getBidderUuid() == null) {
                        boolean expiredOk = listingRepo.tryUpdateStatusIf(l.getUuid(), ListingStatus.ACTIVE, ListingStatus.EXPIRED);
                        if (expiredOk) {
                            if (discordService != null) discordService.send(DiscordWebhookService.EventType.AUCTION_EXPIRED, l, null, null);
                        } else {
                            // CAS failed, log it
                            try { txLog.logExtended(UUID.randomUUID(), l.getUuid(), null, l.getSellerUuid(), BigDecimal.ZERO, "CAS_CONFLICT_EXPIRE", metaJson(java.util.Map.of("reason", "status changed during expire (no bids)"))); } catch (SQLException ignored) {}
                        }
                        processed++;
                        continue;
                    }
                    // A false withdraw means the winner can't pay; the auction then goes to
                    // EXPIRED without a sale in the else branch below.
                    boolean paid = economyService.withdraw(l.getBidderUuid(), l.getCurrentBid().doubleValue());
                    if (paid) {
                        charged = l.getCurrentBid();
                        boolean sold = listingRepo.tryUpdateStatusIf(l.getUuid(), ListingStatus.ACTIVE, ListingStatus.SOLD);
                        // On a lost compare-and-set the winner is refunded and the listing is not
                        // counted.
                        if (!sold) {
                            // refund if CAS failed
                            try { txLog.logExtended(UUID.randomUUID(), l.getUuid(), l.getBidderUuid(), l.getSellerUuid(), l.getCurrentBid(), "CAS_CONFLICT_EXPIRE_SELL", metaJson(java.util.Map.of("reason", "status changed during expire"))); } catch (SQLException ignored) {}
                            economyService.deposit(l.getBidderUuid(), l.getCurrentBid().doubleValue());
                            continue;
                        }
                        // If this credit throws, charged is still set, so the catch refunds the
                        // winner and moves the listing from SOLD back to ACTIVE before the batch
                        // ends.
                        balanceRepo.addPending(l.getSellerUuid(), l.getCurrentBid());
                        charged = null; // the sale stands from here
                        autoPayoutIfConfigured(l.getSellerUuid(), l.getCurrentBid());
                        // A failed log does not stop the delivery below.
                        try { txLog.logExtended(UUID.randomUUID(), l.getUuid(), l.getBidderUuid(), l.getSellerUuid(), l.getCurrentBid(), "AUCTION_SELL", metaJson(java.util.Map.of("endsAt", String.valueOf(l.getExpiresAt())))); } catch (SQLException ignored) {}
                        if (discordService != null) discordService.send(DiscordWebhookService.EventType.AUCTION_SOLD, l, l.getBidderUuid(), l.getCurrentBid());
                        if (deliveryQueue != null) deliveryQueue.enqueue(l.getBidderUuid(), l.getItemSerialized(), l.getUuid());
                        processed++;
                    } else {
                        boolean expiredOk = listingRepo.tryUpdateStatusIf(l.getUuid(), ListingStatus.ACTIVE, ListingStatus.EXPIRED);
                        if (expiredOk) {
                            if (discordService != null) discordService.send(DiscordWebhookService.EventType.AUCTION_EXPIRED, l, null, null);
                            processed++;
                        } else {
                            try { txLog.logExtended(UUID.randomUUID(), l.getUuid(), l.getBidderUuid(), l.getSellerUuid(), l.getCurrentBid(), "CAS_CONFLICT_EXPIRE", metaJson(java.util.Map.of("reason", "status changed during expire (unpaid)"))); } catch (SQLException ignored) {}
                        }
                    }
                } catch (SQLException e) {
                    // The winner is refunded and the auction stays active for a later run.
                    refundUnsold(l.getBidderUuid(), l.getUuid(), charged);
                    // The finally releases this listing's lock first; the rethrown error then
                    // reaches the outer catch, which stops the whole batch.
                    throw e;
                } finally {
                    try { if (locked && lockProvider != null) lockProvider.release(lockKey); } catch (SQLException ignored) {}
                }
            }
        } catch (SQLException ignored) {}
        // Errors from the query or from any listing end the run silently; the caller only sees how
        // many listings were handled before that.
        return processed;
    }

    // Expire non-auction listings after expiresAt
    public int processExpiredListings(int batchSize) {
        // Counts only listings whose ACTIVE-to-EXPIRED compare-and-set succeeded.
        int processed = 0;
        try {
            // The query may return auctions, which are skipped below but still use up room in the
            // batch. A batch of 50 can therefore expire fewer than 50 fixed or direct listings.
            java.util.List<Listing> expired = listingRepo.findExpiredActiveAny(java.time.Instant.now(), Math.max(1, batchSize));
            for (Listing l : expired) {
                if (l.getType() == ListingType.AUCTION) continue; // handled by auction processor
                String lockKey = "listing:" + l.getUuid();
                boolean locked = true;
                try {
                    if (lockProvider != null) {
                        locked = lockProvider.tryAcquire(lockKey, java.time.Duration.ofSeconds(10));
                        if (!locked) {
                            try { txLog.logExtended(UUID.randomUUID(), l.getUuid(), null, l.getSellerUuid(), BigDecimal.ZERO, "LOCK_BUSY_EXPIRE", metaJson(java.util.Map.of("reason", "listing lock busy during expire (non-auction)"))); } catch (SQLException ignored) {}
                            continue;
                        }
                    }
                    // Expiry here only flips the status. An SQLException from this step has no
                    // inner catch: it passes through the finally to the outer catch and ends the
                    // batch.
                    boolean ok = listingRepo.tryUpdateStatusIf(l.getUuid(), ListingStatus.ACTIVE, ListingStatus.EXPIRED);
                    if (ok) {
                        processed++;
                    } else {
                        try { txLog.logExtended(UUID.randomUUID(), l.getUuid(), null, l.getSellerUuid(), BigDecimal.ZERO, "CAS_CONFLICT_EXPIRE", metaJson(java.util.Map.of("reason", "status changed during expire (non-auction)"))); } catch (SQLException ignored) {}
                    }
                } finally {
                    try { if (locked && lockProvider != null) lockProvider.release(lockKey); } catch (SQLException ignored) {}
                }
            }
        } catch (SQLException ignored) {}
        return processed;
    }

    /**
     * A direct listing uses bidderUuid to hold the one player allowed to buy it, which
     * purchaseDirect checks. Unlike the fixed and auction creators, it sends no webhook notice.
     */
    public Optional<UUID> createDirectListing(UUID sellerUuid, UUID targetBuyerUuid, String itemSerialized, BigDecimal price) {
        try {
            Listing l = new Listing();
            l.setUuid(UUID.randomUUID());
            l.setSellerUuid(sellerUuid);
            l.setItemSerialized(itemSerialized);
            l.setType(ListingType.DIRECT);
            l.setPrice(price);
            l.setStatus(ListingStatus.ACTIVE);
            l.setBidderUuid(targetBuyerUuid);
            // expire in 7 days
            l.setExpiresAt(java.time.Instant.now().plus(java.time.Duration.ofDays(7)));
            listingRepo.createListing(l);
            return Optional.of(l.getUuid());
        } catch (SQLException e) {
            return Optional.empty();
        }
    }

    /**
     * Only the buyer stored in bidderUuid may buy. The steps run in the same withdraw-then-CAS
     * order as purchaseFixed, and a storage error before the seller is credited refunds likewise.
     */
    public boolean purchaseDirect(UUID buyerUuid, UUID listingUuid) {
        // acquire lock to avoid concurrent direct purchases
        String lockKey = "listing:" + listingUuid;
        boolean locked = false;
        BigDecimal charged = null;
        try {
            if (lockProvider != null) {
                locked = lockProvider.tryAcquire(lockKey, java.time.Duration.ofSeconds(10));
                if (!locked) {
                    try { txLog.logExtended(UUID.randomUUID(), listingUuid, buyerUuid, null, BigDecimal.ZERO, "LOCK_BUSY_DIRECT", metaJson(java.util.Map.of("reason", "listing lock busy"))); } catch (SQLException ignored) {}
                    return false;
                }
            }
            Optional<Listing> opt = listingRepo.getByUuid(listingUuid);
            if (opt.isEmpty()) return false;
            Listing l = opt.get();
            if (l.getStatus() != ListingStatus.ACTIVE || l.getType() != ListingType.DIRECT) return false;
            // A listing with no stored target, or a buyer other than the target, is refused before
            // any money moves.
            if (l.getBidderUuid() == null || !l.getBidderUuid().equals(buyerUuid)) return false;
            BigDecimal price = l.getPrice();
            if (!economyService.withdraw(buyerUuid, price.doubleValue())) return false;
            charged = price;
            boolean updated = listingRepo.tryUpdateStatusIf(listingUuid, ListingStatus.ACTIVE, ListingStatus.SOLD);
            if (!updated) {
                // refund buyer on CAS failure
                economyService.deposit(buyerUuid, price.doubleValue());
                try { txLog.logExtended(UUID.randomUUID(), listingUuid, buyerUuid, l.getSellerUuid(), price, "CAS_CONFLICT_DIRECT", metaJson(java.util.Map.of("reason", "status changed before direct buy"))); } catch (SQLException ignored) {}
                return false;
            }
            balanceRepo.addPending(l.getSellerUuid(), price);
            charged = null; // the sale stands from here
            autoPayoutIfConfigured(l.getSellerUuid(), price);
            try { txLog.logExtended(UUID.randomUUID(), l.getUuid(), buyerUuid, l.getSellerUuid(), price, "DIRECT_BUY", metaJson(java.util.Map.of("price", price))); } catch (SQLException ignored) {}
            if (discordService != null) discordService.send(DiscordWebhookService.EventType.DIRECT_SOLD, l, buyerUuid, price);
            if (deliveryQueue != null) deliveryQueue.enqueue(buyerUuid, l.getItemSerialized(), l.getUuid());
            return true;
        } catch (SQLException e) {
            refundUnsold(buyerUuid, listingUuid, charged);
            return false;
        } finally {
            try { if (locked && lockProvider != null) lockProvider.release(lockKey); } catch (SQLException ignored) {}
        }
    }

    /**
     * Deletes the listing row directly, with no lock, status check, log entry or item return.
     * adminRemoveListingReturn below is the variant that cancels the listing and queues the item
     * back to the seller.
     */
    public boolean adminRemoveListing(UUID listingUuid) {
        try {
            return listingRepo.deleteByUuid(listingUuid);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Cancels an ACTIVE listing of any type under its lock and queues the item back to the seller.
     * A busy lock, a missing or non-ACTIVE listing, or a lost compare-and-set gives false with
     * nothing changed.
     */
    public boolean adminRemoveListingReturn(UUID listingUuid) {
        String lockKey = "listing:" + listingUuid;
        boolean locked = false;
        try {
            if (lockProvider != null) {
                locked = lockProvider.tryAcquire(lockKey, java.time.Duration.ofSeconds(10));
                if (!locked) return false;
            }
            Optional<Listing> opt = listingRepo.getByUuid(listingUuid);
            if (opt.isEmpty()) return false;
            Listing l = opt.get();
            if (l.getStatus() != ListingStatus.ACTIVE) return false;
            boolean ok = listingRepo.tryUpdateStatusIf(listingUuid, ListingStatus.ACTIVE, ListingStatus.CANCELLED);
            if (!ok) return false;
            // Enqueue return to seller
            if (deliveryQueue != null) deliveryQueue.enqueue(l.getSellerUuid(), l.getItemSerialized(), l.getUuid());
            try { txLog.logExtended(UUID.randomUUID(), l.getUuid(), null, l.getSellerUuid(), l.getPrice(), "ADMIN_REMOVE", metaJson(java.util.Map.of("by", "gui", "reason", "admin right-click remove"))); } catch (SQLException ignored) {}
            // Attempt to claim deliveries immediately if seller is online
            org.bukkit.entity.Player seller = org.bukkit.Bukkit.getPlayer(l.getSellerUuid());
            if (seller != null && seller.isOnline()) {
                try {
                    claimDeliveries(seller, 36);
                } catch (Exception ignored) {}
            }
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            try { if (locked && lockProvider != null) lockProvider.release(lockKey); } catch (SQLException ignored) {}
        }
    }

    // Roll back the last sale of a listing: set it ACTIVE again and refund the buyer
    public boolean adminRollbackListing(UUID listingUuid) {
        // Refused when the economy is missing or disabled, since the buyer's refund goes through
        // it.
        if (economyService == null || !economyService.isEnabled()) return false;
        String lockKey = "listing:" + listingUuid;
        boolean locked = false;
        try {
            if (lockProvider != null) {
                locked = lockProvider.tryAcquire(lockKey, java.time.Duration.ofSeconds(10));
                if (!locked) return false;
            }
            Optional<Listing> opt = listingRepo.getByUuid(listingUuid);
            if (opt.isEmpty()) return false;
            Listing l = opt.get();
            if (l.getStatus() != ListingStatus.SOLD) return false; // only rollback SOLD listings
            // The amount and both parties come from the latest sale entry in the transaction log,
            // not from the listing, so the refund matches what was logged for that sale.
            TransactionLog.SaleRecord rec = txLog.latestSaleForListing(listingUuid);
            if (rec == null || rec.amount == null || rec.buyerUuid == null || rec.sellerUuid == null) return false;
            // Atomically flip back to ACTIVE
            boolean ok = listingRepo.tryUpdateStatusIf(listingUuid, ListingStatus.SOLD, ListingStatus.ACTIVE);
            if (!ok) return false;
            // Deduct from seller pending
            BigDecimal deducted = balanceRepo.tryDeductPending(rec.sellerUuid, rec.amount);
            if (deducted.compareTo(rec.amount) != 0) {
                // could not deduct full amount; give back what was deducted, revert status and abort
                if (deducted.signum() > 0) balanceRepo.addPending(rec.sellerUuid, deducted);
                try { listingRepo.tryUpdateStatusIf(listingUuid, ListingStatus.ACTIVE, ListingStatus.SOLD); } catch (SQLException ignored) {}
                return false;
            }
            // Refund buyer
            boolean refunded = economyService.deposit(rec.buyerUuid, rec.amount.doubleValue());
            if (!refunded) {
                // rollback pending deduction if refund failed
                balanceRepo.addPending(rec.sellerUuid, deducted);
                try { listingRepo.tryUpdateStatusIf(listingUuid, ListingStatus.ACTIVE, ListingStatus.SOLD); } catch (SQLException ignored) {}
                return false;
            }
            // A delivery still waiting for the buyer is withdrawn, so the relisted item is not
            // delivered as well.
            if (deliveryQueue != null) {
                // Only the buyer's first 1000 queued records are scanned; each one tied to this
                // listing is deleted.
                for (DeliveryQueue.Record r : deliveryQueue.fetch(rec.buyerUuid, 1000)) {
                    if (listingUuid.equals(r.listingUuid)) deliveryQueue.deleteById(r.id);
                }
            }
            // Log ROLLBACK
            txLog.log(UUID.randomUUID(), listingUuid, rec.buyerUuid, rec.sellerUuid, rec.amount, "ROLLBACK");
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            try { if (locked && lockProvider != null) lockProvider.release(lockKey); } catch (SQLException ignored) {}
        }
    }

    // Allow the seller to cancel their own ACTIVE listing
    public boolean cancelListing(UUID sellerUuid, UUID listingUuid) {
        // Only the listing's own seller can cancel, and only while it is ACTIVE. Cancelling an
        // auction costs its bidder nothing, because bids never take money.
        String lockKey = "listing:" + listingUuid;
        boolean locked = false;
        try {
            if (lockProvider != null) {
                locked = lockProvider.tryAcquire(lockKey, java.time.Duration.ofSeconds(10));
                if (!locked) return false;
            }
            Optional<Listing> opt = listingRepo.getByUuid(listingUuid);
            if (opt.isEmpty()) return false;
            Listing l = opt.get();
            if (!l.getSellerUuid().equals(sellerUuid)) return false;
            if (l.getStatus() != ListingStatus.ACTIVE) return false;
            boolean ok = listingRepo.tryUpdateStatusIf(listingUuid, ListingStatus.ACTIVE, ListingStatus.CANCELLED);
            if (!ok) return false;
            // Enqueue return to seller
            if (deliveryQueue != null) deliveryQueue.enqueue(sellerUuid, l.getItemSerialized(), l.getUuid());
            txLog.logExtended(UUID.randomUUID(), l.getUuid(), null, l.getSellerUuid(), l.getPrice(), "CANCEL", metaJson(java.util.Map.of("by", "seller")));
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            try { if (locked && lockProvider != null) lockProvider.release(lockKey); } catch (SQLException ignored) {}
        }
    }

    /**
     * Moves up to max(1, max) queued records into the player's inventory and returns how many were
     * fully delivered and removed. It returns 0 without touching the queue when called off the
     * main thread, within the 750 ms cooldown, when the claim lock is busy, or when the inventory
     * has no empty slot.
     */
    public int claimDeliveries(org.bukkit.entity.Player player, int max) {
        if (deliveryQueue == null) return 0;
        // Require primary thread and empty inventory slot
        if (!org.bukkit.Bukkit.isPrimaryThread()) return 0;
        // Per-player throttle (avoid spamming DB)
        String lockKey = "claim:" + player.getUniqueId();
        boolean locked = false;
        try {
            long now = System.currentTimeMillis();
            Long last = claimThrottle.get(player.getUniqueId());
            if (last != null && (now - last) < 750L) return 0; // cooldown ~0.75s
            // The cooldown stamp is written before the lock and slot checks, so even an attempt
            // that then gives up starts a new wait. A call at 1000 ms followed by one at 1500 ms
            // returns 0 for the second.
            claimThrottle.put(player.getUniqueId(), now);
            if (lockProvider != null) {
                locked = lockProvider.tryAcquire(lockKey, java.time.Duration.ofSeconds(10));
                if (!locked) return 0;
            }
            // One empty slot is enough to start; items that stack onto existing ones can fit
            // beyond it, and the loop below stops at the first item that does not fit fully.
            if (player.getInventory().firstEmpty() == -1) return 0;
            java.util.List<DeliveryQueue.Record> rows = deliveryQueue.fetch(player.getUniqueId(), Math.max(1, max));
            int delivered = 0;
            for (DeliveryQueue.Record r : rows) {
                org.bukkit.inventory.ItemStack stack;
                try {
                    // A record that can't be decoded is skipped and stays queued; the loop moves
                    // on to the next one.
                    stack = org.braretec.globalMarketplace.util.ItemSerializer.fromBase64(r.itemBase64);
                } catch (Exception ex) { continue; }
                // Sanitize: remove internal tags/lore before giving item to player (defense-in-depth)
                try {
                    org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
                    if (meta != null) {
                        // These keys are built from the plugin instance; any failure in this
                        // stripping block is ignored, and the item is then given as decoded.
                        org.bukkit.NamespacedKey tokenKey = new org.bukkit.NamespacedKey(org.braretec.globalMarketplace.GlobalMarketplacePlugin.getInstance(), "gmarket_item_id");
                        org.bukkit.NamespacedKey valueTagKey = new org.bukkit.NamespacedKey(org.braretec.globalMarketplace.GlobalMarketplacePlugin.getInstance(), "value_tagged");
                        // If a token exists, ensure it matches the DB record's listingUuid; remove regardless after checking
                        try {
                            String tokenVal = meta.getPersistentDataContainer().get(tokenKey, org.bukkit.persistence.PersistentDataType.STRING);
                            // A token naming a different listing is logged as
                            // CLAIM_TOKEN_MISMATCH, but the item is still delivered, and both tags
                            // are removed either way.
                            if (tokenVal != null && r.listingUuid != null && !tokenVal.equals(r.listingUuid.toString())) {
                                // Potential replay or mismatch; log and proceed (item will be stripped anyway)
                                try { txLog.logExtended(UUID.randomUUID(), r.listingUuid, player.getUniqueId(), null, BigDecimal.ZERO, "CLAIM_TOKEN_MISMATCH", metaJson(java.util.Map.of("token", tokenVal))); } catch (SQLException ignored) {}
                            }
                        } catch (Throwable ignored) {}
                        meta.getPersistentDataContainer().remove(tokenKey);
                        meta.getPersistentDataContainer().remove(valueTagKey);
                        if (meta.hasLore()) {
                            java.util.List<String> lore = meta.getLore();
                            // Lore lines whose color-stripped text starts with "Value: $" are
                            // dropped; if none remain, the lore is cleared rather than left as an
                            // empty list.
                            lore.removeIf(line -> org.bukkit.ChatColor.stripColor(line).startsWith("Value: $"));
                            if (lore.isEmpty()) meta.setLore(null); else meta.setLore(lore);
                        }
                        stack.setItemMeta(meta);
                    }
                } catch (Throwable ignored) {}
                // Give items
                org.bukkit.inventory.PlayerInventory inv = player.getInventory();
                // addItem returns whatever did not fit; the record is deleted only when nothing is
                // left over.
                java.util.HashMap<Integer, org.bukkit.inventory.ItemStack> leftover = inv.addItem(stack);
                if (leftover.isEmpty()) {
                    // fully delivered
                    deliveryQueue.deleteById(r.id);
                    delivered++;
                } else {
                    // not fully delivered: keep the record queued and stop
                    break;
                }
            }
            return delivered;
        } catch (SQLException e) {
            return 0;
        } finally {
            try { if (locked && lockProvider != null) lockProvider.release(lockKey); } catch (SQLException ignored) {}
        }
    }

    // --- Server Shop (static, config-based) ---
    public void loadServerListings(org.bukkit.configuration.file.FileConfiguration config) {
        // Clearing first makes a reload replace the shop, and leaves it empty when the shop is
        // disabled or lists nothing.
        serverListings.clear();
        if (!config.getBoolean("server-shop.enabled", false)) return;
        java.util.List<?> raw = config.getList("server-shop.listings");
        if (raw == null || raw.isEmpty()) return;
        for (Object obj : raw) {
            // Each entry must be a map with uuid, item and price. An entry that is not a map,
            // lacks one of these keys, or has a bad UUID or price is skipped without stopping the
            // rest.
            if (!(obj instanceof java.util.Map<?, ?> map)) continue;
            try {
                String uuidStr = (String) map.get("uuid");
                String item = (String) map.get("item");
                Object priceObj = map.get("price");
                if (uuidStr == null || item == null || priceObj == null) continue;
                UUID uuid = UUID.fromString(uuidStr);
                // The price is parsed from its text, so a config value of 12.5 becomes the
                // BigDecimal 12.5 rather than a binary double.
                BigDecimal price = new BigDecimal(priceObj.toString());
                Listing listing = new Listing();
                listing.setUuid(uuid);
                listing.setSellerUuid(new UUID(0L, 0L)); // Server as seller
                listing.setItemSerialized(item);
                listing.setType(ListingType.SERVER);
                listing.setPrice(price);
                listing.setStatus(ListingStatus.ACTIVE);
                // Server listings are ACTIVE, have no expiry and exist only in serverListings.
                listing.setCreatedAt(java.time.Instant.now());
                listing.setExpiresAt(null);
                serverListings.add(listing);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns a new list, so callers can't add or remove shop entries through it. The Listing
     * objects inside are the same ones updateServerListingPrice changes.
     */
    public java.util.List<Listing> getServerListings() {
        return new java.util.ArrayList<>(serverListings);
    }

    /**
     * Linear search by UUID; if the config holds duplicate UUIDs, the first match wins.
     */
    public Optional<Listing> getServerListing(UUID uuid) {
        return serverListings.stream().filter(l -> l.getUuid().equals(uuid)).findFirst();
    }

    /**
     * The listing stays in serverListings after a sale, so it can be bought any number of times,
     * and no pending balance is credited. No lock is taken: the buyer is charged, the item queued,
     * and a queue error refunds the buyer.
     */
    public boolean purchaseServerListing(UUID buyerUuid, UUID listingUuid) {
        Optional<Listing> opt = getServerListing(listingUuid);
        if (opt.isEmpty()) return false;
        Listing listing = opt.get();
        BigDecimal price = listing.getPrice();
        if (economyService == null || !economyService.withdraw(buyerUuid, price.doubleValue())) return false;
        // Give item to buyer
        if (deliveryQueue != null) {
            try {
                deliveryQueue.enqueue(buyerUuid, listing.getItemSerialized(), listing.getUuid());
            } catch (SQLException e) {
                // Nothing was delivered, so the buyer gets the money back.
                economyService.deposit(buyerUuid, price.doubleValue());
                return false;
            }
        }
        // Log transaction as system/server sale
        try { txLog.logExtended(UUID.randomUUID(), listing.getUuid(), buyerUuid, new UUID(0L, 0L), price, "SERVER_BUY", metaJson(java.util.Map.of("type", "SERVER", "price", price))); } catch (SQLException ignored) {}
        return true;
    }

    /**
     * Adds an entry with a new random UUID, then rewrites the whole server-shop.listings list in
     * config.
     */
    public Optional<UUID> addServerListing(String itemSerialized, BigDecimal price) {
        UUID uuid = UUID.randomUUID();
        Listing listing = new Listing();
        listing.setUuid(uuid);
        listing.setSellerUuid(new UUID(0L, 0L));
        listing.setItemSerialized(itemSerialized);
        listing.setType(ListingType.SERVER);
        listing.setPrice(price);
        listing.setStatus(ListingStatus.ACTIVE);
        listing.setCreatedAt(java.time.Instant.now());
        listing.setExpiresAt(null);
        serverListings.add(listing);
        saveServerListingsToConfig();
        return Optional.of(uuid);
    }

    public boolean removeServerListing(UUID listingUuid) {
        // removeIf drops every entry with this UUID; config is rewritten only when something was
        // removed.
        boolean removed = serverListings.removeIf(l -> l.getUuid().equals(listingUuid));
        if (removed) saveServerListingsToConfig();
        return removed;
    }

    public boolean updateServerListingPrice(UUID listingUuid, BigDecimal newPrice) {
        Optional<Listing> opt = getServerListing(listingUuid);
        if (opt.isEmpty()) return false;
        // The Listing is changed in place, so lists already returned by getServerListings show the
        // new price too.
        opt.get().setPrice(newPrice);
        saveServerListingsToConfig();
        return true;
    }

    // Saves serverListings to the plugin config under server-shop.listings
    private void saveServerListingsToConfig() {
        // Writes uuid, item and price for each entry in the form loadServerListings reads back.
        // Any exception here is swallowed, so the calling methods return their result whether or
        // not the save succeeded.
        try {
            org.braretec.globalMarketplace.GlobalMarketplacePlugin plugin = org.braretec.globalMarketplace.GlobalMarketplacePlugin.getInstance();
            org.bukkit.configuration.file.FileConfiguration config = plugin.getConfig();
            java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
            for (Listing l : serverListings) {
                java.util.Map<String, Object> map = new java.util.HashMap<>();
                map.put("uuid", l.getUuid().toString());
                map.put("item", l.getItemSerialized());
                map.put("price", l.getPrice().doubleValue());
                list.add(map);
            }
            config.set("server-shop.listings", list);
            plugin.saveConfig();
        } catch (Exception ignored) {}
    }
}
