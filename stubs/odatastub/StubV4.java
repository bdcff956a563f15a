// The V4 half of the stand-in OData service (see ODataStubServer) for tests and the example; not
// part of the library. Olingo's V4 server serializes; this only describes the model and picks rows.
package odatastub;

import java.net.URI;
import java.util.List;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.EntityCollectionProcessor;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;

class StubV4 {

  static final String NAMESPACE = "Stub";
  static final FullQualifiedName CONTAINER = new FullQualifiedName(NAMESPACE, "Container");
  static final FullQualifiedName ITEM = new FullQualifiedName(NAMESPACE, "Item");
  static final FullQualifiedName ADDRESS = new FullQualifiedName(NAMESPACE, "Address");
  static final String ITEMS = "Items";

  static class Provider extends CsdlAbstractEdmProvider {

    @Override
    public CsdlEntityType getEntityType(FullQualifiedName name) {
      if (!ITEM.equals(name)) {
        return null;
      }
      return new CsdlEntityType().setName(ITEM.getName())
          .setKey(List.of(new CsdlPropertyRef().setName("Id")))
          .setProperties(List.of(
              property("Id", EdmPrimitiveTypeKind.Int32.getFullQualifiedName()).setNullable(false),
              property("Name", EdmPrimitiveTypeKind.String.getFullQualifiedName()),
              property("Price", EdmPrimitiveTypeKind.Double.getFullQualifiedName()),
              property("Active", EdmPrimitiveTypeKind.Boolean.getFullQualifiedName()),
              property("Day", EdmPrimitiveTypeKind.Date.getFullQualifiedName()),
              property("Updated", EdmPrimitiveTypeKind.DateTimeOffset.getFullQualifiedName()),
              property("Address", ADDRESS)));
    }

    @Override
    public CsdlComplexType getComplexType(FullQualifiedName name) {
      if (!ADDRESS.equals(name)) {
        return null;
      }
      return new CsdlComplexType().setName(ADDRESS.getName()).setProperties(List.of(
          property("Street", EdmPrimitiveTypeKind.String.getFullQualifiedName()),
          property("City", EdmPrimitiveTypeKind.String.getFullQualifiedName())));
    }

    private static CsdlProperty property(String name, FullQualifiedName type) {
      return new CsdlProperty().setName(name).setType(type);
    }

    @Override
    public CsdlEntitySet getEntitySet(FullQualifiedName container, String name) {
      if (!CONTAINER.equals(container) || !ITEMS.equals(name)) {
        return null;
      }
      return new CsdlEntitySet().setName(ITEMS).setType(ITEM);
    }

    @Override
    public CsdlEntityContainer getEntityContainer() {
      return new CsdlEntityContainer().setName(CONTAINER.getName())
          .setEntitySets(List.of(getEntitySet(CONTAINER, ITEMS)));
    }

    @Override
    public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name) {
      if (name == null || CONTAINER.equals(name)) {
        return new CsdlEntityContainerInfo().setContainerName(CONTAINER);
      }
      return null;
    }

    @Override
    public List<CsdlSchema> getSchemas() {
      return List.of(new CsdlSchema().setNamespace(NAMESPACE)
          .setEntityTypes(List.of(getEntityType(ITEM)))
          .setComplexTypes(List.of(getComplexType(ADDRESS)))
          .setEntityContainer(getEntityContainer()));
    }
  }

  static class Processor implements EntityCollectionProcessor {

    private final ODataStubServer server;
    private OData odata;
    private ServiceMetadata serviceMetadata;

    Processor(ODataStubServer server) {
      this.server = server;
    }

    @Override
    public void init(OData odata, ServiceMetadata serviceMetadata) {
      this.odata = odata;
      this.serviceMetadata = serviceMetadata;
    }

    @Override
    public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
        ContentType format) throws SerializerException {
      EdmEntitySet entitySet =
          ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getEntitySet();
      String entitySetUrl = request.getRawBaseUri() + "/" + entitySet.getName();
      // Only $top and $skiptoken are passed on, each as null when absent; $filter, $orderby, $skip
      // and $select are not applied, unlike a V4 service that supports them, so every property of
      // every paged row is serialized.
      ODataStubServer.Page page = server.page(entitySetUrl,
          uriInfo.getTopOption() == null ? null : uriInfo.getTopOption().getValue(),
          uriInfo.getSkipTokenOption() == null ? null : uriInfo.getSkipTokenOption().getValue());

      EntityCollection collection = new EntityCollection();
      for (ODataStubServer.Item item : page.rows()) {
        collection.getEntities().add(entity(item));
      }
      if (page.nextLink() != null) {
        collection.setNext(URI.create(page.nextLink()));
      }

      EntityCollectionSerializerOptions options = EntityCollectionSerializerOptions.with()
          .id(entitySetUrl).contextURL(ContextURL.with().entitySet(entitySet).build()).build();
      response.setContent(odata.createSerializer(format).entityCollection(
          serviceMetadata, entitySet.getEntityType(), collection, options).getContent());
      response.setStatusCode(HttpStatusCode.OK.getStatusCode());
      response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
    }

    private static Entity entity(ODataStubServer.Item item) {
      Entity entity = new Entity()
          .addProperty(primitive("Id", item.id()))
          .addProperty(primitive("Name", item.name()))
          .addProperty(primitive("Price", item.price()))
          .addProperty(primitive("Active", item.active()))
          .addProperty(primitive("Day", item.day()))
          .addProperty(primitive("Updated",
              item.updated() == null ? null : item.updated().toZonedDateTime()));
      ComplexValue address = null;
      if (item.street() != null || item.city() != null) {
        address = new ComplexValue();
        address.getValue().add(primitive("Street", item.street()));
        address.getValue().add(primitive("City", item.city()));
      }
      return entity.addProperty(new Property(ADDRESS.getFullQualifiedNameAsString(), "Address",
          ValueType.COMPLEX, address));
    }

    private static Property primitive(String name, Object value) {
      return new Property(null, name, ValueType.PRIMITIVE, value);
    }
  }
}
