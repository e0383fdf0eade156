// Stand-in for VaultUnlocked's net.milkbowl.vault2.economy.EconomyResponse: the result of a
// transaction, with BigDecimal amounts.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;

public class EconomyResponse {
    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    /** The amount changed. */
    public final BigDecimal amount;
    /** The balance after the transaction. */
    public final BigDecimal balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(BigDecimal amount, BigDecimal balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
