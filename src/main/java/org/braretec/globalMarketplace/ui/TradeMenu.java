/*
 * Builds and opens a six-row chest menu that shows one participant's view of a two-player trade
 * session. open fetches the session from the plugin's trade service and picks every value by side,
 * so the rest of the method can treat the viewer as "player" and the partner as "other". It fills
 * the grid with items, money and controls, and tags each clickable stack with a "trade_action"
 * string in its persistent data so a click can be mapped back to an action. The menu is a snapshot
 * of the session at the moment open runs; nothing in it updates afterwards.
 */
package org.braretec.globalMarketplace.ui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.model.TradeSession;
import org.braretec.globalMarketplace.service.TradeService;

/**
 * TradeMenu provides a GUI for conducting trades between players.
 */
public class TradeMenu {
    
    /**
     * Combined with the partner's name to form the inventory title, for example "Trade: " followed
     * by that name; public so the title can be matched outside this class.
     */
    public static final String TITLE_PREFIX = "Trade: ";
    /**
     * Six rows give slots 0 to 53: rows 0 to 3 hold the two item grids and the divider, row 4
     * holds money and buttons, and row 5 holds cancel and status.
     */
    private static final int ROWS = 6;
    
    /**
     * Opens the trade menu for a player
     * 
     * @param player The player to open the menu for
     * @param sessionId The trade session ID
     */
    public void open(Player player, UUID sessionId) {
        TradeService tradeService = GlobalMarketplacePlugin.getInstance().getTradeService();
        TradeSession session = tradeService.getTradeSession(sessionId);
        
        // An unknown session id only produces a chat message, and no inventory is opened.
        if (session == null) {
            player.sendMessage("§cTrade session not found.");
            return;
        }
        
        // Get other player name
        Player otherPlayer = Bukkit.getPlayer(session.getOtherPlayer(player.getUniqueId()));
        // If the partner is offline, getPlayer returns null and "Unknown" is used in the title,
        // the lore and the status item.
        String otherPlayerName = otherPlayer != null ? otherPlayer.getName() : "Unknown";
        
        // Create inventory
        Inventory inv = Bukkit.createInventory(player, 9 * ROWS, TITLE_PREFIX + otherPlayerName);
        
        // Fill with glass panes as background
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Filler goes in first so that every slot not overwritten below shows a blank pane.
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }
        
        // Create divider (center column)
        ItemStack divider = createItem(Material.BLACK_STAINED_GLASS_PANE, "§8Divider");
        // Column 4 of rows 0 to 3 (slots 4, 13, 22, 31) separates the two 4x4 item grids.
        for (int row = 0; row < 4; row++) {
            inv.setItem(row * 9 + 4, divider);
        }
        
        // Determine which side is player's and which is other player's
        boolean isPlayer1 = session.isPlayer1(player.getUniqueId());
        List<ItemStack> playerItems = isPlayer1 ? session.getPlayer1Items() : session.getPlayer2Items();
        BigDecimal playerMoney = isPlayer1 ? session.getPlayer1Money() : session.getPlayer2Money();
        boolean playerReady = isPlayer1 ? session.isPlayer1Ready() : session.isPlayer2Ready();
        boolean playerConfirmed = isPlayer1 ? session.isPlayer1Confirmed() : session.isPlayer2Confirmed();
        
        List<ItemStack> otherItems = isPlayer1 ? session.getPlayer2Items() : session.getPlayer1Items();
        BigDecimal otherMoney = isPlayer1 ? session.getPlayer2Money() : session.getPlayer1Money();
        boolean otherReady = isPlayer1 ? session.isPlayer2Ready() : session.isPlayer1Ready();
        boolean otherConfirmed = isPlayer1 ? session.isPlayer2Confirmed() : session.isPlayer1Confirmed();
        
        // Left side item slots (player 1)
        final int[] leftSlots = {0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30};
        // Right side item slots (player 2)
        final int[] rightSlots = {5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26, 32, 33, 34, 35};
        
        // The side follows session order, not the viewer, so both players see player1's items on
        // the left and player2's items on the right.
        int[] playerSlots = isPlayer1 ? leftSlots : rightSlots;
        int[] otherSlots = isPlayer1 ? rightSlots : leftSlots;
        
        // Clear the item slots before adding new ones
        for (int s : playerSlots) {
            // Only the viewer's 16 grid slots are emptied, so they appear open for placing items,
            // while the partner's unused slots keep their filler panes.
            inv.setItem(s, null);
        }
        
        // Add items for player side (their own items)
        for (int i = 0; i < Math.min(playerItems.size(), playerSlots.length); i++) {
            // A clone is decorated so that the added lore and tag stay off the stack held by the
            // session.
            ItemStack item = playerItems.get(i).clone();
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                lore.add("§7Click to remove");
                meta.setLore(lore);
                
                // Add persistent data to identify as trade action
                NamespacedKey key = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "trade_action");
                // The item's list index follows "remove_item:", so the third shown item carries
                // "remove_item:2" and ties the slot back to its list position.
                meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, "remove_item:" + i);
                item.setItemMeta(meta);
            }
            inv.setItem(playerSlots[i], item);
        }
        
        // Add items for other player side (display only)
        for (int i = 0; i < Math.min(otherItems.size(), otherSlots.length); i++) {
            ItemStack item = otherItems.get(i).clone();
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                lore.add("§7" + otherPlayerName + "'s item");
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            inv.setItem(otherSlots[i], item);
        }
        
        // Add money items
        ItemStack playerMoneyItem = createMoneyItem(playerMoney, true, "Your Money");
        // This is the same key name used for every other action tag, so one lookup reads every
        // kind of action.
        NamespacedKey moneyKey = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "trade_action");
        ItemMeta playerMoneyMeta = playerMoneyItem.getItemMeta();
        if (playerMoneyMeta != null) {
            String currencySymbol = GuiConfig.getInstance().getCurrencySymbol();

            // Show player's balance in lore and tag the item as the set-money action
            java.util.Optional<BigDecimal> balOpt = tradeService.getBalance(player.getUniqueId());
            List<String> lore = playerMoneyMeta.hasLore() ? playerMoneyMeta.getLore() : new ArrayList<>();
            // The balance is truncated to two decimals, so 12.349 shows as 12.34, and an empty
            // Optional shows "unknown".
            String balStr = balOpt.map(b -> b.setScale(2, java.math.RoundingMode.DOWN).toPlainString()).orElse("unknown");
            lore.add("§7Balance: §a" + currencySymbol + balStr);
            playerMoneyMeta.setLore(lore);
            // Only the viewer's money item is tagged "set_money"; the partner's money item from
            // createMoneyItem has no tag.
            playerMoneyMeta.getPersistentDataContainer().set(moneyKey, PersistentDataType.STRING, "set_money");
            playerMoneyItem.setItemMeta(playerMoneyMeta);
        }
        
        ItemStack otherMoneyItem = createMoneyItem(otherMoney, false, otherPlayerName + "'s Money");
        
        // Each money item sits at the bottom-row end on its owner's grid side: slot 36 for player1
        // and slot 44 for player2.
        int playerMoneySlot = isPlayer1 ? 36 : 44;
        int otherMoneySlot = isPlayer1 ? 44 : 36;
        inv.setItem(playerMoneySlot, playerMoneyItem);
        inv.setItem(otherMoneySlot, otherMoneyItem);

        // Informational item: Add Items
        ItemStack info = createItem(Material.CHEST, "§aAdd Items");
        ItemMeta infoMeta = info.getItemMeta();
        if (infoMeta != null) {
            List<String> lore = new ArrayList<>();
            lore.add("§7Drag items from your inventory");
            lore.add("§7into the green slots on your side.");
            infoMeta.setLore(lore);
            info.setItemMeta(infoMeta);
        }
        inv.setItem(isPlayer1 ? 37 : 43, info);
        
        // Ready button (slot 38 for player1, 42 for player2)
        Material readyMaterial = playerReady ? Material.LIME_DYE : Material.GRAY_DYE;
        String readyText = playerReady ? "§aReady!" : "§7Not Ready";
        String readyAction = playerReady ? "unready" : "ready";
        ItemStack readyButton = createActionItem(readyMaterial, readyText, "§7Click to toggle ready status", readyAction);
        inv.setItem(isPlayer1 ? 38 : 42, readyButton);
        
        // Confirm button (only if both ready, otherwise a waiting placeholder)
        if (session.bothPlayersReady()) {
            Material confirmMaterial = playerConfirmed ? Material.EMERALD : Material.DIAMOND;
            String confirmText = playerConfirmed ? "§aConfirmed!" : "§bConfirm Trade";
            String confirmAction = playerConfirmed ? "unconfirm" : "confirm";
            ItemStack confirmButton = createActionItem(confirmMaterial, confirmText, "§7Click to confirm the trade", confirmAction);
            inv.setItem(isPlayer1 ? 39 : 41, confirmButton);
        } else {
            ItemStack waitingConfirm = createItem(Material.BARRIER, "§cWaiting for Ready");
            List<String> lore = new ArrayList<>();
            lore.add("§7Both players must be ready");
            lore.add("§7before confirming the trade");
            ItemMeta meta = waitingConfirm.getItemMeta();
            if (meta != null) {
                meta.setLore(lore);
                waitingConfirm.setItemMeta(meta);
            }
            inv.setItem(isPlayer1 ? 39 : 41, waitingConfirm);
        }
        
        // Other player ready status (display only)
        Material otherReadyMaterial = otherReady ? Material.LIME_DYE : Material.GRAY_DYE;
        String otherReadyText = otherReady ? "§a" + otherPlayerName + " Ready!" : "§7" + otherPlayerName + " Not Ready";
        ItemStack otherReadyButton = createItem(otherReadyMaterial, otherReadyText);
        // For player1, row 4 reads 36 money, 37 info, 38 ready, 39 confirm, 41 partner ready, 42
        // partner confirm, 44 partner money; player2's view places each piece at the mirrored
        // slot, 44 minus offset from 36.
        inv.setItem(isPlayer1 ? 41 : 39, otherReadyButton);
        
        // Other player confirm status (display only, only if both ready)
        if (session.bothPlayersReady()) {
            Material otherConfirmMaterial = otherConfirmed ? Material.EMERALD : Material.DIAMOND;
            String otherConfirmText = otherConfirmed ? "§a" + otherPlayerName + " Confirmed!" : "§7" + otherPlayerName + " Not Confirmed";
            ItemStack otherConfirmButton = createItem(otherConfirmMaterial, otherConfirmText);
            inv.setItem(isPlayer1 ? 42 : 38, otherConfirmButton);
        }
        
        // Cancel button
        ItemStack cancelButton = createActionItem(Material.REDSTONE, "§cCancel Trade", "§7Click to cancel the trade", "cancel");
        // Cancel takes the bottom-row corner under the viewer's own grid: 45 for player1 and 53
        // for player2.
        inv.setItem(isPlayer1 ? 45 : 53, cancelButton);
        
        // Info/Status display
        ItemStack statusItem = createStatusItem(session, otherPlayerName);
        // Status sits in the centre of the bottom row, the same slot for both players.
        inv.setItem(49, statusItem);
        
        // The inventory opens only after every slot is set, so the player never sees a partly
        // built menu.
        player.openInventory(inv);
    }
    
    /**
     * Sets only a display name; if the material yields no meta, the stack is returned without a
     * name.
     */
    private ItemStack createItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    // All arguments but the last are lore lines; the last one is the action tag
    private ItemStack createActionItem(Material material, String name, String... loreAndAction) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            List<String> lore = new ArrayList<>();
            // An empty action means no tag is written; with a single vararg, that argument becomes
            // the action and no lore is set. For example, ("§7Click to cancel the trade",
            // "cancel") gives one lore line and the tag "cancel".
            String action = "";
            for (int i = 0; i < loreAndAction.length; i++) {
                if (i == loreAndAction.length - 1) {
                    action = loreAndAction[i];
                } else {
                    lore.add(loreAndAction[i]);
                }
            }
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }
            if (!action.isEmpty()) {
                NamespacedKey key = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "trade_action");
                meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, action);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * The amount is printed with BigDecimal's toString at whatever scale it holds, unlike the
     * viewer's balance line, which is truncated to two decimals.
     */
    private ItemStack createMoneyItem(BigDecimal amount, boolean editable, String title) {
        ItemStack item = new ItemStack(Material.GOLD_NUGGET);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String currencySymbol = GuiConfig.getInstance().getCurrencySymbol();
            meta.setDisplayName("§6" + title);
            List<String> lore = new ArrayList<>();
            // The currency symbol comes from the GUI config, so this line and the balance line use
            // the same prefix.
            lore.add("§7Amount: §a" + currencySymbol + amount);
            if (editable) {
                lore.add("§7Click to change amount");
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Shows one of three states in order: not all ready, ready but awaiting confirmations, or both
     * confirmed.
     */
    private ItemStack createStatusItem(TradeSession session, String otherPlayerName) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§eTrade Status");
            List<String> lore = new ArrayList<>();
            lore.add("§7Trading with: §f" + otherPlayerName);
            // An empty lore line acts as a spacer between the partner's name and the state line.
            lore.add("");
            if (session.bothPlayersReady()) {
                if (session.bothPlayersConfirmed()) {
                    lore.add("§aExecuting trade...");
                } else {
                    lore.add("§eWaiting for confirmations");
                }
            } else {
                lore.add("§7Waiting for players to ready up");
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
