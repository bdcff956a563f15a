package com.elverel.jdbc;

import java.sql.SQLException;

/**
 * A driver's SQLException, with the name and version of the driver that threw it.
 */
public class SQLExceptionWithDriverInfo extends SQLException {
    private final String driverName;
    private final String driverVersion;

    public SQLExceptionWithDriverInfo(SQLException reason, String driverName, String driverVersion) {
        // Keeps the driver's message, SQL state and vendor code, with its exception as the cause.
        super(reason.getMessage(), reason.getSQLState(), reason.getErrorCode(), reason);
        this.driverName = driverName;
        this.driverVersion = driverVersion;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverVersion() {
        return driverVersion;
    }
}
