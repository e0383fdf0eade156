// Stand-in for VaultUnlocked's net.milkbowl.vault2.economy.Economy: the members GlobalMarketplace
// calls (accounts by UUID, BigDecimal amounts, named currencies).
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.UUID;

public interface Economy {
    boolean isEnabled();

    String getName();

    String getDefaultCurrency(String pluginName);

    Collection<String> currencies();

    /** The amount in the currency's format, e.g. "$1,234.50". */
    String format(String pluginName, BigDecimal amount, String currency);

    BigDecimal balance(String pluginName, UUID accountID, String world, String currency);

    boolean has(String pluginName, UUID accountID, BigDecimal amount);

    /** Withdraws in the default currency. */
    EconomyResponse withdraw(String pluginName, UUID accountID, BigDecimal amount);

    EconomyResponse withdraw(String pluginName, UUID accountID, String worldName, String currency, BigDecimal amount);

    /** Deposits in the default currency. */
    EconomyResponse deposit(String pluginName, UUID accountID, BigDecimal amount);

    EconomyResponse deposit(String pluginName, UUID accountID, String worldName, String currency, BigDecimal amount);
}
