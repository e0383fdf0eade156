/*
 * Takes the next chat message from a player who has an open search session, keeps it out of public
 * chat, and passes the trimmed text as the query to BedrockMenuAdapter.openMainMenu. The session
 * is cleared before the menu call is scheduled, so only that one message is consumed and the
 * player's later messages reach chat normally.
 */
package org.braretec.globalMarketplace.listeners;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.integrations.BedrockMenuAdapter;
import org.braretec.globalMarketplace.session.SearchSessionManager;

/**
 * Listens for player chat input to handle search query entry.
 */
public class SearchListener implements Listener {
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Players without a session are untouched, and their message goes through.
        if (!SearchSessionManager.get().has(player.getUniqueId())) return;
        event.setCancelled(true);
        // A null message becomes an empty query.
        String query = event.getMessage() == null ? "" : event.getMessage().trim();
        // Clear session and run back on main thread
        SearchSessionManager.get().clear(player.getUniqueId());
        // The chat event can fire off the server thread, so runTask moves the menu opening onto
        // it.
        Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
            BedrockMenuAdapter.openMainMenu(player, 0, query);
        });
    }
}
