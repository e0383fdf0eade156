// Stand-in for VaultUnlocked's net.milkbowl.vault2.economy.EconomyResponse: the result of a
// transaction, with BigDecimal amounts.
package net.milkbowl.vault2.economy;

public class EconomyResponse {
    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    private final ResponseType type;

    public EconomyResponse(ResponseType type) {
        this.type = type;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
