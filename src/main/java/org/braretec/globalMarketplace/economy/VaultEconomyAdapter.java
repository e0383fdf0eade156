package org.braretec.globalMarketplace.economy;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Economy adapter implementation for classic Vault.
 * Classic Vault has one currency and works on OfflinePlayer with double amounts, so UUIDs are
 * resolved through Bukkit.getOfflinePlayer and BigDecimal amounts are converted to double.
 */
public class VaultEconomyAdapter implements EconomyAdapter {
    private final Economy economy;

    public VaultEconomyAdapter(Economy economy) {
        this.economy = economy;
    }

    @Override
    public boolean isEnabled() {
        return economy.isEnabled();
    }

    @Override
    public String getProviderName() {
        return "Vault (" + economy.getName() + ")";
    }

    @Override
    public String format(double amount) {
        return economy.format(amount);
    }

    @Override
    public String format(BigDecimal amount) {
        return format(amount.doubleValue());
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return economy.getBalance(player);
    }

    @Override
    public double getBalance(UUID playerId) {
        return getBalance(Bukkit.getOfflinePlayer(playerId));
    }

    @Override
    public BigDecimal getBalancePrecise(UUID playerId) {
        // Only as precise as the double Vault returns.
        return BigDecimal.valueOf(getBalance(playerId));
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        EconomyResponse response = economy.withdrawPlayer(player, amount);
        return response.transactionSuccess();
    }

    @Override
    public boolean withdraw(UUID playerId, double amount) {
        return withdraw(Bukkit.getOfflinePlayer(playerId), amount);
    }

    @Override
    public boolean withdrawPrecise(UUID playerId, BigDecimal amount) {
        return withdraw(playerId, amount.doubleValue());
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        EconomyResponse response = economy.depositPlayer(player, amount);
        return response.transactionSuccess();
    }

    @Override
    public boolean deposit(UUID playerId, double amount) {
        return deposit(Bukkit.getOfflinePlayer(playerId), amount);
    }

    @Override
    public boolean depositPrecise(UUID playerId, BigDecimal amount) {
        return deposit(playerId, amount.doubleValue());
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return economy.has(player, amount);
    }

    @Override
    public boolean has(UUID playerId, double amount) {
        return has(Bukkit.getOfflinePlayer(playerId), amount);
    }

    @Override
    public boolean hasMultiCurrencySupport() {
        return false;
    }

    @Override
    public List<String> getCurrencies() {
        // The single Vault currency, under the same name getDefaultCurrency reports.
        return Collections.singletonList(getDefaultCurrency());
    }

    @Override
    public String getDefaultCurrency() {
        // Classic Vault has no currency identifiers; its plural currency name stands in for one.
        return economy.currencyNamePlural();
    }
}
