package org.braretec.globalMarketplace.economy;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

/**
 * Unified interface for economy operations.
 * Provides a consistent API regardless of which economy backend is in use.
 */
public interface EconomyAdapter {
    /**
     * Checks if an economy provider is available and enabled.
     * @return true if economy is available
     */
    boolean isEnabled();

    /**
     * Gets the name of the economy provider.
     * @return provider name
     */
    String getProviderName();

    /**
     * Formats an amount with the currency's symbol/format.
     * @param amount the amount to format
     * @return formatted string
     */
    String format(double amount);

    /**
     * Formats a BigDecimal amount with the currency's symbol/format.
     * @param amount the amount to format
     * @return formatted string
     */
    String format(BigDecimal amount);

    /**
     * Gets a player's balance.
     * @param player the player
     * @return their balance
     */
    double getBalance(OfflinePlayer player);

    /**
     * Gets a player's balance by UUID.
     * @param playerId the player's UUID
     * @return their balance
     */
    double getBalance(UUID playerId);

    /**
     * Gets a player's balance as BigDecimal.
     * @param playerId the player's UUID
     * @return their balance
     */
    BigDecimal getBalancePrecise(UUID playerId);

    /**
     * Withdraws money from a player's account.
     * @param player the player
     * @param amount the amount to withdraw
     * @return true if successful
     */
    boolean withdraw(OfflinePlayer player, double amount);

    /**
     * Withdraws money from a player's account by UUID.
     * @param playerId the player's UUID
     * @param amount the amount to withdraw
     * @return true if successful
     */
    boolean withdraw(UUID playerId, double amount);

    /**
     * Withdraws money from a player's account with BigDecimal precision.
     * @param playerId the player's UUID
     * @param amount the amount to withdraw
     * @return true if successful
     */
    boolean withdrawPrecise(UUID playerId, BigDecimal amount);

    /**
     * Deposits money into a player's account.
     * @param player the player
     * @param amount the amount to deposit
     * @return true if successful
     */
    boolean deposit(OfflinePlayer player, double amount);

    /**
     * Deposits money into a player's account by UUID.
     * @param playerId the player's UUID
     * @param amount the amount to deposit
     * @return true if successful
     */
    boolean deposit(UUID playerId, double amount);

    /**
     * Deposits money into a player's account with BigDecimal precision.
     * @param playerId the player's UUID
     * @param amount the amount to deposit
     * @return true if successful
     */
    boolean depositPrecise(UUID playerId, BigDecimal amount);

    /**
     * Checks if a player has enough money.
     * @param player the player
     * @param amount the amount required
     * @return true if they have sufficient balance
     */
    boolean has(OfflinePlayer player, double amount);

    /**
     * Checks if a player has enough money by UUID.
     * @param playerId the player's UUID
     * @param amount the amount required
     * @return true if they have sufficient balance
     */
    boolean has(UUID playerId, double amount);

    /**
     * Checks if multi-currency support is available.
     * @return true if multi-currency is supported
     */
    boolean hasMultiCurrencySupport();

    /**
     * Gets all available currencies.
     * @return list of currency identifiers
     */
    List<String> getCurrencies();

    /**
     * Gets the default currency identifier.
     * @return default currency ID
     */
    String getDefaultCurrency();
}
