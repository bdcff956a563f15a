package com.elverel.jdbc;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage loading and displaying of JDBC drivers.
 */
public class JDBCDriverManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(JDBCDriverManager.class);
    /**
     * Drivers loaded through separate URLClassLoaders. They are kept here and consulted only after
     * DriverManager yields no driver.
     */
    private static List<Driver> isolatedDrivers = new ArrayList<>();
    /**
     * Seconds. Applied to DriverManager, which is JVM-wide, on every getConnection.
     */
    private static int s_maxLoginWaitingTime = 80;

    static {
        // Runs once at class load: classpath drivers first, then isolated ones. The list from the
        // classpath load is not kept; it only instantiates and logs each driver.
        loadInitialDrivers();
        loadIsolatedDrivers();
    }

    private JDBCDriverManager() { }

    /**
     * Loads the drivers available on the classpath through the ServiceLoader.
     */
    private static void loadInitialDrivers() {
        LOGGER.info("Loading drivers from classpath.");
        ServiceLoader<Driver> loadedDrivers = ServiceLoader.load(Driver.class);
        Iterator<Driver> driversIterator = loadedDrivers.iterator();
        loadDriversImpl(driversIterator);
    }

    /**
     * Adds drivers that are under the directories entered from Java system property
     * "jdbc.drivers.isolated" to a reserved list, namely "isolatedDrivers". Entries
     * are separated by the class path separator, and individual jar files are also acceptable.
     */
    private static void loadIsolatedDrivers() {
        String jdbcDriverClassPath = System.getProperty("jdbc.drivers.isolated");

        if(jdbcDriverClassPath == null || jdbcDriverClassPath.isEmpty()) {
            return;
        }

        LOGGER.info("Loading isolated drivers from " + jdbcDriverClassPath);
        List<URL> singleJarfileList = new ArrayList<URL>();
        // Split takes a regex; ":" and ";" match literally. Empty entries from doubled separators
        // are skipped below.
        String [] drivers = jdbcDriverClassPath.split(getClassPathSeparator());
        for(String driverStr : drivers) {
            if(driverStr.isEmpty()) {
                continue;
            }
            Path driverPath = Paths.get(driverStr);
            // Each directory gets its own class loader. All single-jar entries share one loader
            // built after the loop.
            if(driverPath.toFile().isDirectory()){
                List<URL> fileList = new ArrayList<URL>();
                listJars(driverStr, fileList);
                loadIsolatedDriversFromJarList(fileList);
            } else {
                try {
                    singleJarfileList.add(driverPath.toUri().toURL());
                } catch(MalformedURLException e) {
                    LOGGER.error("Add jar fail for: " + driverStr, e);
                }
            }
        }
        loadIsolatedDriversFromJarList(singleJarfileList);
    }

    /**
     * Load the given drivers from the iterator
     * @param driversIterator The iterator of the loaded drivers.
     * @return A list of drivers.
     */
    private static List<Driver> loadDriversImpl(Iterator<Driver> driversIterator){
        List<Driver> drivers = new ArrayList<Driver>();
        try {
            // A provider that fails is logged and skipped, and iteration goes on. The outer catch
            // covers failures in hasNext itself.
            while (driversIterator.hasNext()) {
                try {
                    Driver driver = driversIterator.next();
                    LOGGER.info("Loaded {} from {}", driver.getClass().getName(), getDriverLocation(driver));
                    drivers.add(driver);
                } catch (Throwable th) {
                    LOGGER.error("Exception while loading drivers.", th);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Exception while loading drivers.", t);
        }
        return drivers;
    }

    /**
     * Attempts to find location of specified driver object.
     * <p/>
     * Warning: This function uses internal JVM details, not defined in spec. Due to
     * different class loaders this function may not be fully accurate for all cases. It's
     * only intended to be helpful debug information.
     *
     * @param d java.sql.Driver object.
     * @return Location of driver jar file if known, empty string otherwise.
     */
    public static String getDriverLocation(Driver d){
        String location = "";
        try{
            CodeSource cs = d.getClass().getProtectionDomain().getCodeSource();
            if (cs != null) {
                location = cs.getLocation().toString();
            }
        } catch(Exception e) {
            // Empty because we are trying to get the location, and if we fail,
            // which threw the exception, then we can't get the location, no more.
        }
        return location;
    }

    /**
     * Get the class path separator based on the "os.name" system property: ";" for
     * Windows and ":" otherwise.
     */
    private static String getClassPathSeparator() {
        String pathSeparator = ":";
        if(System.getProperty("os.name").toLowerCase().contains("win")) {
            pathSeparator = ";";
        }
        return pathSeparator;
    }
    
    /**
     * Load the given drivers from the list of JARs.
     * @param fileList The list of JAR URLs.
     */
    static void loadIsolatedDriversFromJarList(List<URL> fileList) {
        // An empty list creates no class loader.
        if(fileList.isEmpty()) {
            return;
        }
        URLClassLoader loader = URLClassLoader.newInstance(fileList.toArray(new URL[0]));
        List<String> jars = fileList.stream().map(URL::toString).collect(Collectors.toList());
        LOGGER.info("Created classloader for " + String.join(getClassPathSeparator(), jars));

        ServiceLoader<Driver> loadedDrivers = ServiceLoader.load(Driver.class, loader);
        List<Driver> drivers = loadDriversImpl(loadedDrivers.iterator());

        // Drivers whose class name was already loaded by an earlier call are dropped, so the first
        // one loaded wins.
        Set<String> loadedDriverNames = isolatedDrivers.stream().map(driver -> driver.getClass().getName()).collect(Collectors.toSet());
        drivers = drivers.stream().filter(driver -> !loadedDriverNames.contains(driver.getClass().getName())).collect(Collectors.toList());
        isolatedDrivers.addAll(drivers);
    }

    /**
     * List all jar files in the given directory into the list.
     * @param driver Directory path name
     * @param fileList The list that jar file names are added to
     */
    private static void listJars(String driver, List<URL> fileList) {
        Path driverPath = Paths.get(driver);
        if(driverPath.toFile().isDirectory()){
            // Walks subdirectories too. The ".jar" match ignores case. The stream is closed by
            // try-with-resources.
            try (Stream<Path> paths = Files.walk(driverPath)) {
                paths.filter(t ->{
                    String fileName = t.toString().toLowerCase();
                    return (fileName.endsWith(".jar"));
                }).forEach((Path path) -> {
                    try {
                        fileList.add(path.toUri().toURL());
                    } catch(MalformedURLException e) {
                        LOGGER.error("listJars fail:", e);
                    }
                });
            } catch(IOException e) {
                LOGGER.error("listJars fail:", e);
            }
        } else {
            try {
                fileList.add(driverPath.toUri().toURL());
            } catch(MalformedURLException e) {
                LOGGER.error("listJars fail:", e);
            }
        }
    }

    /**
     * Retrieves the {@link Driver} for the given URL. If multiple Drivers for the given url are
     * found, the first driver in 'isolatedDrivers' list is used and the rest of the drivers are
     * ignored.
     */
    private static Driver getDriverFromIsolatedDrivers(String connectString) throws SQLException {
        // The first driver in load order that accepts the URL wins. The last trino-named driver
        // seen is the fallback for "jdbc:presto" URLs no driver accepts.
        Driver trinoDriver = null;
        for (Driver d : isolatedDrivers) {
            if (d.getClass().getName().contains("trino")) {
                trinoDriver = d;
            }
            if (d.acceptsURL(connectString)) {
                return d;
            }
        }
        if (connectString.startsWith("jdbc:presto") && trinoDriver != null) {
            return trinoDriver;
        }
        // SQLState 08001 is what loadDriver checks for to reword the message.
        throw new SQLException("No suitable driver", "08001");
    }

    public static Connection getConnection(String url, Properties info) throws SQLException {
        DriverManager.setLoginTimeout(s_maxLoginWaitingTime);
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        SQLException reason = null;

        String driverName = "";
        String driverVersion = "";

        // The first non-null connection is returned. Only the first SQLException is kept, with the
        // name and version of the driver that threw it.
        while( drivers.hasMoreElements()) {
            Driver d = drivers.nextElement();
            try {
                if(!d.acceptsURL(url)){
                    continue;
                }

                driverName = d.getClass().getName();
                driverVersion = Integer.toString(d.getMajorVersion()) + "." + Integer.toString(d.getMinorVersion());
                LOGGER.debug("Trying " + d.getClass() + " driver from: " + getDriverLocation(d) +
                            ", driver version: " + driverVersion);

                Connection c = d.connect(url, info);

                if(c != null) {
                    LOGGER.info("Connected using driver {" +
                            d.getClass().getName() + "} from DriverManager.");
                    return c;
                }
            } catch(SQLException ex) {
                if(reason == null) {
                    reason = new SQLExceptionWithDriverInfo(ex, driverName, driverVersion);
                }
            }
        }

        // Isolated drivers are tried only when no DriverManager driver threw. Drivers that
        // accepted the URL but returned null still fall through to them.
        if (reason != null){
            LOGGER.error("GetConnection failed: " + reason.getCause());
            throw reason;
        } else {
            // Get the connection using a driver from isolated drivers.
            Driver d = getDriverFromIsolatedDrivers(url);
            if(d != null) {
                String isolateDriverName = d.getClass().getName();
                String isolateDriverVersion = Integer.toString(d.getMajorVersion()) + "." + Integer.toString(d.getMinorVersion());
                LOGGER.debug("Trying isolated " + d.getClass() + " driver from: " + getDriverLocation(d) +
                             ", driver version: " + isolateDriverVersion);
                try {
                    if (isolateDriverName.contains("trino")) {
                        url = url.replaceFirst("presto", "trino");
                    }
                    Connection c = d.connect(url, info);
                    if(c != null) {
                        LOGGER.info("Connected using driver {" +
                                d.getClass().getName() + "} from isolatedDriver.");
                        return c;
                    }
                } catch (SQLException ex) {
                    LOGGER.error("GetConnection with isolated driver failed: " + ex);
                    throw new SQLExceptionWithDriverInfo(ex, isolateDriverName, isolateDriverVersion);
                }
            }
        }

        throw new SQLException("No suitable driver found for " + url, "08001");
    }

    /**
     * Get the driver for the given connectString from DriverManager or isolatedDrivers.
     */
    public static Driver loadDriver(String connectString) throws Exception {
        StubDriver.register();

        try {
            Driver d = DriverManager.getDriver(connectString);
            LOGGER.info("Get driver from DriverManager.");
            return d;
        } catch (SQLException ee) {
            try {
                Driver d = getDriverFromIsolatedDrivers(connectString);
                LOGGER.info("Get driver from isolatedDrivers.");
                return d;
            } catch (SQLException e) {
                String errorMessage = e.getMessage();
                // When no driver is found anywhere, the message is replaced and the error is
                // rethrown with SQLState IM003, keeping the vendor code.
                if(e.getSQLState().equals("08001")  /* SQLState used for no suitable driver found */) {
                    errorMessage = "No suitable driver installed, or the URL is incorrect";
                }
                throw new SQLException(errorMessage, "IM003", e.getErrorCode());
            }
        }
    }

    /**
     * To set the max login waiting time
     */
    public static void setMaxLoginWaitingTime(int maxLoginWaitingTime){
        // Takes effect on the next getConnection call.
        s_maxLoginWaitingTime = maxLoginWaitingTime;
    }
}
