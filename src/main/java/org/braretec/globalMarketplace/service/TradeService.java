/*
 * Runs player-to-player trades from request to completion: a request waits in pendingRequests,
 * accepting it builds a TradeSession stored in activeSessions and linked to both players through
 * playerToSession, and later calls look the session up through that link. Players change their
 * offers with item and money calls, mark themselves ready, and then confirm. The second
 * confirmation runs executeTrade, which checks inventory space, moves money, hands over items and
 * drops the session. Item and money edits call resetConfirmations, so each change to an offer
 * needs a fresh confirmation. cancelTrade can end a session at any point and gives offered items
 * back to online players.
 */
package org.braretec.globalMarketplace.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.economy.EconomyService;
import org.braretec.globalMarketplace.model.TradeRequest;
import org.braretec.globalMarketplace.model.TradeSession;
import org.braretec.globalMarketplace.repo.BalanceRepository;
import org.braretec.globalMarketplace.ui.TradeMenu;

/**
 * Service for managing player-to-player trading.
 */
public class TradeService {
    
    // Store pending trade requests: RequestId -> TradeRequest
    private final Map<UUID, TradeRequest> pendingRequests = new ConcurrentHashMap<>();
    
    // Store active trade sessions: SessionId -> TradeSession
    private final Map<UUID, TradeSession> activeSessions = new ConcurrentHashMap<>();
    
    // Map player UUIDs to their active session ID: PlayerUUID -> SessionId
    private final Map<UUID, UUID> playerToSession = new ConcurrentHashMap<>();
    
    /**
     * Internal balance store, used for balance reads and transfers whenever economyService is null
     * or reports itself disabled.
     */
    private final BalanceRepository balanceRepo;
    /**
     * Optional external economy; it is null after the one-argument constructor, and then every
     * money path falls back to balanceRepo.
     */
    private final EconomyService economyService;
    
    public TradeService(BalanceRepository balanceRepo) {
        // Passes no external economy, so getBalance and executeTrade always go through balanceRepo
        // for this instance.
        this(balanceRepo, null);
    }

    public TradeService(BalanceRepository balanceRepo, EconomyService economyService) {
        this.balanceRepo = balanceRepo;
        this.economyService = economyService;
    }
    
    /**
     * Create a new trade request from initiator to target.
     * @return TradeRequest if successful, null if failed
     */
    public TradeRequest createTradeRequest(UUID initiator, UUID target) {
        // Bukkit.getPlayer returns null for players who are not online, so both sides must be
        // online for a request to be made.
        Player initiatorPlayer = Bukkit.getPlayer(initiator);
        Player targetPlayer = Bukkit.getPlayer(target);
        
        if (initiatorPlayer == null || targetPlayer == null) {
            return null;
        }
        
        // Check if either player is already in a trade
        if (isPlayerInTrade(initiator) || isPlayerInTrade(target)) {
            return null;
        }
        
        // Remove any existing request from initiator
        pendingRequests.entrySet().removeIf(entry -> 
            entry.getValue().getInitiator().equals(initiator));
        
        // Earlier requests by this initiator were removed just above, so a new request replaces
        // them; requests other players sent to either party are left alone.
        TradeRequest request = new TradeRequest(initiator, target);
        // Keyed by the request's own ID, so finding a request by player means scanning the values,
        // as findPendingRequest and getPendingRequestForTarget do.
        pendingRequests.put(request.getRequestId(), request);

        // Notify target
        targetPlayer.sendMessage(GlobalMarketplacePlugin.getInstance().msg(
                "trade.request-received",
                Collections.singletonMap("initiator", initiatorPlayer.getName())));
        targetPlayer.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.request-expires"));

        // Notify initiator
        initiatorPlayer.sendMessage(GlobalMarketplacePlugin.getInstance().msg(
                "trade.request-sent",
                Collections.singletonMap("target", targetPlayer.getName())));
        
        return request;
    }
    
    /**
     * Accept a trade request.
     */
    public boolean acceptTradeRequest(UUID target, UUID initiator) {
        // The argument order differs between the two methods: this one takes the target first,
        // findPendingRequest takes the initiator first.
        TradeRequest request = findPendingRequest(initiator, target);
        // Requests that cleanupExpiredRequests has not yet swept are still in the map, so expiry
        // is checked here as well; an expired request is left for that sweep.
        if (request == null || request.isExpired()) {
            return false;
        }
        
        // A player already in a trade keeps that session; the request stays pending.
        if (isPlayerInTrade(initiator) || isPlayerInTrade(target)) {
            return false;
        }

        // The status is set first and the request is then removed, so later lookups no longer find
        // it.
        request.setStatus(TradeRequest.TradeRequestStatus.ACCEPTED);
        pendingRequests.remove(request.getRequestId());
        
        // Create trade session
        TradeSession session = new TradeSession(initiator, target);
        // Both players map to the same session ID; these puts make isPlayerInTrade true for both
        // and block new requests involving either.
        activeSessions.put(session.getSessionId(), session);
        playerToSession.put(initiator, session.getSessionId());
        playerToSession.put(target, session.getSessionId());
        
        // Open trade menu for both players on next tick
        Player initiatorPlayer = Bukkit.getPlayer(initiator);
        Player targetPlayer = Bukkit.getPlayer(target);
        
        // If either player went offline since the request, the session is still registered but no
        // menu opens and no message is sent.
        if (initiatorPlayer != null && targetPlayer != null) {
            // Notify both
            initiatorPlayer.sendMessage(GlobalMarketplacePlugin.getInstance().msg(
                    "trade.accept-notify-initiator", Collections.singletonMap("player", targetPlayer.getName())));
            targetPlayer.sendMessage(GlobalMarketplacePlugin.getInstance().msg(
                    "trade.accept-notify-target", Collections.singletonMap("player", initiatorPlayer.getName())));
            
            // Schedule menu opening to next tick
            GlobalMarketplacePlugin.getInstance().getServer().getScheduler().runTask(
                GlobalMarketplacePlugin.getInstance(),
                () -> {
                    // runTask runs this on the server's main thread on a later tick, using the
                    // Player objects fetched above.
                    new TradeMenu().open(initiatorPlayer, session.getSessionId());
                    new TradeMenu().open(targetPlayer, session.getSessionId());
                }
            );
        }
        
        return true;
    }
    
    /**
     * Decline a trade request.
     */
    public boolean declineTradeRequest(UUID target, UUID initiator) {
        // Unlike acceptance, there is no expiry check, so an expired request that has not been
        // swept can still be declined.
        TradeRequest request = findPendingRequest(initiator, target);
        if (request == null) {
            return false;
        }
        
        request.setStatus(TradeRequest.TradeRequestStatus.DECLINED);
        pendingRequests.remove(request.getRequestId());
        
        Player initiatorPlayer = Bukkit.getPlayer(initiator);
        Player targetPlayer = Bukkit.getPlayer(target);
        
        if (initiatorPlayer != null) {
            // "player" stands in for the name when the other party is offline.
            String name = targetPlayer != null ? targetPlayer.getName() : "player";
            initiatorPlayer.sendMessage(GlobalMarketplacePlugin.getInstance().msg(
                    "trade.declined-by-other", Collections.singletonMap("player", name)));
        }
        if (targetPlayer != null) {
            String name = initiatorPlayer != null ? initiatorPlayer.getName() : "player";
            targetPlayer.sendMessage(GlobalMarketplacePlugin.getInstance().msg(
                    "trade.declined-self", Collections.singletonMap("player", name)));
        }
        
        return true;
    }
    
    /**
     * Get active trade session for a player.
     */
    public TradeSession getPlayerTradeSession(UUID playerId) {
        // Two lookups, player to session ID and then ID to session; the result is null if either
        // mapping is missing.
        UUID sessionId = playerToSession.get(playerId);
        if (sessionId == null) return null;
        return activeSessions.get(sessionId);
    }
    
    /**
     * Get pending trade request for a target player.
     */
    public TradeRequest getPendingRequestForTarget(UUID targetId) {
        // Returns the first PENDING match in map iteration order, with no expiry check; if several
        // players have asked the same target, this code does not fix which one is returned.
        return pendingRequests.values().stream()
            .filter(req -> req.getTarget().equals(targetId) && 
                          req.getStatus() == TradeRequest.TradeRequestStatus.PENDING)
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Get trade session by ID.
     */
    public TradeSession getTradeSession(UUID sessionId) {
        return activeSessions.get(sessionId);
    }
    
    /**
     * Check if player is in an active trade.
     */
    public boolean isPlayerInTrade(UUID playerId) {
        // Only playerToSession is read, so a player counts as trading from acceptance until
        // cancelTrade or cleanupSession removes the mapping.
        return playerToSession.containsKey(playerId);
    }
    
    /**
     * Get player's balance.
     */
    public Optional<BigDecimal> getBalance(UUID playerId) {
        try {
            // The external economy wins when present and enabled; its double balance goes through
            // BigDecimal.valueOf and is truncated to cents, e.g. 10.239 becomes 10.23.
            if (economyService != null && economyService.isEnabled()) {
                double bal = economyService.getBalance(playerId);
                return Optional.of(BigDecimal.valueOf(bal).setScale(2, RoundingMode.DOWN));
            }
            return balanceRepo.getBalance(playerId);
        } catch (Exception e) {
            // Any failure from either source gives an empty Optional, which setPlayerMoney treats
            // as having no balance limit.
            return Optional.empty();
        }
    }
    
    /**
     * Add item to trade session.
     */
    public boolean addItemToTrade(UUID playerId, ItemStack item) {
        TradeSession session = getPlayerTradeSession(playerId);
        // Offers can only be changed while the session is ACTIVE.
        if (session == null || session.getStatus() != TradeSession.TradeSessionStatus.ACTIVE) {
            return false;
        }
        
        // Anyone who is not player 1 is treated as player 2; the session came from
        // playerToSession, so the caller is one of the two.
        if (session.isPlayer1(playerId)) {
            session.addPlayer1Item(item);
        } else {
            session.addPlayer2Item(item);
        }
        
        // Reset confirmations when trade changes
        session.resetConfirmations();
        return true;
    }
    
    /**
     * Remove item from trade session.
     */
    public boolean removeItemFromTrade(UUID playerId, int index) {
        TradeSession session = getPlayerTradeSession(playerId);
        if (session == null || session.getStatus() != TradeSession.TradeSessionStatus.ACTIVE) {
            return false;
        }
        
        if (session.isPlayer1(playerId)) {
            // The index goes to the session unchecked, so range handling is left to TradeSession.
            session.removePlayer1Item(index);
        } else {
            session.removePlayer2Item(index);
        }
        
        // Reset confirmations when trade changes
        session.resetConfirmations();
        return true;
    }
    
    /**
     * Try to set player's money offer, respecting balance limits.
     */
    public boolean setPlayerMoney(UUID playerId, BigDecimal amount) {
        TradeSession session = getPlayerTradeSession(playerId);
        if (session == null || session.getStatus() != TradeSession.TradeSessionStatus.ACTIVE) {
            return false;
        }
        if (amount == null) return false;
        // Truncated to cents before any check, e.g. 5.999 becomes 5.99; a zero amount is accepted
        // and sets the offer to nothing.
        amount = amount.setScale(2, RoundingMode.DOWN);
        if (amount.compareTo(BigDecimal.ZERO) < 0) return false;
        BigDecimal current = getBalance(playerId).orElse(null);
        // An offer above the current balance is refused, e.g. 50.00 against 40.00; the balance is
        // only compared here and not held, so the withdrawal in executeTrade can still fail later.
        if (current != null && amount.compareTo(current) > 0) {
            return false;
        }
        if (session.isPlayer1(playerId)) {
            session.setPlayer1Money(amount);
        } else {
            session.setPlayer2Money(amount);
        }
        // Reset ready/confirmations on money changes
        session.resetConfirmations();
        return true;
    }
    
    /**
     * Set player ready state. When both are ready, trade proceeds toward final confirmation.
     */
    public boolean setPlayerReady(UUID playerId, boolean ready) {
        TradeSession session = getPlayerTradeSession(playerId);
        if (session == null || session.getStatus() != TradeSession.TradeSessionStatus.ACTIVE) {
            return false;
        }
        // Changing the ready flag does not call resetConfirmations, unlike item and money changes.
        if (session.isPlayer1(playerId)) {
            session.setPlayer1Ready(ready);
        } else {
            session.setPlayer2Ready(ready);
        }
        return true;
    }

    /**
     * Confirm trade for a player. When both confirm, execute the trade.
     * @return false if the confirmation was rejected or the trade failed, true otherwise
     */
    public boolean confirmTrade(UUID playerId) {
        TradeSession session = getPlayerTradeSession(playerId);
        if (session == null || session.getStatus() != TradeSession.TradeSessionStatus.ACTIVE) {
            return false;
        }
        // Must be ready from both sides before final confirm
        if (!session.bothPlayersReady()) {
            return false;
        }
        // Confirming is only allowed once bothPlayersReady holds.
        if (session.isPlayer1(playerId)) {
            session.setPlayer1Confirmed(true);
        } else {
            session.setPlayer2Confirmed(true);
        }
        
        // Check if both confirmed
        if (session.bothPlayersConfirmed()) {
            // The confirmation that completes the pair runs the trade and passes its result back;
            // a first confirmation returns true while waiting for the other player.
            return executeTrade(session);
        }
        
        return true;
    }
    
    /**
     * Cancel a trade session.
     */
    public boolean cancelTrade(UUID playerId) {
        TradeSession session = getPlayerTradeSession(playerId);
        if (session == null) return false;
        
        // Works in any session status as long as the player is still mapped; the session and both
        // mappings are removed before anyone is notified.
        session.setStatus(TradeSession.TradeSessionStatus.CANCELLED);
        activeSessions.remove(session.getSessionId());
        playerToSession.remove(session.getPlayer1());
        playerToSession.remove(session.getPlayer2());
        
        Player player1 = Bukkit.getPlayer(session.getPlayer1());
        Player player2 = Bukkit.getPlayer(session.getPlayer2());
        
        if (player1 != null) {
            player1.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.cancelled"));
            // The menu is closed before items are returned; returnItems drops anything that does
            // not fit at the player's location, and only players online at this point get their
            // items back.
            player1.closeInventory();
            // Return items
            returnItems(player1, session.getPlayer1Items());
        }
        if (player2 != null) {
            player2.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.cancelled"));
            player2.closeInventory();
            // Return items
            returnItems(player2, session.getPlayer2Items());
        }
        
        return true;
    }
    
    /**
     * Execute the trade after both players confirmed.
     */
    private boolean executeTrade(TradeSession session) {
        Player player1 = Bukkit.getPlayer(session.getPlayer1());
        Player player2 = Bukkit.getPlayer(session.getPlayer2());
        
        // With either player offline, the trade is cancelled through player 1, which clears both
        // mappings and returns items to whoever is online.
        if (player1 == null || player2 == null) {
            cancelTrade(session.getPlayer1());
            return false;
        }
        
        try {
            // Verify both players can actually hold all items they will receive.
            boolean p2CanReceive = canReceiveAll(player2, session.getPlayer1Items());
            boolean p1CanReceive = canReceiveAll(player1, session.getPlayer2Items());
            if (!p2CanReceive || !p1CanReceive) {
                // One or both cannot receive; notify and return to confirmation screen
                if (!p2CanReceive) {
                    player2.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.invspace-self"));
                    player1.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.invspace-other"));
                }
                if (!p1CanReceive) {
                    player1.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.invspace-self"));
                    player2.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.invspace-other"));
                }
                // Reset to confirmation phase so players can fix inventory
                session.resetConfirmations();
                // Refresh menus
                if (player1.isOnline()) new TradeMenu().open(player1, session.getSessionId());
                if (player2.isOnline()) new TradeMenu().open(player2, session.getSessionId());
                // The session stays ACTIVE with confirmations reset, so players can clear space
                // and confirm again.
                return false;
            }

            BigDecimal p1Pay = session.getPlayer1Money();
            BigDecimal p2Pay = session.getPlayer2Money();
            // The same choice as getBalance: the external economy when present and enabled,
            // otherwise internal transfers.
            boolean useVault = (economyService != null && economyService.isEnabled());

            if (useVault) {
                // Vault transfers: withdraw both first, then deposit
                boolean p1Withdrew = true;
                boolean p2Withdrew = true;
                // Both withdrawals happen before any deposit, so a failed second withdrawal only
                // has to refund the first; amounts reach the economy as doubles.
                if (p1Pay.compareTo(BigDecimal.ZERO) > 0) {
                    p1Withdrew = economyService.withdraw(session.getPlayer1(), p1Pay.doubleValue());
                    if (!p1Withdrew) {
                        player1.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.failed-you-balance"));
                        player2.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.failed-other-balance"));
                        // The session stays ACTIVE and its confirmations are not reset here, so a
                        // later confirmTrade call from either player runs executeTrade again.
                        return false;
                    }
                }
                if (p2Pay.compareTo(BigDecimal.ZERO) > 0) {
                    p2Withdrew = economyService.withdraw(session.getPlayer2(), p2Pay.doubleValue());
                    if (!p2Withdrew) {
                        // rollback first withdrawal if needed
                        if (p1Pay.compareTo(BigDecimal.ZERO) > 0 && p1Withdrew) {
                            economyService.deposit(session.getPlayer1(), p1Pay.doubleValue());
                        }
                        player1.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.failed-other-balance"));
                        player2.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.failed-you-balance"));
                        return false;
                    }
                }
                // Deposit
                if (p1Pay.compareTo(BigDecimal.ZERO) > 0) {
                    economyService.deposit(session.getPlayer2(), p1Pay.doubleValue());
                }
                if (p2Pay.compareTo(BigDecimal.ZERO) > 0) {
                    economyService.deposit(session.getPlayer1(), p2Pay.doubleValue());
                }
            } else {
                // Internal balances path with reverse-on-failure
                if (p1Pay.compareTo(BigDecimal.ZERO) > 0) {
                    // transferBalance moves the amount directly from player 1 to player 2; if it
                    // reports false, nothing has been transferred yet by this method.
                    if (!balanceRepo.transferBalance(session.getPlayer1(), session.getPlayer2(), p1Pay)) {
                        player1.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.failed-you-balance"));
                        player2.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.failed-other-balance"));
                        return false;
                    }
                }
                if (p2Pay.compareTo(BigDecimal.ZERO) > 0) {
                    if (!balanceRepo.transferBalance(session.getPlayer2(), session.getPlayer1(), p2Pay)) {
                        // rollback first if needed
                        if (p1Pay.compareTo(BigDecimal.ZERO) > 0) {
                            // Undoes the first transfer by moving p1Pay back from player 2 to
                            // player 1, e.g. 10 went to player 2, player 2's 5 failed, so 10 moves
                            // back.
                            balanceRepo.transferBalance(session.getPlayer2(), session.getPlayer1(), p1Pay);
                        }
                        player1.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.failed-other-balance"));
                        player2.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.failed-you-balance"));
                        return false;
                    }
                }
            }
            
            // Give items
            giveItems(player2, session.getPlayer1Items());
            // Items are handed over only after all money has moved, each player receiving the
            // other's offer; anything that does not fit is dropped beside them.
            giveItems(player1, session.getPlayer2Items());
            
            // Complete trade
            session.setStatus(TradeSession.TradeSessionStatus.COMPLETED);
            // Removes the session and both mappings; unlike cancelTrade it returns no items, since
            // they were just handed over.
            cleanupSession(session.getSessionId());
            
            player1.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.completed"));
            player2.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.completed"));
            
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception cancels through player 1, which hands each online player's offered
            // items back; money moved before the exception is not reversed here.
            cancelTrade(session.getPlayer1());
            return false;
        }
    }
    
    /**
     * Check if a player can receive all items into their main inventory (no partial fits).
     */
    private boolean canReceiveAll(Player player, List<ItemStack> items) {
        try {
            Inventory inv = player.getInventory();
            // Clone the 36 storage slots to simulate additions; a chest has no room for armour
            // and off-hand slots, and addItem never fills them.
            Inventory temp = Bukkit.createInventory(null, 36);
            // Copy current contents
            ItemStack[] contents = inv.getStorageContents();
            // Each stack is cloned so that adding to the temporary inventory cannot change the
            // player's real stacks.
            ItemStack[] copy = new ItemStack[contents.length];
            for (int i = 0; i < contents.length; i++) {
                copy[i] = contents[i] == null ? null : contents[i].clone();
            }
            temp.setContents(copy);
            
            for (ItemStack it : items) {
                if (it == null) continue;
                // Items are added in order and stay in temp, so later items compete for the space
                // left; e.g. one free slot and two full stacks of 64 leaves the second over, and
                // the result is false.
                Map<Integer, ItemStack> left = temp.addItem(it.clone());
                if (!left.isEmpty()) {
                    return false; // not all fit
                }
            }
            return true;
        } catch (Throwable t) {
            // If the simulation fails, allow the trade rather than block it
            return true;
        }
    }
    
    private void returnItems(Player player, List<ItemStack> items) {
        // Returning offered items works the same as giving received ones.
        giveItems(player, items);
    }
    
    private void giveItems(Player player, List<ItemStack> items) {
        for (ItemStack item : items) {
            // addItem may spread the stack over several slots and returns what did not fit, which
            // is dropped at the player's location rather than lost.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            // Drop any items that couldn't fit
            for (ItemStack dropped : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), dropped);
            }
        }
    }
    
    private void cleanupSession(UUID sessionId) {
        // remove hands back the session so both player mappings can be cleared; a repeat call
        // finds nothing and does nothing.
        TradeSession session = activeSessions.remove(sessionId);
        if (session != null) {
            playerToSession.remove(session.getPlayer1());
            playerToSession.remove(session.getPlayer2());
        }
    }
    
    private TradeRequest findPendingRequest(UUID initiator, UUID target) {
        // Matches on initiator, target and PENDING status only; expiry is left to the caller, as
        // acceptTradeRequest checks it and declineTradeRequest does not.
        return pendingRequests.values().stream()
            .filter(req -> req.getInitiator().equals(initiator) && 
                          req.getTarget().equals(target) &&
                          req.getStatus() == TradeRequest.TradeRequestStatus.PENDING)
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Clean up expired trade requests.
     */
    public void cleanupExpiredRequests() {
        // Expired requests are marked EXPIRED and dropped in one pass over the map; only the
        // initiator is told, and only when online.
        pendingRequests.entrySet().removeIf(entry -> {
            TradeRequest request = entry.getValue();
            if (request.isExpired()) {
                request.setStatus(TradeRequest.TradeRequestStatus.EXPIRED);
                
                Player initiator = Bukkit.getPlayer(request.getInitiator());
                if (initiator != null) {
                    Player target = Bukkit.getPlayer(request.getTarget());
                    // Falls back to "player" when the target is offline.
                    String name = target != null ? target.getName() : "player";
                    initiator.sendMessage(GlobalMarketplacePlugin.getInstance().msg(
                            "trade.request-expired", Collections.singletonMap("player", name)));
                }
                
                return true;
            }
            return false;
        });
    }
}
