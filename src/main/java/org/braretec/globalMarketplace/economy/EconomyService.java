package org.braretec.globalMarketplace.economy;

import java.util.UUID;

/**
 * The economy calls the marketplace and trades make, passed on to whichever adapter
 * (VaultUnlocked or classic Vault) was set up at startup.
 */
public class EconomyService {
    private final EconomyAdapter adapter;

    public EconomyService(EconomyAdapter adapter) {
        this.adapter = adapter;
    }

    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    public double getBalance(UUID playerId) {
        return adapter.getBalance(playerId);
    }

    public boolean withdraw(UUID playerId, double amount) {
        return adapter.withdraw(playerId, amount);
    }

    public boolean deposit(UUID playerId, double amount) {
        return adapter.deposit(playerId, amount);
    }
}
