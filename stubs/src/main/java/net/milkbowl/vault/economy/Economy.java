// Stand-in for Vault's net.milkbowl.vault.economy.Economy (classic Vault): the usual members,
// single currency, double amounts, accounts by OfflinePlayer.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean isEnabled();

    String getName();

    /** The amount as the economy shows it, e.g. "$1,234.50". */
    String format(double amount);

    String currencyNamePlural();

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
