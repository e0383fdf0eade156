// Stand-in server: a small in-memory economy serving both the VaultUnlocked and the classic Vault
// Economy interface. One currency ("dollar"), balances by player UUID, starting at 0.
package standin;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class StandInEconomy implements net.milkbowl.vault.economy.Economy, net.milkbowl.vault2.economy.Economy {
    static final String CURRENCY = "dollar";

    private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();

    public synchronized BigDecimal getBalance(UUID id) {
        return balances.getOrDefault(id, BigDecimal.ZERO);
    }

    public synchronized void setBalance(UUID id, BigDecimal amount) {
        balances.put(id, amount);
    }

    private static String formatAmount(BigDecimal amount) {
        DecimalFormat f = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return "$" + f.format(amount);
    }

    private synchronized String change(UUID id, BigDecimal amount, boolean withdraw) {
        if (amount.signum() < 0) return "negative amount";
        BigDecimal bal = getBalance(id);
        if (withdraw && bal.compareTo(amount) < 0) return "Insufficient funds";
        balances.put(id, withdraw ? bal.subtract(amount) : bal.add(amount));
        return null;
    }

    // --- shared ---

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    // --- classic Vault ---

    @Override
    public String format(double amount) {
        return formatAmount(BigDecimal.valueOf(amount));
    }

    @Override
    public String currencyNamePlural() {
        return "dollars";
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return getBalance(player.getUniqueId()).doubleValue();
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player.getUniqueId()).compareTo(BigDecimal.valueOf(amount)) >= 0;
    }

    @Override
    public net.milkbowl.vault.economy.EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return classic(player.getUniqueId(), amount, true);
    }

    @Override
    public net.milkbowl.vault.economy.EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return classic(player.getUniqueId(), amount, false);
    }

    private synchronized net.milkbowl.vault.economy.EconomyResponse classic(UUID id, double amount, boolean withdraw) {
        String error = change(id, BigDecimal.valueOf(amount), withdraw);
        // Only the result type is built: the message from change is dropped, whereas Vault's
        // EconomyResponse also carries the amount, the new balance and an error message.
        return new net.milkbowl.vault.economy.EconomyResponse(error == null
                ? net.milkbowl.vault.economy.EconomyResponse.ResponseType.SUCCESS
                : net.milkbowl.vault.economy.EconomyResponse.ResponseType.FAILURE);
    }

    // --- VaultUnlocked ---

    @Override
    public String getDefaultCurrency(String pluginName) {
        return CURRENCY;
    }

    @Override
    public Collection<String> currencies() {
        return List.of(CURRENCY);
    }

    @Override
    public String format(String pluginName, BigDecimal amount, String currency) {
        return formatAmount(amount);
    }

    @Override
    public BigDecimal balance(String pluginName, UUID accountID, String world, String currency) {
        // The world argument is ignored, so all worlds share one balance, and any currency other
        // than dollar reads as zero rather than failing.
        return CURRENCY.equals(currency) ? getBalance(accountID) : BigDecimal.ZERO;
    }

    @Override
    public boolean has(String pluginName, UUID accountID, BigDecimal amount) {
        return getBalance(accountID).compareTo(amount) >= 0;
    }

    @Override
    public net.milkbowl.vault2.economy.EconomyResponse withdraw(String pluginName, UUID accountID, BigDecimal amount) {
        return withdraw(pluginName, accountID, null, CURRENCY, amount);
    }

    @Override
    public net.milkbowl.vault2.economy.EconomyResponse withdraw(String pluginName, UUID accountID, String worldName, String currency, BigDecimal amount) {
        return unlocked(accountID, currency, amount, true);
    }

    @Override
    public net.milkbowl.vault2.economy.EconomyResponse deposit(String pluginName, UUID accountID, BigDecimal amount) {
        return deposit(pluginName, accountID, null, CURRENCY, amount);
    }

    @Override
    public net.milkbowl.vault2.economy.EconomyResponse deposit(String pluginName, UUID accountID, String worldName, String currency, BigDecimal amount) {
        return unlocked(accountID, currency, amount, false);
    }

    private synchronized net.milkbowl.vault2.economy.EconomyResponse unlocked(UUID id, String currency, BigDecimal amount, boolean withdraw) {
        // An unknown currency fails without touching a balance; as in classic, only SUCCESS or
        // FAILURE reaches the caller, not the amount, the balance or the message.
        String error = CURRENCY.equals(currency) ? change(id, amount, withdraw) : "Unknown currency " + currency;
        return new net.milkbowl.vault2.economy.EconomyResponse(error == null
                ? net.milkbowl.vault2.economy.EconomyResponse.ResponseType.SUCCESS
                : net.milkbowl.vault2.economy.EconomyResponse.ResponseType.FAILURE);
    }
}
