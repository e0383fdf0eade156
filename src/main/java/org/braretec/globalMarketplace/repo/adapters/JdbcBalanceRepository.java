package org.braretec.globalMarketplace.repo.adapters;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

import org.braretec.globalMarketplace.dao.BalanceDao;
import org.braretec.globalMarketplace.repo.BalanceRepository;

public class JdbcBalanceRepository implements BalanceRepository {
    private final BalanceDao delegate;
    public JdbcBalanceRepository(BalanceDao delegate) {
        this.delegate = delegate;
    }

    @Override
    public void addPending(UUID player, BigDecimal amount) throws SQLException {
        delegate.addPending(player, amount);
    }

    @Override
    public BigDecimal getPending(UUID player) throws SQLException {
        return delegate.getPending(player);
    }

    @Override
    public BigDecimal tryDeductPending(UUID player, BigDecimal amount) throws SQLException {
        return delegate.tryDeductPending(player, amount);
    }

    @Override
    public Optional<BigDecimal> getBalance(UUID player) {
        // Reports the pending amount. A database error gives empty instead of an exception.
        try {
            return Optional.of(getPending(player));
        } catch (SQLException e) {
            return Optional.empty();
        }
    }

    @Override
    public boolean transferBalance(UUID from, UUID to, BigDecimal amount) {
        try {
            // Success requires the full amount to be deducted; a smaller deduction is given back.
            // Any SQLException becomes false, so callers cannot tell an error from an
            // insufficient balance.
            BigDecimal deducted = tryDeductPending(from, amount);
            if (deducted.compareTo(amount) < 0) {
                if (deducted.signum() > 0) addPending(from, deducted);
                return false;
            }
            // If the receiver cannot be credited, the sender gets the amount back.
            try { addPending(to, amount); } catch (SQLException e) { addPending(from, amount); throw e; }
            return true;
        } catch (SQLException e) {
            return false;
        }
    }
}
