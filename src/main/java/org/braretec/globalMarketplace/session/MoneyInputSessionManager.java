/*
 * Captures the chat messages of players who are entering a money amount for a trade and turns them
 * into that amount. start links a player to a trade session id. onPlayerChat then hides each of
 * their messages, parses it and hands a valid amount to TradeService.setPlayerMoney. After a
 * success or "cancel" it calls stop and reopens the TradeMenu for both traders on the server's
 * main thread. Invalid, negative or refused amounts leave the link in place, so the player can
 * simply type again.
 */
package org.braretec.globalMarketplace.session;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.model.TradeSession;
import org.braretec.globalMarketplace.service.TradeService;

public class MoneyInputSessionManager implements Listener {
    private static MoneyInputSessionManager instance;

    /**
     * The value is the trade session id later passed to TradeService.getTradeSession and
     * TradeMenu.open; a player has at most one entry, so start replaces an earlier one.
     */
    private final Map<UUID, UUID> playerToSessionId = new ConcurrentHashMap<>(); // playerId -> sessionId

    private MoneyInputSessionManager() {}

    public static MoneyInputSessionManager get() {
        if (instance == null) {
            instance = new MoneyInputSessionManager();
        }
        return instance;
    }

    public void start(UUID playerId, UUID sessionId) {
        playerToSessionId.put(playerId, sessionId);
    }

    public void stop(UUID playerId) {
        playerToSessionId.remove(playerId);
    }

    public boolean isInSession(UUID playerId) {
        return playerToSessionId.containsKey(playerId);
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        if (!isInSession(playerId)) {
            return;
        }

        event.setCancelled(true); // Prevent the message from showing in chat

        UUID sessionId = playerToSessionId.get(playerId);
        // Surrounding whitespace is dropped before both the cancel check, which ignores case so
        // "CANCEL" also works, and the number parse.
        String input = event.getMessage().trim();

        if (input.equalsIgnoreCase("cancel")) {
            stop(playerId);
            player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.money-cancelled"));
            // Re-open the trade menu on main thread to avoid async Bukkit API calls
            GlobalMarketplacePlugin.getInstance().getServer().getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                TradeService tradeService = GlobalMarketplacePlugin.getInstance().getTradeService();
                TradeSession session = tradeService.getTradeSession(sessionId);
                if (session != null) {
                    // Open for the other player so both are refreshed
                    Player other = GlobalMarketplacePlugin.getInstance().getServer().getPlayer(session.getOtherPlayer(playerId));
                    if (other != null) new org.braretec.globalMarketplace.ui.TradeMenu().open(other, sessionId);
                }
                // Also refresh the current player's UI
                new org.braretec.globalMarketplace.ui.TradeMenu().open(player, sessionId);
            });
            return;
        }

        BigDecimal amount;
        try {
            // BigDecimal's string form also accepts signs and exponents, so "1e3" becomes 1000,
            // while "12,50" or "10 coins" throws and gets the invalid message; zero passes the
            // check below.
            amount = new BigDecimal(input);
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.money-negative"));
                return;
            }
        } catch (NumberFormatException e) {
            player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.money-invalid"));
            return;
        }

        TradeService tradeService = GlobalMarketplacePlugin.getInstance().getTradeService();
        // Only a true result ends input mode; the exact parsed amount is stored, while the amount
        // shown to the player is cut to two decimals.
        if (tradeService.setPlayerMoney(playerId, amount)) {
            stop(playerId);
            // Rounding down truncates the display, so 12.349 is shown as 12.34 and 5 as 5.00.
            String amt = amount.setScale(2, java.math.RoundingMode.DOWN).toPlainString();
            player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.money-set", java.util.Collections.singletonMap("amount", amt)));
            // Re-open the trade menu on main thread to avoid async Bukkit API calls
            GlobalMarketplacePlugin.getInstance().getServer().getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                TradeSession session = tradeService.getTradeSession(sessionId);
                if (session != null) {
                    // Open for the other player so both are refreshed
                    Player other = GlobalMarketplacePlugin.getInstance().getServer().getPlayer(session.getOtherPlayer(playerId));
                    if (other != null) new org.braretec.globalMarketplace.ui.TradeMenu().open(other, sessionId);
                }
                // Also refresh the current player's UI
                new org.braretec.globalMarketplace.ui.TradeMenu().open(player, sessionId);
            });
        } else {
            // The link stays open here, and the reply names the balance cut to two decimals, or
            // "unknown" when getBalance returns empty.
            Optional<BigDecimal> balOpt = tradeService.getBalance(playerId);
            String balStr = balOpt.map(b -> b.setScale(2, java.math.RoundingMode.DOWN).toPlainString()).orElse("unknown");
            player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.money-set-failed", java.util.Collections.singletonMap("available", balStr)));
        }
    }
}
