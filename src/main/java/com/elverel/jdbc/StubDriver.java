/*
 * A JDBC driver that accepts no URL and opens no connection. register() adds one instance to
 * DriverManager at most once per loaded class, guarded by the class lock. A failed registration is
 * logged and leaves registered false, so a later call tries again.
 */
package com.elverel.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A driver that accepts no URL, registered once with the DriverManager.
 */
public class StubDriver implements Driver {
    private static final Logger LOGGER = LoggerFactory.getLogger(StubDriver.class);
    /**
     * Read and written only inside the synchronized register().
     */
    private static boolean registered = false;

    public static synchronized void register() {
        if (registered) {
            return;
        }
        try {
            DriverManager.registerDriver(new StubDriver());
            registered = true;
        } catch (SQLException e) {
            LOGGER.error("Failed to register the stub driver.", e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) {
        // Null is what the JDBC contract expects from a driver that does not accept the URL, and
        // acceptsURL always refuses.
        return null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return false;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
