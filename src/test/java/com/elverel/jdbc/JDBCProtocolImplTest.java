/*
 * Drives the JDBC protocol end to end through ProtocolService against H2 in-memory databases. It
 * covers connecting, parameterized queries with paged fetches, table and query metadata, name
 * enumeration and keys, column-wise bulk inserts, time zone handling, capabilities, dialect
 * properties and connection errors. Every test opens protocol id 1 on its own named database, and
 * closeProtocol runs after each test. Parameters and results are protobuf Value messages built by
 * small helpers, with strings carried as UTF-8 bytes and SQL NULL as a Value whose nullValue flag
 * is set.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.elverel.data.generated.DataStream.Row;
import com.elverel.data.generated.DataStream.TimestampValue;
import com.elverel.data.generated.DataStream.Value;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolType;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType;
import com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage;
import com.vallalor.connect.service.ConstructProtocolResult;
import com.vallalor.connect.service.ProtocolService;

import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JDBCProtocolImplTest {
    /**
     * 18263 days times 86,400,000 ms per day gives epoch milliseconds, the form date values take
     * in Value.
     */
    private static final long DAY = 18263L * 86400000L; // 2020-01-02, UTC

    private final ProtocolService service = new ProtocolService();

    /**
     * Every helper and the AfterEach hook address id 1, which comes from the :protocol-id option.
     */
    private ConstructProtocolResult open(String url) throws Exception {
        return service.constructProtocol(ProtocolType.JDBC, url, Map.of(), Map.of(":protocol-id", "1"));
    }

    /**
     * DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive across connections; db may carry
     * further settings after its name, as the time zone test does.
     */
    private void openDb(String db, String... sqls) throws Exception {
        open("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        for (String sql : sqls) {
            query(sql);
        }
    }

    /**
     * Runs the statement with the given values as its one parameter row, then fetches with
     * sequence numbers 1, 2, 3 and so on until a message reports no more data, collecting the rows
     * of every block.
     */
    private List<Row> query(String sql, Value... params) throws Exception {
        service.runQuery(1, sql, Row.newBuilder().addAllValues(List.of(params)).build(), 0, List.of(), ByteString.EMPTY, 0);
        List<Row> rows = new ArrayList<>();
        TuplesMessage m;
        long n = 0;
        do {
            m = service.fetchResults(1, ++n);
            rows.addAll(m.getBlock().getRowsList());
        } while (m.getMoreData());
        return rows;
    }

    private static List<String> names(MetadataMessage m) {
        return m.getColumnMetadataList().stream().map(ColumnMetadata::getRemoteName).collect(Collectors.toList());
    }

    /**
     * Reads field index of every row as UTF-8 text, so it suits only string-valued columns.
     */
    private static List<String> column(List<Row> rows, int index) {
        return rows.stream().map(r -> r.getValues(index).getBytesValue().toStringUtf8()).collect(Collectors.toList());
    }

    private static Value str(String s) {
        return Value.newBuilder().setBytesValue(ByteString.copyFromUtf8(s)).build();
    }

    private static Value lng(long l) {
        return Value.newBuilder().setLongValue(l).build();
    }

    private static final Value NULL = Value.newBuilder().setNullValue(true).build();

    @AfterEach
    void closeProtocol() throws Exception {
        service.closeProtocol(1);
    }

    @Test
    void constructsRunsParameterizedQueryAndFetches() throws Exception {
        ConstructProtocolResult result = open("jdbc:h2:mem:q;DB_CLOSE_DELAY=-1");
        assertEquals("H2 JDBC Driver", result.getDriverName());
        assertTrue(result.getDriverVersion().startsWith("2.") && result.getServerVersion().startsWith("2."));
        assertEquals(1, result.getProtocolId());
        assertTrue(service.checkConnectionState(1));

        query("CREATE TABLE T(ID BIGINT, NAME VARCHAR(9), D DATE)");
        query("INSERT INTO T VALUES (1, 'a', DATE '2020-01-02'), (2, 'b', DATE '2020-01-02'), (3, 'c', NULL)");
        // Only row 1 passes the filter: row 2 fails NAME <> 'b', and row 3 has a NULL date, which
        // never equals the bound date.
        service.runQuery(1, "SELECT ID, NAME, D FROM T WHERE ID >= ? AND NAME <> ? AND D = ?",
                Row.newBuilder().addValues(lng(1)).addValues(str("b")).addValues(Value.newBuilder().setDateValue(DAY)).build(),
                7, List.of(), ByteString.EMPTY, 0);
        TuplesMessage m = service.fetchResults(1, 1);
        assertEquals(List.of("ID", "NAME", "D"), names(m.getMetadata()));
        assertEquals(List.of(lng(1), str("a"), Value.newBuilder().setDateValue(DAY).build()), m.getBlock().getRows(0).getValuesList());
        // The one-row result fits in the first fetch, which also ends the data.
        assertEquals(1, m.getBlock().getRowsCount());
        assertFalse(m.getMoreData());
    }

    @Test
    void readsTableAndQueryMetadata() throws Exception {
        openDb("m", "CREATE TABLE MY_T(ID INT NOT NULL, C CHAR(3), V VARCHAR(10), N DECIMAL(10,2), TS TIMESTAMP)",
                "CREATE TABLE MYXT(X INT)");
        // With escaping on, MY_T names only that table, giving its five columns.
        MetadataMessage table = service.readTableMetadata(1, null, "PUBLIC", "MY_T", true);
        assertEquals(List.of("ID", "C", "V", "N", "TS"), names(table));
        // INT maps to RDT_I4; CHAR and VARCHAR both map to RDT_STR and are told apart by the
        // varChar flag.
        assertEquals(List.of(RemoteDataType.RDT_I4, RemoteDataType.RDT_STR, RemoteDataType.RDT_STR, RemoteDataType.RDT_DECIMAL,
                RemoteDataType.RDT_DBTIMESTAMP), table.getColumnMetadataList().stream().map(ColumnMetadata::getRemoteType).collect(Collectors.toList()));
        assertFalse(table.getColumnMetadata(0).getNullable());
        assertTrue(table.getColumnMetadata(1).getNullable());
        assertFalse(table.getColumnMetadata(1).getVarChar());
        assertTrue(table.getColumnMetadata(2).getVarChar());
        assertEquals(10, table.getColumnMetadata(2).getCharacterLength());
        assertEquals(2, table.getColumnMetadata(3).getScale());
        // Unescaped, the underscore matches any character
        assertEquals(6, service.readTableMetadata(1, null, "PUBLIC", "MY_T", false).getColumnMetadataCount());

        // Both the prepared and unprepared paths must report the base column as remote name and
        // the AS alias separately.
        for (boolean prepared : new boolean[] { true, false }) {
            MetadataMessage q = service.readQueryMetadata(1, "SELECT ID AS K, V FROM MY_T", prepared, ByteString.EMPTY, 0);
            assertEquals(List.of("ID", "V"), names(q));
            assertEquals("K", q.getColumnMetadata(0).getRemoteAlias());
            assertEquals(RemoteDataType.RDT_I4, q.getColumnMetadata(0).getRemoteType());
        }
    }

    @Test
    void enumeratesNamesAndReadsKeys() throws Exception {
        openDb("n", "CREATE SCHEMA S_1", "CREATE SCHEMA SX1", "CREATE TABLE S_1.P(ID INT PRIMARY KEY)",
                "CREATE TABLE S_1.F(PID INT REFERENCES S_1.P(ID))");
        EnumerateNamesRequest.Builder names = EnumerateNamesRequest.newBuilder().setProtocolId(1);
        // The catalog is the database name, which H2 upper-cases.
        assertEquals(List.of("N"), column(service.enumerateNames(names.setType(EnumerateNamesType.CATALOG).build()).getBlock().getRowsList(), 0));
        names.setType(EnumerateNamesType.SCHEMA).setSchema("S_1");
        // Without escaping, the pattern S_1 also matches SX1, and SX1 is expected first since 'X'
        // sorts before '_'.
        assertEquals(List.of("SX1", "S_1"), column(service.enumerateNames(names.build()).getBlock().getRowsList(), 0));
        names.setEnableEscapeUnderscoresInNames(true);
        assertEquals(List.of("S_1"), column(service.enumerateNames(names.build()).getBlock().getRowsList(), 0));
        // The schema filter stays on the builder; in table rows the table name sits at index 2.
        names.setType(EnumerateNamesType.TABLE);
        assertEquals(List.of("F", "P"), column(service.enumerateNames(names.build()).getBlock().getRowsList(), 2));

        ReadKeysRequest.Builder keys = ReadKeysRequest.newBuilder().setProtocolId(1).setSchema("S_1");
        // The indices follow the JDBC DatabaseMetaData key layouts: column name at 3 for primary
        // keys, and for foreign keys the referenced table at 2 and the referencing column at 7.
        List<Row> pk = service.readKeys(keys.setType(ReadKeysRequestType.PRIMARY).setTable("P").build()).getBlock().getRowsList();
        assertEquals(List.of("ID"), column(pk, 3));
        List<Row> fk = service.readKeys(keys.setType(ReadKeysRequestType.FOREIGN).setTable("F").build()).getBlock().getRowsList();
        assertEquals(List.of("P"), column(fk, 2));
        assertEquals(List.of("PID"), column(fk, 7));
    }

    @Test
    void insertsColumnDataAndReadsItBack() throws Exception {
        openDb("i", "CREATE TABLE T(ID BIGINT, NAME VARCHAR(10), OK BOOLEAN, X DOUBLE, D DATE, TS TIMESTAMP)");
        Value ts = Value.newBuilder().setTimestampValue(TimestampValue.newBuilder().setSeconds(1577934245L).setNanos(500000000)).build();
        // The data is column-major: each Row holds one table column's values for both inserted
        // rows, in table column order.
        List<Row> columns = List.of(
                Row.newBuilder().addValues(lng(1)).addValues(lng(2)).build(),
                Row.newBuilder().addValues(str("a")).addValues(NULL).build(),
                Row.newBuilder().addValues(Value.newBuilder().setBoolValue(true)).addValues(Value.newBuilder().setBoolValue(false)).build(),
                Row.newBuilder().addValues(Value.newBuilder().setDoubleValue(1.5)).addValues(NULL).build(),
                Row.newBuilder().addValues(Value.newBuilder().setDateValue(DAY)).addValues(NULL).build(),
                Row.newBuilder().addValues(ts).addValues(NULL).build());

        service.startInsertData(1, "INSERT INTO T VALUES (?, ?, ?, ?, ?, ?)", ByteString.EMPTY, 0);
        // Each column goes in as its own serialized Row, and the last argument gives the row
        // count, 2.
        assertTrue(service.insertData(1, 0, columns.stream().map(Row::toByteString).collect(Collectors.toList()), 2));
        service.endInsertData(1);

        List<Row> rows = query("SELECT * FROM T ORDER BY ID");
        assertEquals(2, rows.size());
        for (int r = 0; r < 2; ++r) {
            for (int c = 0; c < columns.size(); ++c) {
                // Column c's value for row r must equal field c of row r as read back, so every
                // type has to round-trip exactly, including NULLs and the half-second nanos.
                assertEquals(columns.get(c).getValues(r), rows.get(r).getValues(c));
            }
        }
    }

    @Test
    void timesAreWrittenAndReadInUtcOnAZonedMachine() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Both the JVM default zone and the H2 session zone are set away from UTC, so any
        // local-time conversion would shift the values.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            openDb("z;TIME ZONE=America/New_York", "CREATE TABLE T(T TIME, TZ TIMESTAMP WITH TIME ZONE)");
            Value time = Value.newBuilder().setTimeValue(11045000L).build(); // 03:04:05 UTC
            service.startInsertData(1, "INSERT INTO T VALUES (?, TIMESTAMP WITH TIME ZONE '2020-01-02 05:04:05+02')", ByteString.EMPTY, 0);
            assertTrue(service.insertData(1, 0, List.of(Row.newBuilder().addValues(time).build().toByteString()), 1));
            service.endInsertData(1);
            // The stored TIME reads back as the same clock value that was sent, with no zone
            // shift.
            assertEquals(List.of("03:04:05"), column(query("SELECT CAST(T AS VARCHAR) FROM T"), 0));
            // The bound time matches the stored row; the TIMESTAMP WITH TIME ZONE comes back as
            // text in UTC, so +02 at 05:04:05 becomes 03:04:05.
            assertEquals(List.of(time, str("2020/01/02 03:04:05")), query("SELECT * FROM T WHERE T = ?", time).get(0).getValuesList());
        } finally {
            // The default zone is JVM-wide, so it is restored for the tests that follow.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void aFailedInsertBlockLeavesNothingForTheNext() throws Exception {
        openDb("f", "CREATE TABLE T(ID BIGINT, NAME VARCHAR(10))");
        service.startInsertData(1, "INSERT INTO T VALUES (?, ?)", ByteString.EMPTY, 0);
        // The second column holds one value for two rows
        List<ByteString> failing = List.of(Row.newBuilder().addValues(lng(10)).addValues(lng(11)).build().toByteString(),
                Row.newBuilder().addValues(str("a")).build().toByteString());
        // With a row count of 2, reading row 1 of the one-value NAME column throws.
        assertThrows(IndexOutOfBoundsException.class, () -> service.insertData(1, 0, failing, 2));
        assertTrue(service.insertData(1, 0, List.of(Row.newBuilder().addValues(lng(20)).build().toByteString(),
                Row.newBuilder().addValues(str("b")).build().toByteString()), 1));
        service.endInsertData(1);
        // Only the second block's row is in the table, so no part of the failed block was carried
        // into it.
        assertEquals(List.of(List.of(lng(20), str("b"))), query("SELECT * FROM T").stream().map(Row::getValuesList).collect(Collectors.toList()));
    }

    @Test
    void capabilitiesChangeRowsAndDialectIsReported() throws Exception {
        openDb("c", "CREATE TABLE T(C CHAR(5))", "INSERT INTO T VALUES ('ab')");
        // CHAR(5) pads 'ab' with three spaces until CAP_JDBC_TRIM_CHAR_PADDING is set.
        assertEquals(List.of("ab   "), column(query("SELECT C FROM T"), 0));
        service.setCapability(1, "CAP_JDBC_TRIM_CHAR_PADDING", "true");
        assertEquals(List.of("ab"), column(query("SELECT C FROM T"), 0));

        // getDialectProperties returns JSON text whose field names match DatabaseMetaData getters.
        JsonNode dialect = new ObjectMapper().readTree(service.getDialectProperties(1));
        assertEquals("\"", dialect.get("identifierQuoteString").asText());
        assertEquals("\\", dialect.get("searchStringEscape").asText());
        assertTrue(dialect.get("supportsSchemasInDataManipulation").asBoolean());

        // Client info is set when asked for; H2 takes no client info names outside its compatibility modes
        service.setCapability(1, "CAP_JDBC_SET_CLIENT_INFO", "true");
        // The failure comes from the next query, not from setCapability itself.
        assertThrows(SQLClientInfoException.class, () -> query("SELECT C FROM T"));
    }

    @Test
    void badUrlsFailWithTheDriverManagersError() {
        // IM003 is raised when no driver accepts the URL.
        SQLException noDriver = assertThrows(SQLException.class, () -> open("jdbc:nosuch:x"));
        assertEquals("IM003", noDriver.getSQLState());
        // A setting that H2 refuses surfaces as SQLExceptionWithDriverInfo, carrying the driver's
        // own SQL state.
        SQLException refused = assertThrows(SQLExceptionWithDriverInfo.class, () -> open("jdbc:h2:mem:e;NOSUCHSETTING=1"));
        assertEquals("90113", refused.getSQLState());
        // The SSPI bridge is only on Windows
        assertThrows(Exception.class, JDBCProtocolImpl::loadNativeSspiBridge);
    }
}
