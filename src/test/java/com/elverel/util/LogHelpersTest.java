/*
 * Checks that LogHelpers hides passwords and SSL keys in connection properties and connect strings
 * while leaving user names readable, and that the authentication detail option sets the Kerberos
 * debug property. The metric loggers are only called, so that part fails only if they throw.
 */
package com.elverel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class LogHelpersTest {

    @Test
    void obscuresWhatIsNotSafeToLog() {
        Properties properties = new Properties();
        properties.setProperty("User", "alice");
        properties.setProperty("password", "s3cret");
        properties.setProperty("sslkey", "/keys/alice.pem");

        Properties sanitized = LogHelpers.getSanitizedProperties(properties);
        assertEquals("alice", sanitized.getProperty("User"));
        assertEquals(LogHelpers.OBSCURED, sanitized.getProperty("password"));
        assertEquals(LogHelpers.OBSCURED, sanitized.getProperty("sslkey"));

        // A connect string containing PASSWORD is replaced whole by OBSCURED, not just its value.
        assertEquals(LogHelpers.OBSCURED, LogHelpers.getSanitizedConnectString("jdbc:h2:mem:x;PASSWORD=s3cret"));
        assertEquals("jdbc:h2:mem:x;USER=alice", LogHelpers.getSanitizedConnectString("jdbc:h2:mem:x;USER=alice"));
    }

    @Test
    void authenticationDetailTurnsOnKerberosDebugging() {
        System.setProperty(LogHelpers.LOG_OPT_DETAIL, "tab.logging.detail=authentication");
        System.clearProperty(LogHelpers.KRB_DEBUG);
        LogHelpers.enableDetails();
        assertEquals("true", System.getProperty(LogHelpers.KRB_DEBUG));
        // Both system properties are cleared because they are JVM-wide and would otherwise carry
        // over into other tests.
        System.clearProperty(LogHelpers.LOG_OPT_DETAIL);
        System.clearProperty(LogHelpers.KRB_DEBUG);

        LogHelpers.logGCMetrics();
        LogHelpers.logMemoryMetrics();
    }
}
