/*
 * Declares balance storage. Pending amounts can be added, read and deducted, and these methods
 * throw SQLException. getBalance and transferBalance report failure through their return values.
 */
package org.braretec.globalMarketplace.repo;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

public interface BalanceRepository {
    void addPending(UUID player, BigDecimal amount) throws SQLException;
    BigDecimal getPending(UUID player) throws SQLException;
    BigDecimal tryDeductPending(UUID player, BigDecimal amount) throws SQLException;
    Optional<BigDecimal> getBalance(UUID player);
    boolean transferBalance(UUID from, UUID to, BigDecimal amount);
}
