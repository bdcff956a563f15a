/*
 * Checks that JDBCDriverManager can load and connect through a driver that the test class loader
 * cannot see. It also checks that ProtocolService reaches the same driver when it builds a JDBC
 * protocol.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolType;
import com.vallalor.connect.service.ProtocolService;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class JDBCDriverManagerTest {
    // The build copies HSQLDB, off the test classpath, into the folder jdbc.drivers.isolated names
    @Test
    void connectsThroughAnIsolatedDriver() throws Exception {
        String url = "jdbc:hsqldb:mem:isolated";
        // The driver class must be invisible here, so the later successes can only come from the
        // isolated driver folder.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("org.hsqldb.jdbc.JDBCDriver"));

        assertEquals("org.hsqldb.jdbc.JDBCDriver", JDBCDriverManager.loadDriver(url).getClass().getName());
        try (Connection connection = JDBCDriverManager.getConnection(url, new Properties())) {
            assertEquals("HSQL Database Engine", connection.getMetaData().getDatabaseProductName());
        }

        ProtocolService service = new ProtocolService();
        assertTrue(service.constructProtocol(ProtocolType.JDBC, url, Map.of(), Map.of(":protocol-id", "1"))
                .getDriverName().startsWith("HSQL"));
        // Id 1 is the one given through the :protocol-id option above.
        service.closeProtocol(1);
    }
}
