/*
 * Checks ProtobufJDBCResultSet against in-memory H2 databases by writing every block through
 * nextBlock(ByteBuffer) and parsing the bytes back with BlockStream. The cases compare text and
 * binary output, size a buffer from the capacity nextBlock reports, and split a large geometry
 * value into partial rows, from raw bytes and from hex text. They also turn geometry structs into
 * WKB. Where H2 cannot report a needed type, proxies replace single methods and forward the rest.
 */
package com.elverel.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.DataStream.LargeValue.ValueStatus;
import com.elverel.data.generated.DataStream.Row.RowStatus;
import com.google.protobuf.TextFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

class ProtobufJDBCResultSetTest {

    // Writes all blocks with nextBlock(ByteBuffer) and reads them back from the written bytes
    static List<DataStream.Block> readBack(ProtobufJDBCResultSet results, Format format) throws Exception {
        // One 64 KiB buffer is reused for every block, and its bytes from 0 to its limit are taken
        // as that block. The loop ends at the first result other than SUCCESS, so every block here
        // must fit in 65536 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
        while (results.nextBlock(buffer) == ProtobufJDBCResultSet.SUCCESS) {
            out.write(buffer.array(), 0, buffer.limit());
        }
        BlockStream.BlockSource source = format == Format.Text
                ? new BlockStream.TextBlockSource(new ByteArrayInputStream(out.toByteArray()))
                : new BlockStream.BinaryBlockSource(out.toByteArray());
        List<DataStream.Block> blocks = new ArrayList<>();
        for (DataStream.Block block; (block = source.next()) != null; ) {
            blocks.add(block);
        }
        return blocks;
    }

    static List<DataStream.Row> rows(List<DataStream.Block> blocks) {
        return blocks.stream().flatMap(b -> b.getRowsList().stream()).toList();
    }

    // Stands in for the named methods; H2 names its types in upper case, PostGIS and Oracle ones are needed
    static <T> T proxy(Class<T> type, T target, Map<String, Callable<Object>> overrides) {
        // Calls whose method name is in overrides are answered by that Callable whatever the
        // arguments, so all overloads of a name are replaced. Other calls reach target by
        // reflection, so with a null target only overridden methods may be called.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) ->
                overrides.containsKey(m.getName()) ? overrides.get(m.getName()).call() : m.invoke(target, a)));
    }

    static ResultSet withMetadata(ResultSet rs, Map<String, Callable<Object>> overrides) {
        // Each getMetaData call wraps the current metadata of rs, so the overrides hold however
        // often it is asked.
        return proxy(ResultSet.class, rs, Map.of("getMetaData",
                () -> proxy(ResultSetMetaData.class, rs.getMetaData(), overrides)));
    }

    @Test
    void blocksReadBackInTextAndBinary() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:blocks")) {
            c.createStatement().execute("CREATE TABLE t(id BIGINT, name VARCHAR(9), amount DOUBLE, d DATE, ts TIMESTAMP);"
                    + "INSERT INTO t VALUES (1, 'a', 1.5, DATE '2020-01-02', TIMESTAMP '2020-01-02 03:04:05.5'),"
                    + "(2, NULL, NULL, NULL, NULL), (3, 'ü', -2, DATE '1969-12-31', TIMESTAMP '1969-12-31 23:59:59.25'),"
                    + "(4, 'd', 4, NULL, NULL), (5, 'e', 5, NULL, NULL)");
            List<List<DataStream.Row>> results = new ArrayList<>();
            for (Format format : Format.values()) {
                ResultSet rs = c.createStatement().executeQuery("SELECT * FROM t ORDER BY id");
                // Block capacity 2 splits the five rows into blocks of 2, 2 and 1, hence three
                // blocks in each format.
                List<DataStream.Block> blocks = readBack(new ProtobufJDBCResultSet(rs, format, Optional.empty(), 2,
                        false, false, false, false, false), format);
                assertEquals(3, blocks.size());
                results.add(rows(blocks));
            }
            assertEquals(results.get(0), results.get(1));
            assertEquals(5, results.get(0).size());
            DataStream.Block.Builder expected = DataStream.Block.newBuilder();
            // Only the first three rows are spelled out. In row 1 the timestamp lies 1577934245 -
            // 1577923200 = 11045 seconds, or 03:04:05, past the date value, plus half a second in
            // nanos. The ü is written as its UTF-8 bytes in octal.
            TextFormat.merge("rows { values { long_value: 1 } values { bytes_value: 'a' } values { double_value: 1.5 }"
                    + " values { date_value: 1577923200000 } values { timestamp_value { seconds: 1577934245 nanos: 500000000 } } }"
                    + "rows { values { long_value: 2 } values { null_value: true } values { null_value: true }"
                    + " values { null_value: true } values { null_value: true } }"
                    + "rows { values { long_value: 3 } values { bytes_value: '\\303\\274' } values { double_value: -2 }"
                    + " values { date_value: -86400000 } values { timestamp_value { seconds: -1 nanos: 250000000 } } }",
                    expected);
            assertEquals(expected.getRowsList(), results.get(0).subList(0, 3));
        }
    }

    @Test
    void textBlocksFitTheirReportedSizeAndReadLineByLine() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:text")) {
            ResultSet rs = c.createStatement().executeQuery("SELECT X, 'row ' || X FROM SYSTEM_RANGE(1, 3)");
            ProtobufJDBCResultSet results = new ProtobufJDBCResultSet(rs, Format.Text, Optional.empty(), 10,
                    false, false, false, false, false);
            // A 1-byte buffer is too small, so nextBlock returns the capacity the pending block
            // needs. A buffer of exactly that size then takes the block, and capacity 10 holds all
            // three rows.
            ByteBuffer buffer = ByteBuffer.allocate(results.nextBlock(ByteBuffer.allocate(1)));
            assertEquals(ProtobufJDBCResultSet.SUCCESS, results.nextBlock(buffer));
            String text = new String(buffer.array(), 0, buffer.limit(), "UTF-8");
            assertEquals(3, new BlockStream.TextBlockSource(new ByteArrayInputStream(buffer.array(), 0, buffer.limit()))
                    .next().getRowsCount());
            // Fields on lines of their own, and a comment line
            BlockStream.TextBlockSource source = new BlockStream.TextBlockSource(new ByteArrayInputStream(
                    ("# the rows\n" + text.replaceAll("\n *", "\n")).getBytes("UTF-8")));
            // The replaceAll strips the spaces after each newline, and the prepended # line is a
            // comment; the same three rows must still come back.
            assertEquals(3, source.next().getRowsCount());
        }
    }

    @Test
    void largeWkbIsSplitIntoPartialRows() throws Exception {
        byte[] wkb = new byte[1000];
        new Random(1).nextBytes(wkb);
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:wkb")) {
            // b holds the 1000 seeded random bytes, h the same bytes as 2000 hex characters, and
            // id orders the rows.
            c.createStatement().execute("CREATE TABLE g(b VARBINARY(1000), h VARCHAR(2000), id INT)");
            PreparedStatement insert = c.prepareStatement("INSERT INTO g VALUES (?, ?, ?)");
            insert.setBytes(1, wkb);
            insert.setString(2, HexFormat.of().formatHex(wkb));
            insert.setInt(3, 7);
            insert.execute();
            c.createStatement().execute("INSERT INTO g VALUES (X'0101', '0101', 8)");
            for (String column : new String[] {"b", "h"}) {
                // The column type name reads as geometry. The fourth flag, hex conversion, is on
                // only for h, so both columns must give the same bytes.
                ResultSet rs = withMetadata(c.createStatement().executeQuery("SELECT " + column + ", id FROM g ORDER BY id"),
                        Map.of("getColumnTypeName", () -> "geometry"));
                ProtobufJDBCResultSet results = new ProtobufJDBCResultSet(rs, Format.Binary, Optional.empty(), 10,
                        false, false, false, column.equals("h"), false);
                // A 100-byte block limit spreads the 1000-byte value over many rows.
                results.setBlockSizeBytesMax(100);
                List<DataStream.Row> rows = rows(readBack(results, Format.Binary));
                assertTrue(rows.size() > 10);
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                // Every row before the last two is a PARTIAL chunk of the big value, and together
                // they rebuild wkb in order.
                for (DataStream.Row row : rows.subList(0, rows.size() - 2)) {
                    assertEquals(RowStatus.PARTIAL, row.getStatus());
                    value.write(row.getValues(0).getLargeValue().getData().toByteArray());
                }
                assertArrayEquals(wkb, value.toByteArray());
                assertEquals(ValueStatus.LAST, rows.get(rows.size() - 3).getValues(0).getLargeValue().getStatus());
                // The row that closes the split value has status LAST, a null in the value column
                // and the row's other value, id 7.
                DataStream.Row last = rows.get(rows.size() - 2);
                assertEquals(RowStatus.LAST, last.getStatus());
                assertTrue(last.getValues(0).getNullValue());
                assertEquals(7, last.getValues(1).getLongValue());
                // The two-byte value of id 8 fits whole, so its row and value are FULL.
                DataStream.Row small = rows.get(rows.size() - 1);
                assertEquals(RowStatus.FULL, small.getStatus());
                assertEquals(ValueStatus.FULL, small.getValues(0).getLargeValue().getStatus());
                assertArrayEquals(new byte[] {1, 1}, small.getValues(0).getLargeValue().getData().toByteArray());
            }
        }
    }

    static Struct struct(Object... attributes) {
        return proxy(Struct.class, null, Map.of("getAttributes", () -> attributes));
    }

    static Array array(Object... values) {
        return proxy(Array.class, null, Map.of("getArray", () -> values));
    }

    @Test
    void sdoGeometryBecomesWkb() throws Exception {
        // The point has no element info or ordinates. The multipolygon's element info gives
        // offsets 1, 13 and 25 into 36 ordinates: three runs of 12, each four x, y, z points that
        // start and end at the same point.
        Struct point = struct(2001, 8307, struct(1, 2, null), null, null);
        // Two polygons, the first with a hole, in 3D
        Struct multipolygon = struct(3007, null, null, array(1, 1003, 1, 13, 2003, 1, 25, 1003, 1),
                array(0, 0, 9, 8, 0, 9, 0, 8, 9, 0, 0, 9, 1, 1, 9, 1, 2, 9, 2, 1, 9, 1, 1, 9,
                        10, 10, 9, 12, 10, 9, 10, 12, 9, 10, 10, 9));
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:sdo")) {
            // H2 rows X = 1 and X = 2 only drive next(). getObject reads X from the underlying set
            // and returns the point for 1 and the multipolygon for 2.
            ResultSet h2 = c.createStatement().executeQuery("SELECT X FROM SYSTEM_RANGE(1, 2)");
            ResultSet rs = proxy(ResultSet.class, withMetadata(h2, Map.of("getColumnType", () -> Types.STRUCT,
                    "getColumnTypeName", () -> "MDSYS.SDO_GEOMETRY")), Map.of("getObject",
                    () -> h2.getInt(1) == 1 ? point : multipolygon));
            List<DataStream.Row> rows = rows(readBack(new ProtobufJDBCResultSet(rs, Format.Binary, Optional.empty(), 10,
                    false, false, false, false, false), Format.Binary));
            // Each row's large value, as upper-case hex, against the expected WKB.
            assertEquals(List.of("0101000000000000000000F03F0000000000000040", "0106000000020000000103000000020000"
                    + "000400000000000000000000000000000000000000000000000000204000000000000000000000000000000000000000"
                    + "00000020400000000000000000000000000000000004000000000000000000F03F000000000000F03F000000000000F0"
                    + "3F00000000000000400000000000000040000000000000F03F000000000000F03F000000000000F03F01030000000100"
                    + "000004000000000000000000244000000000000024400000000000002840000000000000244000000000000024400000"
                    + "00000000284000000000000024400000000000002440"), rows.stream()
                    .map(r -> HexFormat.of().withUpperCase().formatHex(r.getValues(0).getLargeValue().getData().toByteArray()))
                    .toList());
        }
        // Arcs are not drawn as WKB
        assertThrows(SQLException.class, () -> LargeValueSerializerFactory.newInstance(
                struct(2002, null, null, array(1, 2, 2), array(0, 0, 1, 1, 2, 0))));
    }
}
