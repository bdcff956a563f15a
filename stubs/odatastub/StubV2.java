// The V2 half of the stand-in OData service (see ODataStubServer) for tests and the example; not
// part of the library. Olingo's V2 server serializes (Atom/XML); this only describes the model and
// picks rows.
package odatastub;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.olingo.odata2.api.ODataService;
import org.apache.olingo.odata2.api.ODataServiceFactory;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeKind;
import org.apache.olingo.odata2.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.edm.provider.ComplexProperty;
import org.apache.olingo.odata2.api.edm.provider.ComplexType;
import org.apache.olingo.odata2.api.edm.provider.EdmProvider;
import org.apache.olingo.odata2.api.edm.provider.EntityContainer;
import org.apache.olingo.odata2.api.edm.provider.EntityContainerInfo;
import org.apache.olingo.odata2.api.edm.provider.EntitySet;
import org.apache.olingo.odata2.api.edm.provider.EntityType;
import org.apache.olingo.odata2.api.edm.provider.Facets;
import org.apache.olingo.odata2.api.edm.provider.Key;
import org.apache.olingo.odata2.api.edm.provider.Property;
import org.apache.olingo.odata2.api.edm.provider.PropertyRef;
import org.apache.olingo.odata2.api.edm.provider.Schema;
import org.apache.olingo.odata2.api.edm.provider.SimpleProperty;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.processor.ODataResponse;
import org.apache.olingo.odata2.api.processor.ODataSingleProcessor;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetUriInfo;

class StubV2 {

  static final String NAMESPACE = "Stub";
  static final String CONTAINER = "Container";
  static final FullQualifiedName ITEM = new FullQualifiedName(NAMESPACE, "Item");
  static final FullQualifiedName ADDRESS = new FullQualifiedName(NAMESPACE, "Address");
  static final String ITEMS = "Items";

  static class Factory extends ODataServiceFactory {

    private final ODataStubServer server;

    Factory(ODataStubServer server) {
      this.server = server;
    }

    @Override
    public ODataService createService(ODataContext context) {
      return createODataSingleProcessorService(new Provider(), new Processor(server));
    }
  }

  static class Provider extends EdmProvider {

    @Override
    public EntityType getEntityType(FullQualifiedName name) {
      if (!ITEM.equals(name)) {
        return null;
      }
      List<Property> properties = List.of(
          simple("Id", EdmSimpleTypeKind.Int32).setFacets(new Facets().setNullable(false)),
          simple("Name", EdmSimpleTypeKind.String),
          simple("Price", EdmSimpleTypeKind.Double),
          simple("Active", EdmSimpleTypeKind.Boolean),
          simple("Day", EdmSimpleTypeKind.DateTime),
          simple("Updated", EdmSimpleTypeKind.DateTime),
          new ComplexProperty().setName("Address").setType(ADDRESS));
      return new EntityType().setName(ITEM.getName()).setProperties(properties)
          .setKey(new Key().setKeys(List.of(new PropertyRef().setName("Id"))));
    }

    @Override
    public ComplexType getComplexType(FullQualifiedName name) {
      if (!ADDRESS.equals(name)) {
        return null;
      }
      return new ComplexType().setName(ADDRESS.getName()).setProperties(List.of(
          simple("Street", EdmSimpleTypeKind.String), simple("City", EdmSimpleTypeKind.String)));
    }

    private static SimpleProperty simple(String name, EdmSimpleTypeKind type) {
      return new SimpleProperty().setName(name).setType(type);
    }

    @Override
    public EntitySet getEntitySet(String container, String name) {
      if (!CONTAINER.equals(container) || !ITEMS.equals(name)) {
        return null;
      }
      return new EntitySet().setName(ITEMS).setEntityType(ITEM);
    }

    @Override
    public EntityContainerInfo getEntityContainerInfo(String name) {
      if (name == null || CONTAINER.equals(name)) {
        return new EntityContainerInfo().setName(CONTAINER).setDefaultEntityContainer(true);
      }
      return null;
    }

    @Override
    public List<Schema> getSchemas() {
      EntityContainer container = new EntityContainer().setName(CONTAINER)
          .setDefaultEntityContainer(true).setEntitySets(List.of(getEntitySet(CONTAINER, ITEMS)));
      return List.of(new Schema().setNamespace(NAMESPACE)
          .setEntityTypes(List.of(getEntityType(ITEM)))
          .setComplexTypes(List.of(getComplexType(ADDRESS)))
          .setEntityContainers(List.of(container)));
    }
  }

  static class Processor extends ODataSingleProcessor {

    private final ODataStubServer server;

    Processor(ODataStubServer server) {
      this.server = server;
    }

    @Override
    public ODataResponse readEntitySet(GetEntitySetUriInfo uriInfo, String contentType)
        throws ODataException {
      URI serviceRoot = getContext().getPathInfo().getServiceRoot();
      // Only $top and the skip token reach the paging here; $filter, $orderby and $skip are never
      // read, so the rows come back unfiltered in the order the page gives them, unlike an OData
      // service that supports those options.
      ODataStubServer.Page page = server.page(serviceRoot + uriInfo.getStartEntitySet().getName(),
          uriInfo.getTop(), uriInfo.getSkipToken());

      List<Map<String, Object>> rows = new ArrayList<>();
      for (ODataStubServer.Item item : page.rows()) {
        Map<String, Object> row = new HashMap<>();
        row.put("Id", item.id());
        row.put("Name", item.name());
        row.put("Price", item.price());
        row.put("Active", item.active());
        row.put("Day",
            item.day() == null ? null : utc(item.day().atStartOfDay(ZoneOffset.UTC).toInstant()));
        row.put("Updated", item.updated() == null ? null : utc(item.updated().toInstant()));
        Map<String, Object> address = null;
        if (item.street() != null || item.city() != null) {
          address = new HashMap<>();
          address.put("Street", item.street());
          address.put("City", item.city());
        }
        row.put("Address", address);
        rows.add(row);
      }
      EntityProviderWriteProperties properties = EntityProviderWriteProperties
          .serviceRoot(serviceRoot).nextLink(page.nextLink()).build();
      return EntityProvider.writeFeed(contentType, uriInfo.getStartEntitySet(), rows, properties);
    }

    // V2 Edm.DateTime has no offset: the stand-in gives it in UTC
    private static Calendar utc(Instant instant) {
      Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      calendar.setTimeInMillis(instant.toEpochMilli());
      return calendar;
    }
  }
}
