package org.braretec.globalMarketplace.storage;

import java.sql.Connection;
import java.sql.SQLException;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * HikariCP connection pool over the MariaDB driver, used by every DAO. The pool opens its first
 * connection in the constructor, so an unreachable database fails at startup with a
 * RuntimeException rather than on the first query.
 */
public class DatabaseManager {
    private final HikariDataSource dataSource;

    public DatabaseManager(String host, int port, String database, String username, String password,
                           int maximumPoolSize, int minimumIdle, long connectionTimeout) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + database);
        // Named explicitly: the driver comes from the plug-in's libraries, where DriverManager's
        // service lookup does not see it.
        config.setDriverClassName("org.mariadb.jdbc.Driver");
        config.setUsername(username);
        config.setPassword(password);
        config.setMaximumPoolSize(maximumPoolSize);
        config.setMinimumIdle(minimumIdle);
        config.setConnectionTimeout(connectionTimeout);
        config.setPoolName("GlobalMarketplace");
        this.dataSource = new HikariDataSource(config);
    }

    /**
     * Borrows a pooled connection; closing it hands it back to the pool.
     */
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public void close() {
        dataSource.close();
    }
}
