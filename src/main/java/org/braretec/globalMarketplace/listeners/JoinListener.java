package org.braretec.globalMarketplace.listeners;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.service.MarketplaceService;

/**
 * Automatically claims pending deliveries when a player joins the server.
 * Includes cooldown protection to prevent repeated claims on quick rejoins.
 */
public class JoinListener implements Listener {
    // 30 seconds cooldown between auto-claims for the same player
    private static final long COOLDOWN_MS = 30_000L;

    /**
     * Entries are never removed; the map holds one timestamp per player who has joined.
     */
    private static final ConcurrentHashMap<UUID, Long> lastAutoClaim = new ConcurrentHashMap<>();

    /**
     * Handles player join event.
     * Schedules automatic claim of any pending marketplace deliveries.
     *
     * @param event the join event
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Check if player is still on cooldown
        long now = System.currentTimeMillis();
        Long last = lastAutoClaim.get(player.getUniqueId());
        // A rejoin within 30 s, e.g. after 10 s, is skipped.
        if (last != null && now - last < COOLDOWN_MS) return;
        // The stamp is set before the task runs, so a claim skipped for a full inventory still
        // starts the cooldown.
        lastAutoClaim.put(player.getUniqueId(), now);

        // 20 ticks is one second at the normal 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(GlobalMarketplacePlugin.getInstance(), () -> {
            MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
            if (svc == null) return;

            // Check if player has inventory space for claiming items
            if (player.getInventory().firstEmpty() == -1) return;
            int delivered = svc.claimDeliveries(player, 5);
            if (delivered > 0) {
                player.sendMessage(GlobalMarketplacePlugin.getInstance()
                    .msg("claim.join-claimed", Collections.singletonMap("count", String.valueOf(delivered))));
            }
        }, 20L); // Delay 1 second
    }
}
