// A stand-in OData service (V4 and V2) for tests and the example; not part of the library.
// It serves its caller's rows as the entity set Items, on Olingo's own server libraries behind an
// embedded Jetty on localhost.
package odatastub;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.olingo.odata2.api.ODataServiceFactory;
import org.apache.olingo.odata2.core.servlet.ODataServlet;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHttpHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ODataStubServer implements AutoCloseable {

  // Id is never null; any other field may be. Address is null as a whole when street and city are
  // both null.
  public record Item(int id, String name, Double price, Boolean active, LocalDate day,
                     OffsetDateTime updated, String street, String city) {}

  private final List<Item> items;
  private final int pageSize;
  private final Server server;

  public ODataStubServer(List<Item> items, int pageSize) throws Exception {
    this(items, pageSize, 0);
  }

  private ODataStubServer(List<Item> items, int pageSize, int port) throws Exception {
    this.items = new ArrayList<>(items);
    this.pageSize = pageSize;

    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void service(HttpServletRequest req, HttpServletResponse resp) {
        OData odata = OData.newInstance();
        ODataHttpHandler handler = odata.createHandler(
            odata.createServiceMetadata(new StubV4.Provider(), new ArrayList<>()));
        handler.register(new StubV4.Processor(ODataStubServer.this));
        handler.process(req, resp);
      }
    }), "/v4/*");
    context.addServlet(new ServletHolder(new ODataServlet() {
      @Override
      protected ODataServiceFactory getServiceFactory(HttpServletRequest request) {
        return new StubV2.Factory(ODataStubServer.this);
      }
    }), "/v2/*");

    server = new Server(new InetSocketAddress("localhost", port));
    server.setHandler(context);
    server.start();
  }

  public String v4Url() {
    return baseUrl() + "/v4/";
  }

  public String v2Url() {
    return baseUrl() + "/v2/";
  }

  private String baseUrl() {
    return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @Override
  public void close() throws Exception {
    server.stop();
  }

  // One response of the entity set: the rows after $skiptoken, at most pageSize of them and none
  // past the first $top rows, with the next link when rows are left.
  record Page(List<Item> rows, String nextLink) {}

  Page page(String entitySetUrl, Integer top, String skipToken) {
    int end = top == null ? items.size() : Math.min(top, items.size());
    int from = skipToken == null ? 0 : Integer.parseInt(skipToken);
    int to = Math.max(from, Math.min(from + pageSize, end));
    String next = null;
    if (to < end) {
      next = entitySetUrl + "?$skiptoken=" + to + (top == null ? "" : "&$top=" + top);
    }
    return new Page(items.subList(from, to), next);
  }

  public static void main(String[] args) throws Exception {
    List<Item> rows = new ArrayList<>();
    for (int i = 1; i <= 5; i++) {
      rows.add(new Item(i, "Item " + i, i * 1.5, i % 2 == 0, LocalDate.of(2024, 1, i),
          OffsetDateTime.of(2024, 1, i, 10, 30, 0, 0, ZoneOffset.UTC), "Street " + i, "City " + i));
    }
    rows.add(new Item(6, null, null, null, null, null, null, null));
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    ODataStubServer server = new ODataStubServer(rows, 2, port);
    System.out.println(server.v4Url());
    System.out.println(server.v2Url());
    server.server.join();
  }
}
