/*
 * Adapts a VaultUnlocked Economy to the EconomyAdapter interface, sending every provider call
 * under one fixed plugin name. The overloads that take an OfflinePlayer or a double pass their
 * work on to the UUID and BigDecimal forms, so each operation reaches the provider from a single
 * place. Balance reads and formatting name the default currency, which is looked up once in the
 * constructor. When the economy or that currency is missing, methods return fixed fallbacks
 * (two-decimal text, zero, or false) instead of calling the provider. The extra public methods
 * take a currency identifier from the caller.
 */
package org.braretec.globalMarketplace.economy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Economy adapter implementation for VaultUnlocked.
 * Provides multi-currency support with BigDecimal precision.
 */
public class VaultUnlockedAdapter implements EconomyAdapter {
    private final Economy economy;
    /**
     * Passed as the first argument of every provider call.
     */
    private final String pluginName = "GlobalMarketplace";
    /**
     * Null when no economy was given. That sends balance, format, withdraw, deposit and has into
     * their fallback branches.
     */
    private final String defaultCurrency;

    public VaultUnlockedAdapter(Economy economy) {
        this.economy = economy;
        // Read only here, and the field is final, so the adapter keeps the value it saw at
        // construction.
        this.defaultCurrency = economy != null ? economy.getDefaultCurrency(pluginName) : null;
    }

    @Override
    public boolean isEnabled() {
        return economy != null && economy.isEnabled();
    }

    @Override
    public String getProviderName() {
        return "VaultUnlocked (" + (economy != null ? economy.getName() : "Unknown") + ")";
    }

    @Override
    public String format(double amount) {
        // Fallback text uses two decimals in the default locale; for example, 2.5 is shown as
        // "2.50".
        if (economy == null || defaultCurrency == null) return String.format("%.2f", amount);
        // BigDecimal.valueOf goes through the double's shortest string form, so 0.1 arrives as 0.1
        // rather than its long binary expansion.
        return economy.format(pluginName, BigDecimal.valueOf(amount), defaultCurrency);
    }

    @Override
    public String format(BigDecimal amount) {
        if (economy == null || defaultCurrency == null) return String.format("%.2f", amount.doubleValue());
        return economy.format(pluginName, amount, defaultCurrency);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return getBalance(player.getUniqueId());
    }

    @Override
    public double getBalance(UUID playerId) {
        // Narrowing the provider's BigDecimal to double can drop digits for very large values or
        // long fractions.
        if (economy == null || defaultCurrency == null) return 0.0;
        return economy.balance(pluginName, playerId, null, defaultCurrency).doubleValue();
    }

    @Override
    public BigDecimal getBalancePrecise(UUID playerId) {
        if (economy == null || defaultCurrency == null) return BigDecimal.ZERO;
        return economy.balance(pluginName, playerId, null, defaultCurrency);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        return withdraw(player.getUniqueId(), amount);
    }

    @Override
    public boolean withdraw(UUID playerId, double amount) {
        // Converted the same way as in format, so 19.99 reaches the provider as exactly 19.99.
        return withdrawPrecise(playerId, BigDecimal.valueOf(amount));
    }

    @Override
    public boolean withdrawPrecise(UUID playerId, BigDecimal amount) {
        if (economy == null || defaultCurrency == null) return false;
        // This call passes no currency, unlike getBalancePrecise, which names defaultCurrency; the
        // null check above still requires one to exist.
        EconomyResponse response = economy.withdraw(pluginName, playerId, amount);
        // Only the success flag is kept; any failure detail in the response is dropped.
        return response.transactionSuccess();
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        return deposit(player.getUniqueId(), amount);
    }

    @Override
    public boolean deposit(UUID playerId, double amount) {
        return depositPrecise(playerId, BigDecimal.valueOf(amount));
    }

    @Override
    public boolean depositPrecise(UUID playerId, BigDecimal amount) {
        if (economy == null || defaultCurrency == null) return false;
        EconomyResponse response = economy.deposit(pluginName, playerId, amount);
        return response.transactionSuccess();
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return has(player.getUniqueId(), amount);
    }

    @Override
    public boolean has(UUID playerId, double amount) {
        if (economy == null || defaultCurrency == null) return false;
        // The amount is converted with BigDecimal.valueOf, matching withdraw.
        return economy.has(pluginName, playerId, BigDecimal.valueOf(amount));
    }

    @Override
    public boolean hasMultiCurrencySupport() {
        // Returns true even when economy is null, so callers should still check isEnabled.
        return true;
    }

    @Override
    public List<String> getCurrencies() {
        if (economy == null) return Collections.emptyList();
        // Copied into a new ArrayList, so callers can change the returned list without touching
        // the provider's collection.
        return new ArrayList<>(economy.currencies());
    }

    @Override
    public String getDefaultCurrency() {
        // "Unknown" is for display only; the fallback branches above test the null field, not this
        // string.
        return defaultCurrency != null ? defaultCurrency : "Unknown";
    }

    /**
     * Gets balance for a specific currency (VaultUnlocked-only feature).
     * @param playerId the player's UUID
     * @param currencyIdentifier the currency identifier
     * @return balance in that currency
     */
    public BigDecimal getBalanceInCurrency(UUID playerId, String currencyIdentifier) {
        // Only the economy is checked, because the caller supplies the currency instead of relying
        // on defaultCurrency.
        if (economy == null) return BigDecimal.ZERO;
        return economy.balance(pluginName, playerId, null, currencyIdentifier);
    }

    /**
     * Withdraws from a specific currency (VaultUnlocked-only feature).
     * @param playerId the player's UUID
     * @param currencyIdentifier the currency identifier
     * @param amount the amount to withdraw
     * @return true if successful
     */
    public boolean withdrawFromCurrency(UUID playerId, String currencyIdentifier, BigDecimal amount) {
        if (economy == null) return false;
        // This overload carries the currency, unlike withdrawPrecise.
        EconomyResponse response = economy.withdraw(pluginName, playerId, null, currencyIdentifier, amount);
        return response.transactionSuccess();
    }

    /**
     * Deposits to a specific currency (VaultUnlocked-only feature).
     * @param playerId the player's UUID
     * @param currencyIdentifier the currency identifier
     * @param amount the amount to deposit
     * @return true if successful
     */
    public boolean depositToCurrency(UUID playerId, String currencyIdentifier, BigDecimal amount) {
        if (economy == null) return false;
        EconomyResponse response = economy.deposit(pluginName, playerId, null, currencyIdentifier, amount);
        return response.transactionSuccess();
    }

    /**
     * Gets the underlying VaultUnlocked Economy instance.
     * @return the Economy instance
     */
    public Economy getVaultUnlockedEconomy() {
        // Gives callers the raw provider for operations this adapter does not wrap.
        return economy;
    }
}
