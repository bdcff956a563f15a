// An example caller of the library, not part of it: with a ProtocolService it opens a JDBC protocol
// (by default on an in-memory H2 database that example.sql fills) and an OData protocol (by default on
// the stand-in service of stubs/, started here), and for each lists the tables, reads the first table's
// metadata, runs a query on it, fetches until no more data, prints the rows and closes.
// Arguments: [jdbc-url [odata-url]]

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.google.protobuf.ByteString;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolType;
import com.vallalor.connect.service.ProtocolService;
import com.vallalor.connect.service.QueryResults;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import odatastub.ODataStubServer;

public class Example
{
    public static void main(String[] args) throws Exception
    {
        // One service holds both protocols; each is addressed by the id passed to show, 1 for JDBC
        // and 2 for OData, so the two calls never share an id.
        ProtocolService service = new ProtocolService();
        // The default URL runs the SQL script when the in-memory database first opens, and the
        // schema "PUBLIC" limits the table listing to that schema.
        show(service, ProtocolType.JDBC, args.length > 0 ? args[0]
                : "jdbc:h2:mem:example;INIT=RUNSCRIPT FROM 'example/example.sql'", 1, "PUBLIC");
        // A second argument names an OData service to use as is, so no local server is started and
        // the return skips the block below.
        if (args.length > 1)
        {
            show(service, ProtocolType.ODATA, args[1], 2, null);
            return;
        }
        // The items mix filled and null fields, so the printed rows show how absent values come
        // back.
        List<ODataStubServer.Item> items = List.of(
                new ODataStubServer.Item(1, "Anvil", 19.5, true, LocalDate.of(2026, 1, 5),
                        OffsetDateTime.of(2026, 1, 5, 9, 30, 0, 0, ZoneOffset.UTC), "Main St 1", "Springfield"),
                new ODataStubServer.Item(2, "Bucket", null, false, LocalDate.of(2026, 2, 10),
                        null, null, null),
                new ODataStubServer.Item(3, "Candle", 2.25, null, null,
                        OffsetDateTime.of(2026, 3, 1, 18, 0, 0, 0, ZoneOffset.UTC), "Elm St 7", "Shelbyville"));
        // try-with-resources stops the server once show returns or throws.
        try (ODataStubServer server = new ODataStubServer(items, 2))
        {
            show(service, ProtocolType.ODATA, server.v4Url(), 2, null);
        }
    }

    private static void show(ProtocolService service, ProtocolType type, String url, long id, String schema)
            throws Exception
    {
        // The id put in the ":protocol-id" option is the same id that every later call on this
        // protocol passes.
        service.constructProtocol(type, url, Map.of(), Map.of(":protocol-id", Long.toString(id)));
        System.out.println(type + " protocol on " + url);

        // A null schema becomes the empty string, because protobuf builder setters reject null.
        QueryResults tables = service.enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest.newBuilder()
                .setType(ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.TABLE)
                .setProtocolId(id).setSchema(schema == null ? "" : schema).build());
        List<String> names = new ArrayList<>();
        for (DataStream.Row row : tables.getBlock().getRowsList())
        {
            // The third value of each listed row is taken as the table name.
            names.add(text(row.getValues(2)));
        }
        System.out.println("  tables: " + names);

        // Only the first listed table is shown; an empty listing makes get(0) throw
        // IndexOutOfBoundsException.
        String table = names.get(0);
        List<String> columns = new ArrayList<>();
        for (ProtobufMetadata.ColumnMetadata column
                : service.readTableMetadata(id, null, schema, table, false).getColumnMetadataList())
        {
            columns.add(column.getRemoteName() + " " + column.getRemoteType());
        }
        System.out.println("  " + table + " columns: " + columns);

        // JDBC gets an SQL statement, while OData gets the bare entity-set name as its query.
        service.runQuery(id, type == ProtocolType.JDBC ? "SELECT * FROM " + table : table,
                DataStream.Row.getDefaultInstance(), 1, List.of(), ByteString.EMPTY, 0);
        ProtocolServiceProtos.TuplesMessage message;
        // Fetch numbers start at 1 and grow by one per call.
        long fetch = 1;
        // do-while fetches at least once, even when the first message already reports no more
        // data.
        do
        {
            message = service.fetchResults(id, fetch++);
            for (DataStream.Row row : message.getBlock().getRowsList())
            {
                List<String> values = new ArrayList<>();
                row.getValuesList().forEach(value -> values.add(text(value)));
                System.out.println("  row: " + String.join(" | ", values));
            }
        }
        while (message.getMoreData());
        // Closing comes only after the last fetch has reported no more data.
        service.closeProtocol(id);
    }

    /**
     * Dates and times arrive as epoch milliseconds and are read in UTC, so a date value of 0
     * prints 1970-01-01. Byte values are decoded as UTF-8, and every other kind, the null kind
     * included, prints "null".
     */
    private static String text(DataStream.Value value)
    {
        switch (value.getKindCase())
        {
            case BOOL_VALUE:
                return Boolean.toString(value.getBoolValue());
            case LONG_VALUE:
                return Long.toString(value.getLongValue());
            case DOUBLE_VALUE:
                return Double.toString(value.getDoubleValue());
            case BYTES_VALUE:
                return value.getBytesValue().toStringUtf8();
            case DATE_VALUE:
                return LocalDate.ofInstant(Instant.ofEpochMilli(value.getDateValue()), ZoneOffset.UTC).toString();
            case TIME_VALUE:
                return LocalTime.ofInstant(Instant.ofEpochMilli(value.getTimeValue()), ZoneOffset.UTC).toString();
            case TIMESTAMP_VALUE:
                // Seconds and nanos make an ISO instant; seconds 0 with nanos 500000000 prints
                // 1970-01-01T00:00:00.500Z.
                return Instant.ofEpochSecond(value.getTimestampValue().getSeconds(),
                        value.getTimestampValue().getNanos()).toString();
            default:
                return "null";
        }
    }
}
