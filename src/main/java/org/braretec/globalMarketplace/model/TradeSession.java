/*
 * Holds the mutable state of one two-player trade: each side's offered items and money, plus a
 * ready flag and a confirm flag per player. Callers add or remove items and set amounts, then flip
 * the ready and confirm flags; bothPlayersReady and bothPlayersConfirmed combine the per-player
 * flags. resetConfirmations clears only the confirm flags and leaves the ready flags as they are.
 * Status starts ACTIVE and changes only through setStatus. There is no locking, so concurrent
 * access must be coordinated by the caller.
 */
package org.braretec.globalMarketplace.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Represents an active trade session between two players.
 * Handles item and money exchange with ready/confirm states.
 */
public class TradeSession {

    private final UUID sessionId;
    private final UUID player1;
    private final UUID player2;
    private final Instant createdAt;

    /**
     * Each list holds clones made in the add methods; the stacks passed in by callers are not
     * stored.
     */
    private final List<ItemStack> player1Items;
    private final List<ItemStack> player2Items;

    /**
     * Both amounts start at BigDecimal.ZERO rather than null.
     */
    private BigDecimal player1Money;
    private BigDecimal player2Money;

    private boolean player1Ready;
    private boolean player2Ready;
    private boolean player1Confirmed;
    private boolean player2Confirmed;

    private TradeSessionStatus status;

    public TradeSession(UUID player1, UUID player2) {
        this.sessionId = UUID.randomUUID();
        this.player1 = player1;
        this.player2 = player2;
        this.createdAt = Instant.now();
        this.player1Items = new ArrayList<>();
        this.player2Items = new ArrayList<>();
        this.player1Money = BigDecimal.ZERO;
        this.player2Money = BigDecimal.ZERO;
        this.player1Ready = false;
        this.player2Ready = false;
        this.player1Confirmed = false;
        this.player2Confirmed = false;
        this.status = TradeSessionStatus.ACTIVE;
    }

    // Getters
    public UUID getSessionId() {
        return sessionId;
    }

    public UUID getPlayer1() {
        return player1;
    }

    public UUID getPlayer2() {
        return player2;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns a new list, so adding to or removing from it leaves the offer unchanged; the
     * ItemStack elements are the same objects held in the session.
     */
    public List<ItemStack> getPlayer1Items() {
        return new ArrayList<>(player1Items);
    }

    public List<ItemStack> getPlayer2Items() {
        return new ArrayList<>(player2Items);
    }

    public BigDecimal getPlayer1Money() {
        return player1Money;
    }

    public BigDecimal getPlayer2Money() {
        return player2Money;
    }

    public boolean isPlayer1Ready() {
        return player1Ready;
    }

    public boolean isPlayer2Ready() {
        return player2Ready;
    }

    public boolean isPlayer1Confirmed() {
        return player1Confirmed;
    }

    public boolean isPlayer2Confirmed() {
        return player2Confirmed;
    }

    public TradeSessionStatus getStatus() {
        return status;
    }

    // Setters
    public void setPlayer1Money(BigDecimal amount) {
        // The amount is stored as given, with no check for null, a negative value or the player's
        // balance.
        this.player1Money = amount;
    }

    public void setPlayer2Money(BigDecimal amount) {
        this.player2Money = amount;
    }

    public void setPlayer1Ready(boolean ready) {
        this.player1Ready = ready;
    }

    public void setPlayer2Ready(boolean ready) {
        this.player2Ready = ready;
    }

    public void setPlayer1Confirmed(boolean confirmed) {
        this.player1Confirmed = confirmed;
    }

    public void setPlayer2Confirmed(boolean confirmed) {
        this.player2Confirmed = confirmed;
    }

    public void setStatus(TradeSessionStatus status) {
        this.status = status;
    }

    // Item management
    public void addPlayer1Item(ItemStack item) {
        // Null stacks and air are ignored. The clone keeps later changes to the caller's stack,
        // such as its amount, out of the offer.
        if (item != null && !item.getType().isAir()) {
            player1Items.add(item.clone());
        }
    }

    public void addPlayer2Item(ItemStack item) {
        if (item != null && !item.getType().isAir()) {
            player2Items.add(item.clone());
        }
    }

    public void removePlayer1Item(int index) {
        // An out-of-range index is ignored silently. Removal shifts later items down, so removing
        // index 0 from [a, b] leaves b at index 0.
        if (index >= 0 && index < player1Items.size()) {
            player1Items.remove(index);
        }
    }

    public void removePlayer2Item(int index) {
        if (index >= 0 && index < player2Items.size()) {
            player2Items.remove(index);
        }
    }

    public void clearPlayer1Items() {
        player1Items.clear();
    }

    public void clearPlayer2Items() {
        player2Items.clear();
    }

    // Utility methods
    public boolean bothPlayersReady() {
        return player1Ready && player2Ready;
    }

    public boolean bothPlayersConfirmed() {
        return player1Confirmed && player2Confirmed;
    }

    /**
     * Returns null for a UUID that belongs to neither player, so callers must check before using
     * the result.
     */
    public UUID getOtherPlayer(UUID playerId) {
        if (player1.equals(playerId)) {
            return player2;
        } else if (player2.equals(playerId)) {
            return player1;
        }
        return null;
    }

    /**
     * Compares with player1.equals, so a null argument returns false instead of throwing.
     */
    public boolean isPlayer1(UUID playerId) {
        return player1.equals(playerId);
    }

    public boolean isPlayer2(UUID playerId) {
        return player2.equals(playerId);
    }

    /**
     * Confirm flags are cleared while the ready flags are left unchanged.
     */
    public void resetConfirmations() {
        this.player1Confirmed = false;
        this.player2Confirmed = false;
    }

    public enum TradeSessionStatus {
        ACTIVE,
        COMPLETED,
        CANCELLED
    }
}
