package com.elverel.jdbc;

// SKELETON: to be replaced by the real implementation
import java.sql.SQLException;

public class SQLExceptionWithDriverInfo extends SQLException {
    public SQLExceptionWithDriverInfo(SQLException reason, String driverName, String driverVersion) {
        super(reason.getMessage(), reason.getSQLState(), reason.getErrorCode(), reason);
    }
}
