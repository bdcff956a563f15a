/*
 * Runs a Protocol over one JDBC Connection, which the constructor opens through JDBCDriverManager
 * and close ends. runQuery prepares a query and binds its parameters, with dates, times and time
 * stamps read against a UTC calendar. It then applies size settings from the capabilities,
 * executes, and wraps the statement's result set into a ProtobufJDBCResultSet. Catalog, schema,
 * table and key lookups wrap DatabaseMetaData result sets the same way, without a statement. Each
 * runQuery and makeResultSet reads the capabilities afresh, so a capability must be set before the
 * query it should affect. JDBCDataInserter turns column-wise serialized rows into a JDBC batch.
 */
package com.elverel.jdbc;

import com.elverel.data.Format;
import com.elverel.data.ProtobufJDBCResultSet;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.util.LogHelpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protocol on a JDBC connection.
 */
public class JDBCProtocolImpl extends Protocol {
    private static final Logger LOGGER = LoggerFactory.getLogger(JDBCProtocolImpl.class);

    private static final String SSPI_BRIDGE_LIBRARY = "sspibridge";

    /**
     * Keys into capabilities. CAP_JDBC_MAX_STRING_LENGTH holds an integer that runQuery parses;
     * every other name here is a flag read through hasCapability.
     */
    private static final String CAP_JDBC_TRIM_CHAR_PADDING = "CAP_JDBC_TRIM_CHAR_PADDING";
    private static final String CAP_JDBC_TRIM_STRING_PADDING = "CAP_JDBC_TRIM_STRING_PADDING";
    private static final String CAP_JDBC_BIND_BIGDECIMAL_TO_STRING = "CAP_JDBC_BIND_BIGDECIMAL_TO_STRING";
    private static final String CAP_JDBC_CONVERT_WKB_HEX_STRING = "CAP_JDBC_CONVERT_WKB_HEX_STRING";
    private static final String CAP_JDBC_USE_SINGLE_ROW_FETCH = "CAP_JDBC_USE_SINGLE_ROW_FETCH";
    private static final String CAP_JDBC_USE_ADAPTIVE_FETCH_SIZE = "CAP_JDBC_USE_ADAPTIVE_FETCH_SIZE";
    private static final String CAP_JDBC_INFER_MAX_LENGTH_FOR_UNBOUNDED = "CAP_JDBC_INFER_MAX_LENGTH_FOR_UNBOUNDED";
    private static final String CAP_JDBC_MAX_STRING_LENGTH = "CAP_JDBC_MAX_STRING_LENGTH";
    private static final String CAP_JDBC_SET_CLIENT_INFO = "CAP_JDBC_SET_CLIENT_INFO";

    // Table types that name a table or a view: those with TABLE or VIEW in their name, and JDBC's other standard ones
    private static final Pattern TABLE_TYPES = Pattern.compile(".*\\b(TABLE|VIEW)\\b.*|GLOBAL TEMPORARY|LOCAL TEMPORARY|ALIAS|SYNONYM");

    // Dates, times and time stamps are bound in UTC, as ProtobufJDBCResultSet reads them
    private final Calendar UTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    private final Connection connection;
    /**
     * Keyed by capability name, so a second setCapability with the same name replaces the value;
     * nothing removes entries.
     */
    private final Map<String, String> capabilities = new HashMap<>();
    /**
     * The statement most recently started by runQuery. It is published before execute and is
     * volatile, so a cancelQuery on another thread can see it while execute blocks. Only
     * cancelQuery clears it, not the end of a query.
     */
    private volatile Statement runningStatement;

    /**
     * The driver is resolved first so the log can name its class and location. The URL and
     * properties pass through LogHelpers before they are logged. A failure to load the driver or
     * to connect propagates out of the constructor.
     */
    public JDBCProtocolImpl(String url, HashMap<String, String> properties, HashMap<String, String> attr, long protocolId) throws Exception {
        super(protocolId);
        Properties info = new Properties();
        info.putAll(properties);
        LOGGER.info("Connecting to {} with properties {}.", LogHelpers.getSanitizedConnectString(url),
                LogHelpers.getSanitizedProperties(info));

        Driver driver = JDBCDriverManager.loadDriver(url);
        LOGGER.info("Using driver {} from {}.", driver.getClass().getName(), JDBCDriverManager.getDriverLocation(driver));
        connection = JDBCDriverManager.getConnection(url, info);
    }

    /**
     * Loads the Windows SSPI bridge library.
     * @throws Exception when there is no bridge to load
     */
    public static void loadNativeSspiBridge() throws Exception {
        if (!System.getProperty("os.name").toLowerCase().contains("win")) {
            throw new Exception("The native SSPI bridge is only available on Windows.");
        }
        try {
            // UnsatisfiedLinkError is an Error, not an Exception; wrapping it keeps the cause and
            // gives callers a checked Exception.
            System.loadLibrary(SSPI_BRIDGE_LIBRARY);
        } catch (UnsatisfiedLinkError e) {
            throw new Exception("Failed to load the native SSPI bridge.", e);
        }
    }

    /**
     * Parameter i of the list goes to JDBC index i + 1, so [a, b] binds to 1 and 2. When execute
     * returns false, the first result is an update count or absent: the statement closes at once
     * and an empty result set is returned. Otherwise the statement goes along with its result set
     * and is not closed here. Any exception closes the statement before it is rethrown, including
     * one from the size settings.
     */
    @Override
    public ProtobufResultSet runQuery(String query, List<Object> parameters) throws Exception {
        PreparedStatement statement = connection.prepareStatement(query);
        try {
            for (int i = 0; i < parameters.size(); ++i) {
                bind(statement, i + 1, parameters.get(i));
            }
            // A value that is not an integer throws NumberFormatException, which the catch below
            // handles by closing the statement.
            if (capabilities.containsKey(CAP_JDBC_MAX_STRING_LENGTH)) {
                FetchSizeHelpers.updateMaxFieldSize(statement, Integer.parseInt(capabilities.get(CAP_JDBC_MAX_STRING_LENGTH)));
            }
            FetchSizeHelpers.updateFetchSize(statement, hasCapability(CAP_JDBC_USE_SINGLE_ROW_FETCH),
                    hasCapability(CAP_JDBC_USE_ADAPTIVE_FETCH_SIZE), hasCapability(CAP_JDBC_INFER_MAX_LENGTH_FOR_UNBOUNDED));

            runningStatement = statement;
            if (!statement.execute()) {
                // No rows: an update count
                statement.close();
                return new ProtobufJDBCResultSet();
            }
            return makeResultSet(statement.getResultSet(), Optional.of(statement));
        } catch (Exception e) {
            statement.close();
            throw e;
        }
    }

    /**
     * Taking the statement into a local lets the null check and the cancel act on the same object.
     * Clearing the field means a second call finds nothing. A statement that is already closed is
     * skipped, for example after an update count or a failed run.
     */
    @Override
    public void cancelQuery() throws Exception {
        Statement statement = runningStatement;
        runningStatement = null;
        if (statement != null && !statement.isClosed()) {
            statement.cancel();
        }
    }

    @Override
    public boolean canCancelQueries() {
        return true;
    }

    /**
     * getColumns takes schema and table as patterns, in which an underscore matches any one
     * character. With escapeUnderscore, escape makes each underscore literal.
     */
    @Override
    public ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema, String table, boolean escapeUnderscore) throws Exception {
        DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet columns = metadata.getColumns(catalog, escape(schema, escapeUnderscore), escape(table, escapeUnderscore), null)) {
            return JDBCMetadataRecord.toProtobuf(JDBCMetadataRecord.makeJDBCMetadataRecords(columns, ignoreMetadataNullability()));
        }
    }

    /**
     * With usePreparedQuery the columns come from preparing the statement, which does not run it.
     * Otherwise the query runs through executeQuery and its result set supplies the metadata. Both
     * paths close what they open.
     */
    @Override
    public ProtobufMetadata.MetadataMessage readMetadata(String sql, boolean usePreparedQuery) throws Exception {
        if (usePreparedQuery) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                return JDBCMetadataRecord.toProtobuf(JDBCMetadataRecord.makeJDBCMetadataRecords(statement.getMetaData(), ignoreMetadataNullability()));
            }
        }
        try (Statement statement = connection.createStatement(); ResultSet resultset = statement.executeQuery(sql)) {
            return JDBCMetadataRecord.toProtobuf(JDBCMetadataRecord.makeJDBCMetadataRecords(resultset.getMetaData(), ignoreMetadataNullability()));
        }
    }

    @Override
    public ProtobufResultSet enumerateCatalogs() throws SQLException {
        return makeResultSet(connection.getMetaData().getCatalogs(), Optional.empty());
    }

    @Override
    public ProtobufResultSet enumerateSchemas(String catalog, String schemaPattern, boolean useEscapeCharacter) throws SQLException {
        return makeResultSet(connection.getMetaData().getSchemas(catalog, escape(schemaPattern, useEscapeCharacter)), Optional.empty());
    }

    /**
     * Gathers the driver's table types that name tables or views, drops any containing SYSTEM
     * unless isAnsiSpecial is set, and asks getTables for only those types. When none pass,
     * getTables gets an empty array, not null.
     */
    @Override
    public ProtobufResultSet enumerateTables(String catalog, String schema, String table, boolean isAnsiSpecial, boolean useEscapeCharacter) throws Exception {
        DatabaseMetaData metadata = connection.getMetaData();
        // The driver's table and view types, its system ones only when asked for
        List<String> userTypes = new ArrayList<>();
        try (ResultSet tableTypes = metadata.getTableTypes()) {
            while (tableTypes.next()) {
                String type = tableTypes.getString("TABLE_TYPE").trim();
                // Matching is done in upper case, but the trimmed original spelling goes to
                // getTables. TABLE, BASE TABLE and VIEW pass, and SYSTEM TABLE passes only with
                // isAnsiSpecial. INDEX never passes, and neither does TABLES, because \b needs a
                // word end right after TABLE.
                if (TABLE_TYPES.matcher(type.toUpperCase()).matches() && (isAnsiSpecial || !type.toUpperCase().contains("SYSTEM"))) {
                    userTypes.add(type);
                }
            }
        }
        String[] types = userTypes.toArray(new String[0]);
        return makeResultSet(metadata.getTables(catalog, escape(schema, useEscapeCharacter), escape(table, useEscapeCharacter), types),
                Optional.empty());
    }

    /**
     * getImportedKeys and getPrimaryKeys take plain names rather than patterns, so no escaping is
     * applied.
     */
    @Override
    public ProtobufResultSet readForeignKeys(String catalog, String schema, String table) throws SQLException {
        return makeResultSet(connection.getMetaData().getImportedKeys(catalog, schema, table), Optional.empty());
    }

    @Override
    public ProtobufResultSet readPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return makeResultSet(connection.getMetaData().getPrimaryKeys(catalog, schema, table), Optional.empty());
    }

    /**
     * Each inserter prepares its own statement on the shared connection and closes it in its own
     * close.
     */
    @Override
    public DataInserter makeDataInserter(String insertSql) throws Exception {
        return new JDBCDataInserter(connection.prepareStatement(insertSql));
    }

    @Override
    public void setCapability(String name, String value) {
        capabilities.put(name, value);
    }

    /**
     * Boolean.valueOf is true only for the text true in any letter case, so an absent name, 1 or
     * yes all read as false.
     */
    private boolean hasCapability(String name) {
        return capabilities.containsKey(name) && Boolean.valueOf(capabilities.get(name));
    }

    @Override
    public boolean mustSetClientInfo() {
        return hasCapability(CAP_JDBC_SET_CLIENT_INFO);
    }

    @Override
    public void setClientInfo(Map<String, String> info) throws SQLException {
        Properties properties = new Properties();
        properties.putAll(info);
        connection.setClientInfo(properties);
    }

    @Override
    public boolean isConnected(int connectionTimeout) throws SQLException {
        return connection.isValid(connectionTimeout);
    }

    @Override
    public String getDriverName() throws SQLException {
        return connection.getMetaData().getDriverName();
    }

    @Override
    public String getDriverVersionString() throws SQLException {
        return connection.getMetaData().getDriverVersion();
    }

    @Override
    public String getServerVersionString() throws SQLException {
        return connection.getMetaData().getDatabaseProductVersion();
    }

    /**
     * The LinkedHashMap keeps insertion order, so Jackson writes the five keys in the order they
     * are put. The supports flags come out as JSON booleans.
     */
    @Override
    public String getDialectProperties() throws Exception {
        DatabaseMetaData metadata = connection.getMetaData();
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("identifierQuoteString", metadata.getIdentifierQuoteString());
        properties.put("searchStringEscape", metadata.getSearchStringEscape());
        properties.put("catalogSeparator", metadata.getCatalogSeparator());
        properties.put("supportsCatalogsInDataManipulation", metadata.supportsCatalogsInDataManipulation());
        properties.put("supportsSchemasInDataManipulation", metadata.supportsSchemasInDataManipulation());
        return new ObjectMapper().writeValueAsString(properties);
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }

    /**
     * Converts a value of a DataStream.Row to the Java object bound for it: null, Boolean, Long, Double,
     * String (bytes as UTF-8), java.sql.Date, Time, Timestamp, or byte[] for a large value.
     */
    public static Object toObject(DataStream.Value value) {
        // Kinds with no case here fall to default and become null, such as the null kind or a
        // value with no kind set.
        switch (value.getKindCase()) {
            case BOOL_VALUE:
                return value.getBoolValue();
            case LONG_VALUE:
                return value.getLongValue();
            case DOUBLE_VALUE:
                return value.getDoubleValue();
            case BYTES_VALUE:
                // bytes_value carries text, decoded as UTF-8, so the bytes 0xC3 0xBC become ü.
                return value.getBytesValue().toStringUtf8();
            case DATE_VALUE:
                // date_value and time_value are milliseconds from the epoch; for example,
                // -86400000 is one day before it.
                return new Date(value.getDateValue());
            case TIME_VALUE:
                return new Time(value.getTimeValue());
            case TIMESTAMP_VALUE:
                // Seconds become whole milliseconds, then setNanos sets the fraction. Seconds -1
                // with nanos 250000000 give -1000 ms, which setNanos moves to -750 ms. setNanos
                // rejects nanos outside 0 to 999999999.
                Timestamp ts = new Timestamp(value.getTimestampValue().getSeconds() * 1000L);
                ts.setNanos(value.getTimestampValue().getNanos());
                return ts;
            case LARGE_VALUE:
                return value.getLargeValue().getData().toByteArray();
            default:
                return null;
        }
    }

    /**
     * Dates, times and time stamps are bound with the UTC calendar, so the driver reads their
     * millisecond values as UTC. Every other value goes to setObject, including null, String and
     * byte[].
     */
    private void bind(PreparedStatement statement, int index, Object value) throws SQLException {
        if (value instanceof Date) {
            statement.setDate(index, (Date) value, UTC);
        } else if (value instanceof Time) {
            statement.setTime(index, (Time) value, UTC);
        } else if (value instanceof Timestamp) {
            statement.setTimestamp(index, (Timestamp) value, UTC);
        } else {
            statement.setObject(index, value);
        }
    }

    /**
     * Always binary with the default block capacity. The four flags and the nullability setting
     * are read now, so capabilities set later do not change this result set.
     */
    private ProtobufJDBCResultSet makeResultSet(ResultSet resultset, Optional<Statement> statement) throws SQLException {
        return new ProtobufJDBCResultSet(resultset, Format.Binary, statement, ProtobufResultSet.getDefaultBlockCapacity(),
                hasCapability(CAP_JDBC_TRIM_CHAR_PADDING), hasCapability(CAP_JDBC_TRIM_STRING_PADDING),
                hasCapability(CAP_JDBC_BIND_BIGDECIMAL_TO_STRING), hasCapability(CAP_JDBC_CONVERT_WKB_HEX_STRING),
                ignoreMetadataNullability());
    }

    /**
     * A null name, or any name when escapeUnderscore is false, passes through unchanged. Otherwise
     * the driver's search-string escape goes before every underscore: with a backslash escape,
     * my_table becomes my\_table and no longer matches myXtable.
     */
    private String escape(String name, boolean escapeUnderscore) throws SQLException {
        if (name == null || !escapeUnderscore) {
            return name;
        }
        return name.replace("_", connection.getMetaData().getSearchStringEscape() + "_");
    }

    private class JDBCDataInserter implements DataInserter {
        private final PreparedStatement statement;

        JDBCDataInserter(PreparedStatement statement) {
            this.statement = statement;
        }

        /**
         * Parses each column's Row, then binds value row of every column to parameter column + 1
         * and adds one batch entry per row. With two columns of three values each, it binds
         * (c1[0], c2[0]), then (c1[1], c2[1]), then (c1[2], c2[2]), and runs one batch of three.
         */
        @Override
        public boolean insertData(long streamIndex, List<ByteString> columnData, long numRows) throws Exception {
            List<DataStream.Row> columns = new ArrayList<>();
            for (ByteString data : columnData) {
                columns.add(DataStream.Row.parseFrom(data));
            }
            int[] counts;
            try {
                // If a column holds fewer than numRows values, getValues throws, and the catch
                // below handles it like any other failure.
                for (int row = 0; row < numRows; ++row) {
                    for (int column = 0; column < columns.size(); ++column) {
                        bind(statement, column + 1, toObject(columns.get(column).getValues(row)));
                    }
                    statement.addBatch();
                }
                counts = statement.executeBatch();
            } catch (Exception e) {
                // A block that fails leaves none of its rows in the batch
                statement.clearBatch();
                throw e;
            }
            // Any EXECUTE_FAILED entry gives false. Otherwise the block succeeds only with one
            // count per row, since a driver that stops at a failure returns fewer counts.
            // SUCCESS_NO_INFO counts as success.
            for (int count : counts) {
                if (count == Statement.EXECUTE_FAILED) {
                    return false;
                }
            }
            return counts.length == numRows;
        }

        @Override
        public void close() throws Exception {
            statement.close();
        }
    }
}
