package org.braretec.globalMarketplace.listeners;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.service.MarketplaceService;
import org.braretec.globalMarketplace.session.CreationSessionManager;
import org.braretec.globalMarketplace.util.ItemSerializer;

/**
 * Handles chat-based listing creation flow for both fixed-price and auction listings.
 * Items are taken from the player's main hand when finalizing the listing.
 * Thread-safe with per-player locks to prevent duplication.
 */
public class CreationListener implements Listener {
    // Per-player listing locks to prevent concurrent listing attempts
    private static final ConcurrentHashMap<UUID, ReentrantLock> CREATE_LOCKS = new ConcurrentHashMap<>();

    /**
     * Handles chat input for listing creation.
     * Processes fixed-price or auction listing creation from chat input.
     *
     * @param event the chat event
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        CreationSessionManager mgr = CreationSessionManager.get();
        CreationSessionManager.Session session = mgr.get(player.getUniqueId());
        // Without an active session the message goes to chat untouched.
        if (session == null) return;

        // Cancelled on the chat thread before any validation, so the input never appears in chat
        // even if creation fails.
        event.setCancelled(true);
        String msg = event.getMessage().trim();
        CreationSessionManager.Mode mode = session.mode;

        // Inventory and item access happen on the main thread; the message and mode were captured
        // beforehand.
        Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
            MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
            if (svc == null) {
                player.sendMessage("§cMarketplace unavailable.");
                mgr.clear(player.getUniqueId());
                return;
            }

            ItemStack inHand = player.getInventory().getItemInMainHand();
            // An empty hand ends the session; the player must start creation again.
            if (inHand == null || inHand.getType() == Material.AIR) {
                player.sendMessage("§cHold the item in your main hand to list it.");
                mgr.clear(player.getUniqueId());
                return;
            }

            // Acquire per-player listing lock with timeout to prevent deadlock
            ReentrantLock lock = CREATE_LOCKS.computeIfAbsent(player.getUniqueId(), k -> new ReentrantLock());
            // Waits at most 2 seconds. On timeout or interrupt the session is cleared and nothing
            // is listed.
            boolean acquired = false;
            try {
                // Try to acquire lock with 2-second timeout
                acquired = lock.tryLock(2, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }

            if (!acquired) {
                player.sendMessage("§eAnother listing action is in progress. Please try again in a moment.");
                mgr.clear(player.getUniqueId());
                return;
            }
            try {
                // Tag the item with a unique listing token to bind the chosen item to this session
                NamespacedKey tokenKey = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_item_id");
                // The same UUID is both the listing id sent to the service and the token that ties
                // the held item to this listing.
                UUID listingId = UUID.randomUUID();

                // Add token to a clone used for serialization
                ItemStack toSerialize = inHand.clone();
                ItemMeta cloneMeta = toSerialize.getItemMeta();
                if (cloneMeta != null) {
                    cloneMeta.getPersistentDataContainer().set(tokenKey, PersistentDataType.STRING, listingId.toString());
                    toSerialize.setItemMeta(cloneMeta);
                }

                // Also add the token to the live item so we can verify identity after the listing is created
                ItemMeta liveMeta = inHand.getItemMeta();
                // The live item is tagged before the input is parsed; the not-created branches
                // below and the invalid-input catch remove the tag again.
                if (liveMeta != null) {
                    liveMeta.getPersistentDataContainer().set(tokenKey, PersistentDataType.STRING, listingId.toString());
                    inHand.setItemMeta(liveMeta);
                }

                if (mode == CreationSessionManager.Mode.FIXED) {
                    // NumberFormatException is an IllegalArgumentException, so input like "abc"
                    // reaches the usage message; "0" or "-5" are rejected by the check below.
                    BigDecimal price = new BigDecimal(msg);
                    if (price.compareTo(BigDecimal.ZERO) <= 0) throw new IllegalArgumentException();
                    String serialized = ItemSerializer.toBase64(toSerialize);
                    Optional<UUID> created = svc.createFixedListing(listingId, player.getUniqueId(), serialized, price);
                    if (created.isPresent()) {
                        // Verify the held item still contains the token before taking it
                        ItemStack current = player.getInventory().getItemInMainHand();
                        boolean tokenOk = false;
                        if (current != null) {
                            ItemMeta cm = current.getItemMeta();
                            if (cm != null) {
                                String val = cm.getPersistentDataContainer().get(tokenKey, PersistentDataType.STRING);
                                tokenOk = listingId.toString().equals(val);
                            }
                        }
                        if (!tokenOk) {
                            player.sendMessage("§cListing aborted: held item changed during creation.");
                            throw new RuntimeException("Item token mismatch");
                        }
                        // The whole stack is removed, and only after the service confirmed
                        // creation.
                        player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
                        player.sendMessage("§aFixed listing created. ID: " + created.get());
                    } else {
                        player.sendMessage("§cFailed to create fixed listing.");
                        // Cleanup: remove token from live item since nothing was created
                        try {
                            ItemMeta lm = inHand.getItemMeta();
                            if (lm != null) {
                                lm.getPersistentDataContainer().remove(tokenKey);
                                inHand.setItemMeta(lm);
                            }
                        } catch (Exception ignored) {}
                    }
                } else if (mode == CreationSessionManager.Mode.AUCTION) {
                    // Expects "<start price> <minutes>", e.g. "100 60"; tokens after the second
                    // are ignored.
                    String[] parts = msg.split("\\s+");
                    if (parts.length < 2) throw new IllegalArgumentException();
                    BigDecimal start = new BigDecimal(parts[0]);
                    // Values beyond int range throw NumberFormatException and get the usage
                    // message.
                    int minutes = Integer.parseInt(parts[1]);
                    if (start.compareTo(BigDecimal.ZERO) <= 0 || minutes <= 0) throw new IllegalArgumentException();
                    String serialized = ItemSerializer.toBase64(toSerialize);
                    // The end time is now plus the given minutes, e.g. 60 ends one hour after
                    // creation.
                    Optional<UUID> created = svc.createAuctionListing(listingId, player.getUniqueId(), serialized,
                            start, Instant.now().plus(Duration.ofMinutes(minutes)));
                    if (created.isPresent()) {
                        // Verify the held item still contains the token before taking it
                        ItemStack current = player.getInventory().getItemInMainHand();
                        boolean tokenOk = false;
                        if (current != null) {
                            ItemMeta cm = current.getItemMeta();
                            if (cm != null) {
                                String val = cm.getPersistentDataContainer().get(tokenKey, PersistentDataType.STRING);
                                tokenOk = listingId.toString().equals(val);
                            }
                        }
                        if (!tokenOk) {
                            player.sendMessage("§cAuction aborted: held item changed during creation.");
                            throw new RuntimeException("Item token mismatch");
                        }
                        player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
                        player.sendMessage("§aAuction created. ID: " + created.get());
                    } else {
                        player.sendMessage("§cFailed to create auction.");
                        // Cleanup: remove token from live item since nothing was created
                        try {
                            ItemMeta lm = inHand.getItemMeta();
                            if (lm != null) {
                                lm.getPersistentDataContainer().remove(tokenKey);
                                inHand.setItemMeta(lm);
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } catch (IllegalArgumentException ex) {
                // This catch must stay before the RuntimeException catch, since
                // IllegalArgumentException is a subclass and would otherwise be swallowed by it.
                ItemMeta lm = inHand.getItemMeta();
                if (lm != null) {
                    lm.getPersistentDataContainer().remove(new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_item_id"));
                    inHand.setItemMeta(lm);
                }
                if (mode == CreationSessionManager.Mode.FIXED)
                    player.sendMessage("§eEnter a valid price, e.g. 100 or 99.99");
                else
                    player.sendMessage("§eEnter start price and minutes, e.g. 100 60");
            } catch (RuntimeException ex) {
                // Generic handler for token mismatch or other runtime failures
                player.sendMessage("§cFailed to process item. Please try again.");
            } finally {
                // The lock map entry is removed only when no thread is waiting. remove(key, value)
                // leaves alone a newer lock stored under the same player.
                try { lock.unlock(); } catch (IllegalMonitorStateException ignored) {}
                if (!lock.hasQueuedThreads()) {
                    CREATE_LOCKS.remove(player.getUniqueId(), lock);
                }
                // The session is cleared on every path, including success, so each listing needs a
                // new session.
                mgr.clear(player.getUniqueId());
            }
        });
    }
}
