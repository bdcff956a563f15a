/*
 * Exercises the OData protocol through ProtocolService against an in-process stub service that
 * holds six items, served in pages of four. The last item has every field except its key null. The
 * tests cover V2 and V4 service URLs, a feed URL with $top, next-link building, value coercion,
 * HTTP Basic authentication and HTTP errors. They also cover the metadata parsers for EDMX
 * documents and Atom feeds. Each protocol is opened under id 7. The query helper sets a block
 * capacity of three and asserts how many fetches the rows take, so both page and block splitting
 * are checked.
 */
package com.elverel.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.data.BlockBuilder;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.google.protobuf.ByteString;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest;
import com.vallalor.connect.service.ProtocolService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import odatastub.ODataStubServer;
import org.apache.olingo.client.core.ODataClientFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ODataProtocolTest {

  /**
   * The complex Address property flattens into one column per leaf, its path joined with
   * underscores.
   */
  private static final List<String> COLUMNS =
      List.of("Id", "Name", "Price", "Active", "Day", "Updated", "Address_Street", "Address_City");

  private static final String M = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

  private static ODataStubServer server;

  private final ProtocolService service = new ProtocolService();

  @BeforeAll
  static void start() throws Exception {
    List<ODataStubServer.Item> items = new ArrayList<>();
    for (int i = 1; i <= 5; i++) {
      // For item i, the price is i * 1.5, Active is true for even i, and both the date and the
      // timestamp fall on day i with a +2 hour offset.
      items.add(new ODataStubServer.Item(i, "Item " + i, i * 1.5, i % 2 == 0, LocalDate.of(2024, 1, i),
          OffsetDateTime.of(2024, 1, i, 10, 30, 0, 0, ZoneOffset.ofHours(2)), "Street " + i, "City " + i));
    }
    // Item 6 checks that null properties of every type come through as null values.
    items.add(new ODataStubServer.Item(6, null, null, null, null, null, null, null));
    server = new ODataStubServer(items, 4);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  private long construct(String url) throws Exception {
    return service.constructProtocol(ProtocolServiceProtos.ProtocolType.ODATA, url, Map.of(),
        Map.of(":protocol-id", "7")).getProtocolId();
  }

  private static List<String> names(MetadataMessage metadata) {
    return metadata.getColumnMetadataList().stream().map(ColumnMetadata::getRemoteName).collect(Collectors.toList());
  }

  /**
   * Renders a value for string comparison; a timestamp becomes an ISO instant at whole seconds,
   * dropping its nanos.
   */
  private static String text(DataStream.Value v) {
    switch (v.getKindCase()) {
      case NULL_VALUE: return "null";
      case LONG_VALUE: return "" + v.getLongValue();
      case DOUBLE_VALUE: return "" + v.getDoubleValue();
      case BOOL_VALUE: return "" + v.getBoolValue();
      case BYTES_VALUE: return v.getBytesValue().toStringUtf8();
      case TIMESTAMP_VALUE: return Instant.ofEpochSecond(v.getTimestampValue().getSeconds()).toString();
      default: return v.toString();
    }
  }

  // runs the query on Items, three rows to a block, and returns the rows of the expected number of fetches
  private List<String> query(long id, int fetches) throws Exception {
    // The property is set only around runQuery, yet later fetches still expect blocks of three, so
    // the capacity must be taken when the query starts.
    System.setProperty("tableau.data.protobuf.block.capacity", "3");
    try {
      service.runQuery(id, "Items", DataStream.Row.getDefaultInstance(), 1, List.of(), ByteString.EMPTY, 0);
    } finally {
      System.clearProperty("tableau.data.protobuf.block.capacity");
    }
    List<String> rows = new ArrayList<>();
    ProtocolServiceProtos.TuplesMessage message;
    int n = 0;
    do {
      message = service.fetchResults(id, ++n);
      if (n == 1) {
        assertEquals(COLUMNS, names(message.getMetadata()));
      }
      message.getBlock().getRowsList().forEach(
          r -> rows.add(r.getValuesList().stream().map(ODataProtocolTest::text).collect(Collectors.joining("|"))));
    } while (message.getMoreData());
    // The exact fetch count is asserted, so splitting into blocks is checked and not only the row
    // total.
    assertEquals(fetches, n);
    return rows;
  }

  /**
   * Table names sit at index 2 of each enumerated row.
   */
  private List<String> tables(long id) throws Exception {
    return service.enumerateNames(EnumerateNamesRequest.newBuilder().setProtocolId(id)
        .setType(EnumerateNamesRequest.EnumerateNamesType.TABLE).build()).getBlock().getRowsList().stream()
        .map(r -> text(r.getValues(2))).collect(Collectors.toList());
  }

  private void checkService(long id, String dayType, String times) throws Exception {
    assertEquals(List.of("Items"), tables(id));
    // Empty catalog and schema strings are passed, as OData has neither.
    MetadataMessage metadata = service.readTableMetadata(id, "", "", "Items", false);
    assertEquals(COLUMNS, names(metadata));
    assertEquals("[RDT_I4, RDT_STR, RDT_R8, RDT_BOOL, " + dayType + ", RDT_DBTIMESTAMP, RDT_STR, RDT_STR]",
        metadata.getColumnMetadataList().stream().map(ColumnMetadata::getRemoteType).collect(Collectors.toList())
            .toString());
    // Besides the flattened remote name, each column keeps its property path unflattened.
    assertEquals(List.of("Address", "City"), metadata.getColumnMetadata(7).getComplexNameList());

    // pages of four rows, blocks of three
    List<String> rows = query(id, 3);
    assertEquals(6, rows.size());
    assertEquals("2|Item 2|3.0|true|" + times + "|Street 2|City 2", rows.get(1));
    // Every null property comes back as a null value, not as an empty string or zero.
    assertEquals("6|null|null|null|null|null|null|null", rows.get(5));
  }

  @Test
  void v4ServiceUrl() throws Exception {
    // V4 JSON values are typed by their JSON form: dates and times stay strings
    checkService(construct(server.v4Url()), "RDT_DBDATE", "2024-01-02|2024-01-02T10:30:00+02:00");
  }

  @Test
  void v2ServiceUrl() throws Exception {
    // In V2, Day is typed as a timestamp and times are shown as UTC instants with the +02:00
    // offset removed, so 10:30 becomes 08:30.
    checkService(construct(server.v2Url()), "RDT_DBTIMESTAMP", "2024-01-02T00:00:00Z|2024-01-02T08:30:00Z");
  }

  @Test
  void v4FeedUrlWithTop() throws Exception {
    // $top=3 stays below the page size of four, so one fetch holds all three rows, and the feed's
    // entity set is listed as the only table.
    long id = construct(server.v4Url() + "Items?$top=3");
    assertEquals(List.of("Items"), tables(id));
    List<String> rows = query(id, 1);
    assertEquals(3, rows.size());
    assertEquals("3|Item 3|4.5|false|2024-01-03|2024-01-03T10:30:00+02:00|Street 3|City 3", rows.get(2));
  }

  @Test
  void nextLinkKeepsItsEncodedQuery() throws Exception {
    // The percent-encoded skiptoken must pass through unchanged; decoding %26 and %3D would split
    // it into extra query parameters.
    assertEquals("http://h/v4/Items?$skiptoken=a%26b%3D1", ODataResultSetV4.generateNextURIImpl("http://h/v4/Items",
        Optional.of(URI.create("http://h/v4/Items?$skiptoken=a%26b%3D1"))).toString());
  }

  @Test
  void v4ValueWithNoCoercionToItsColumnIsNull() throws Exception {
    ODataProtocolImpl protocol = new ODataProtocolImpl(server.v4Url(), 1, Map.of(), new HashMap<>());
    BlockBuilder block = new BlockBuilder();
    // A boolean offered for an INTEGER column has no coercion, so a null value is written instead
    // of an error.
    protocol.addValueToRow(block, ODataClientFactory.getClient().getObjectFactory().newPrimitiveValueBuilder()
        .buildBoolean(true), ODataProtocolImpl.LocalDataType.INTEGER);
    // next() ends the row before the block is read.
    block.next();
    assertEquals("null", text(block.getBlock().getRows(0).getValues(0)));
  }

  @Test
  void basicAuthOnEveryRequestWithSpnegoFactory() throws Exception {
    List<String> auth = new ArrayList<>();
    // Port 0 lets the server pick a free local port, which is then read back from its connector.
    Server http = new Server(new InetSocketAddress("localhost", 0));
    http.setHandler(new AbstractHandler() {
      @Override
      public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp)
          throws IOException {
        auth.add(req.getHeader("Authorization"));
        resp.setContentType("application/json");
        resp.setHeader("OData-Version", "4.0");
        // Every request gets the same one-entry service document, so table enumeration lists only
        // A.
        resp.getWriter().write("{\"@odata.context\":\"$metadata\",\"value\":[{\"name\":\"A\",\"url\":\"A\"}]}");
        base.setHandled(true);
      }
    });
    http.start();
    try {
      // the SPNEGO HttpClientFactory is set on the client after its Authorization header
      long id = service.constructProtocol(ProtocolServiceProtos.ProtocolType.ODATA,
          "http://localhost:" + ((ServerConnector) http.getConnectors()[0]).getLocalPort() + "/s/",
          Map.of("username", "u", "password", "p"),
          Map.of(":protocol-id", "7", "authentication", "auth-none")).getProtocolId();
      assertEquals(List.of("A"), tables(id));
    } finally {
      http.stop();
    }
    // Both requests the server saw carry the same Basic header, even though authentication is
    // auth-none and the SPNEGO factory is installed.
    assertEquals(List.of("Basic dTpw", "Basic dTpw"), auth);
  }

  @Test
  void httpErrorFailsWithODataException() {
    // A missing entity set makes construction fail, and the exception carries the HTTP status.
    ODataException e = assertThrows(ODataException.class, () -> construct(server.v4Url() + "Nothing"));
    assertEquals(404, e.getResponseCode());
  }

  /**
   * Packs each column into "name [path] type precision/scale nullable/varChar/complexType" so
   * whole column lists compare as strings.
   */
  private static List<String> columns(List<ColumnMetadata> columns) {
    return columns.stream().map(c -> String.join(" ", c.getRemoteName(), c.getComplexNameList().toString(),
        c.getRemoteType().toString(), c.getPrecision() + "/" + c.getScale(), c.getNullable() + "/"
        + c.getVarChar() + "/" + c.getComplexType())).collect(Collectors.toList());
  }

  private static InputStream xml(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void parsers() throws Exception {
    ODataProtocolImpl protocol = new ODataProtocolImpl(server.v2Url(), 1, Map.of(), new HashMap<>());
    // The version is cleared, so the parser itself must set it from the document; in V2 it comes
    // from DataServiceVersion.
    protocol.setOdataVersion("");
    ODataMetadataParser v2 = new ODataMetadataParser(xml("<edmx:Edmx Version='1.0' xmlns:edmx='"
        + "http://schemas.microsoft.com/ado/2007/06/edmx'><edmx:DataServices m:DataServiceVersion='2.0' xmlns:m='"
        + M + "'><Schema Namespace='S'><EntityType Name='T'><Property Name='Id' Type='Edm.Int32' Nullable='false'/>"
        + "<Property Name='Amount' Type='Edm.Decimal' Precision='10' Scale='2'/><Property Name='Home' Type='S.Place'/>"
        + "<NavigationProperty Name='N'/></EntityType><ComplexType Name='Place'><Property Name='Street' Type="
        + "'Edm.String'/><Property Name='Geo' Type='S.Geo'/></ComplexType><ComplexType Name='Geo'><Property "
        + "Name='Lat' Type='Edm.Double'/></ComplexType><EntityContainer Name='C'><EntitySet Name='Ts' EntityType="
        + "'S.T'/><EntitySet Name='Us' EntityType='S.T'/></EntityContainer></Schema></edmx:DataServices></edmx:Edmx>"),
        protocol);
    assertEquals("2.0", protocol.getOdataVersion());
    assertEquals(List.of("Ts", "Us"), v2.enumerateEntitySets());
    // Nested complex types flatten recursively, and the navigation property yields no column.
    // Precision 0 and scale -1 appear where no facet is given, only Nullable='false' makes a
    // column non-nullable, and strings are varChar.
    assertEquals(List.of("Id [Id] RDT_I4 0/-1 false/false/false",
        "Amount [Amount] RDT_DECIMAL 10/2 true/false/false",
        "Home_Street [Home, Street] RDT_STR 0/-1 true/true/true",
        "Home_Geo_Lat [Home, Geo, Lat] RDT_R8 0/-1 true/false/true"), columns(v2.readMetadataForEntitySet("Us")));
    // Items is not an entity set in this document, so the lookup throws.
    assertThrows(Exception.class, () -> v2.readMetadataForEntitySet("Items"));

    // V4: version from the Edmx element, types named by the schema alias, base type properties first
    protocol.setOdataVersion("");
    // K comes from base type B and is listed before T's own P; with no Nullable attribute, both
    // are nullable.
    ODataMetadataParser v4 = new ODataMetadataParser(xml("<Edmx Version='4.0'><DataServices><Schema "
        + "Namespace='Long.Name' Alias='L'><EntityType Name='B'><Property Name='K' Type='Edm.Int64'/></EntityType>"
        + "<EntityType Name='T' BaseType='L.B'><Property Name='P' Type='L.C'/></EntityType>"
        + "<ComplexType Name='C'><Property Name='X' Type='Edm.Date'/></ComplexType><EntityContainer Name='C'>"
        + "<EntitySet Name='Ts' EntityType='L.T'/></EntityContainer></Schema></DataServices></Edmx>"), protocol);
    assertEquals("4.0", protocol.getOdataVersion());
    assertEquals(List.of("K [K] RDT_I8 0/-1 true/false/false", "P_X [P, X] RDT_DBDATE 0/-1 true/false/true"),
        columns(v4.readMetadataForEntitySet("Ts")));

    // Atom feed: the first entry's properties, Edm.String where untyped
    ODataFeedMetadataParser feed = new ODataFeedMetadataParser(xml("<feed xmlns='http://www.w3.org/2005/Atom' "
        + "xmlns:m='" + M + "' xmlns:d='http://schemas.microsoft.com/ado/2007/08/dataservices'><entry><content>"
        + "<m:properties><d:Id m:type='Edm.Int32'>1</d:Id><d:Name m:null='true'/><d:Home m:type='S.Place'>"
        + "<d:Street>x</d:Street></d:Home></m:properties></content></entry><entry><content><m:properties>"
        + "<d:Other>2</d:Other></m:properties></content></entry></feed>"));
    // Only the first entry defines the columns, so Other from the second entry is ignored, and the
    // m:null Name is still typed as a string.
    assertEquals(List.of("Id [Id] RDT_I4 0/-1 true/false/false", "Name [Name] RDT_STR 0/-1 true/true/false",
        "Home_Street [Home, Street] RDT_STR 0/-1 true/true/true"), columns(feed.readMetadata()));
  }
}
