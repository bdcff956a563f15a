package com.elverel.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static class containing logging utilities
 */
public class LogHelpers {
    private final static Logger m_logger = LoggerFactory.getLogger(LogHelpers.class);

    final static String LOG_OPT_DETAIL = "tab.logging.detail";
    final static String LOG_OPT_DETAIL_AUTH = "authentication";
    final static String KRB_DEBUG = "sun.security.krb5.debug";
    final static String NATIVE_GSS_DEBUG = "sun.security.nativegss.debug";

    final static String OBSCURED = "*******";

    /**
     * Whitelist mode is on unless the property is set to something other than "true".
     */
    final static boolean LOG_WHITELIST_ENABLED = Boolean.valueOf(System.getProperty("tabjdbc.log.whitelist.enabled", "true"));
    final static String LOG_WHITELIST_EXTRAS = System.getProperty("tabjdbc.log.whitelist.extras", "");

    final static Set<String> LOG_WHITELIST;
    final static Set<String> LOG_BLACKLIST;

    static {
        // Both lists are lowercased on load. A missing resource or read error fails class
        // initialization with a RuntimeException, so every later use of this class fails too.
        try (BufferedReader whiteListReader = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream("log-whitelist.txt"), "UTF-8"))) {
          try (BufferedReader blackListReader = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream("log-blacklist.txt"), "UTF-8"))) {
            LOG_WHITELIST = whiteListReader.lines().map(String::toLowerCase).collect(Collectors.toSet());
            LOG_WHITELIST.addAll(Arrays.asList(LOG_WHITELIST_EXTRAS.split(",")));
            LOG_BLACKLIST = blackListReader.lines().map(String::toLowerCase).collect(Collectors.toSet());
          }
        }
        catch (Exception e) {
            m_logger.error("Failed to load log security lists.", e);
            throw new RuntimeException(e.getMessage());
        }

        enableDetails();
    }

    /**
     * Translate a Properties object into one where all properties not on the whitelist are obscured so it is safe for logging
     * @param properties - properties to translate
     * @return Translated properties object with protected information obscured
     */
    public static Properties getSanitizedProperties(Properties properties) {
        Properties sanitized = new Properties();
        // Non-String keys are left out of the result. Keys that are not allowed keep their name
        // but get the OBSCURED value.
        for (Object key : properties.keySet()) {
            if (key instanceof String) {
                String keyString = (String)key;

                if (isPropertyAllowedForLogging(keyString)) {
                  sanitized.put(keyString, properties.getProperty(keyString));
                }
                else {
                  sanitized.put(keyString, OBSCURED);
                }
            }
        }
        return sanitized;
    }

    /**
     * Obscure connection string so it is safe for logging
     * @param cs - String to translate
     * @return Translated string with protected information obscured
     */
    public static String getSanitizedConnectString(String cs) {
        // All or nothing: the whole string is replaced if any blacklist entry appears anywhere in
        // it, in any case. With an entry "pwd", "host=a;pwd=x" becomes OBSCURED.
        if (isConnectionStringNotAllowedForLogging(cs)) {
            return OBSCURED;
        }
        return cs;
    }

    /**
     * Check whether a property is safe to output based on the configured whitelist/blacklist
     * @param propertyName - Property to compare
     * @return true if property can be output, otherwise false
     */
    private static boolean isPropertyAllowedForLogging(String propertyName) {
        // While whitelist mode is on, the blacklist is never consulted for properties.
        if (LOG_WHITELIST_ENABLED) {
            return LOG_WHITELIST.contains(propertyName.toLowerCase());
        }

        return !isPropertyNotAllowedForLogging(propertyName);
    }

    /**
     * Check whether a property is forbidden from output based on the blacklist
     * @param propertyName - Property to compare
     * @return true if property cannot be output, otherwise false
     */
    private static boolean isPropertyNotAllowedForLogging(String propertyName) {
        final String propertyLower = propertyName.toLowerCase();
        // Exact case-insensitive match, unlike connection strings, which match on any substring.
        return LOG_BLACKLIST.stream().anyMatch(entry -> propertyLower.equals(entry));
    }

    /**
     * Check whether a connection string is forbidden from output based on the blacklist
     * @param cs - Connection string to compare
     * @return true if connection string cannot be output, otherwise false
     */
    private static boolean isConnectionStringNotAllowedForLogging(String cs) {
        final String csLower = cs.toLowerCase();
        return LOG_BLACKLIST.stream().anyMatch(entry -> csLower.contains(entry));
    }

    /**
     * Log the current garbage collector metrics
     */
    public static void logGCMetrics() {
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            m_logger.info("Garbage Collector {} - collection count {}, collection time {} ms.",
                          gc.getName(),
                          gc.getCollectionCount(),
                          gc.getCollectionTime());
        }
    }

    /**
     * Log the current JVM memory metrics
     */
    public static void logMemoryMetrics() {
        MemoryMXBean mx = ManagementFactory.getMemoryMXBean();

        m_logger.info("JVM heap memory: " + mx.getHeapMemoryUsage());
        m_logger.info("JVM non-heap memory: " + mx.getNonHeapMemoryUsage());
    }

    /**
     * Enables various debugging channels based on a system property
     */
    static void enableDetails() {
        try {
            String optionValue = System.getProperty(LOG_OPT_DETAIL);
            if (optionValue == null) {
                return;
            }

            // Takes the text after the first "=", so "x=authentication" gives "authentication".
            // With no "=", indexOf gives -1 and the whole value is used.
            optionValue = optionValue.substring(optionValue.indexOf("=") + 1);
            String[] details = optionValue.split(",");

            for (String detail : details) {
                // Only the "authentication" detail has an effect: it turns on Kerberos debug
                // output.
                if (detail.equalsIgnoreCase(LOG_OPT_DETAIL_AUTH)) {
                    System.setProperty(KRB_DEBUG, "true");
                }
            }
        }
        catch (Throwable t) {
            // Failures here are ignored
        }
    }
}
