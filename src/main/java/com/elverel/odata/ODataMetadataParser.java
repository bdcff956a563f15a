/*
 * Reads a $metadata document in one StAX pass, collecting entity sets in document order and entity
 * and complex types with their properties. After the pass it fills in the protocol's OData version
 * if the protocol has none yet. readMetadataForEntitySet resolves a set to its type and flattens
 * it into columns: base-type properties come first, and complex-typed properties are expanded into
 * nested names. makeMetadataRecord is also used by ODataFeedMetadataParser.
 */
package com.elverel.odata;

import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;

// Reads a $metadata document (EDMX/CSDL, V2 or V4) without Olingo
public class ODataMetadataParser {

  private record Property(String name, String type, Integer precision, Integer scale, boolean nullable) {
  }

  private record StructuredType(String baseType, boolean complex, List<Property> properties) {
  }

  // entity set name to the qualified name of its entity type, in document order
  private final Map<String, String> entitySets = new LinkedHashMap<>();

  // entity and complex types by namespace- and alias-qualified name
  private final Map<String, StructuredType> types = new HashMap<>();

  public ODataMetadataParser(InputStream stream, ODataProtocolImpl protocol) throws Exception {
    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(stream);
    String edmxVersion = null;
    String dataServiceVersion = null;
    String namespace = null;
    String alias = null;
    // The type whose properties are being read; Property elements outside an EntityType or
    // ComplexType are ignored.
    StructuredType type = null;
    try {
      while (reader.hasNext()) {
        reader.next();
        // The type is cleared on its end tag before start tags are handled, so a later Property
        // cannot attach to a closed type.
        if (reader.isEndElement() && (reader.getLocalName().equals("EntityType")
            || reader.getLocalName().equals("ComplexType"))) {
          type = null;
        }
        if (!reader.isStartElement()) {
          continue;
        }
        // Matching on local names makes namespace prefixes and URIs irrelevant.
        switch (reader.getLocalName()) {
          case "Edmx":
            edmxVersion = attribute(reader, "Version");
            break;
          case "DataServices":
            dataServiceVersion = attribute(reader, ODataProtocolImpl.ODATA_DATASERVICE_VERSION);
            break;
          case "Schema":
            namespace = attribute(reader, "Namespace");
            alias = attribute(reader, "Alias");
            break;
          case "EntityType":
          case "ComplexType":
            type = new StructuredType(attribute(reader, "BaseType"),
                reader.getLocalName().equals("ComplexType"), new ArrayList<>());
            String name = attribute(reader, "Name");
            // Keys use both the namespace and the alias, so types written either way resolve;
            // Namespace "Demo" with Alias "D" stores "Demo.Item" and "D.Item". Without a Namespace
            // attribute the key starts with "null.".
            types.put(namespace + "." + name, type);
            if (alias != null) {
              types.put(alias + "." + name, type);
            }
            break;
          case "Property":
            if (type != null) {
              // Nullable is true unless the attribute is exactly "false".
              type.properties().add(new Property(attribute(reader, "Name"), attribute(reader, "Type"),
                  toInteger(attribute(reader, "Precision")), toInteger(attribute(reader, "Scale")),
                  !"false".equals(attribute(reader, "Nullable"))));
            }
            break;
          case "EntitySet":
            entitySets.put(attribute(reader, "Name"), attribute(reader, "EntityType"));
            break;
          default:
            break;
        }
      }
    } finally {
      reader.close();
    }

    // A DataServiceVersion attribute wins; otherwise the Edmx Version is used only when it starts
    // with "4", so "4.0" is taken and "1.0" is not.
    if (protocol.getOdataVersion().isEmpty()) {
      if (dataServiceVersion != null) {
        protocol.setOdataVersion(dataServiceVersion);
      } else if (edmxVersion != null && edmxVersion.startsWith("4")) {
        protocol.setOdataVersion(edmxVersion);
      }
    }
  }

  /**
   * Attributes match by local name alone, so a prefixed DataServiceVersion is found; the first
   * match wins.
   */
  private static String attribute(XMLStreamReader reader, String localName) {
    for (int i = 0; i < reader.getAttributeCount(); i++) {
      if (reader.getAttributeLocalName(i).equals(localName)) {
        return reader.getAttributeValue(i);
      }
    }
    return null;
  }

  private static Integer toInteger(String value) {
    // isNumeric is false for null, empty and signed text, so "-1" or a missing attribute gives
    // null.
    return StringUtils.isNumeric(value) ? Integer.valueOf(value) : null;
  }

  public List<String> enumerateEntitySets() throws Exception {
    // A copy, in document order.
    return new ArrayList<>(entitySets.keySet());
  }

  public List<ColumnMetadata> readMetadataForEntitySet(String entitySetName) throws Exception {
    // An unknown set gives a null type name, HashMap.get(null) returns null, and the exception
    // follows.
    StructuredType entityType = types.get(entitySets.get(entitySetName));
    if (entityType == null) {
      throw new Exception(String.format("Requested entity %s not found in the metadata", entitySetName));
    }
    List<ColumnMetadata> metadata = new ArrayList<>();
    exploreType(entityType, new LinkedList<>(), metadata);
    return metadata;
  }

  private void exploreType(StructuredType type, LinkedList<String> nameTokens, List<ColumnMetadata> metadata) {
    // Base-type columns come before the type's own; a base type missing from the map is skipped.
    if (type.baseType() != null && types.containsKey(type.baseType())) {
      exploreType(types.get(type.baseType()), nameTokens, metadata);
    }
    for (Property property : type.properties()) {
      nameTokens.add(property.name());
      // Only complex types expand; any other type, entity types included, becomes a single column.
      StructuredType complexType = types.get(property.type());
      if (complexType != null && complexType.complex()) {
        exploreType(complexType, nameTokens, metadata);
      } else {
        metadata.add(makeMetadataRecord(nameTokens, property.type(), property.precision(), property.scale(),
            property.nullable()));
      }
      // Removing the last token after each property lets its siblings share the same prefix.
      nameTokens.removeLast();
    }
  }

  // sets the fields ODataProtocolImpl.makeMetadataRecordV2 sets
  static ColumnMetadata makeMetadataRecord(List<String> nameTokens, String type, Integer precision,
      Integer scale, boolean nullable) {
    ColumnMetadata.Builder builder = ColumnMetadata.newBuilder();
    // Tokens [Address, City] give the name "Address_City" and mark the column as complex.
    builder.setRemoteName(StringUtils.join(nameTokens, '_'));
    builder.addAllComplexName(nameTokens);
    // A null type is looked up as the string "null".
    RemoteDataType dataType = ODataProtocolImpl.getRemoteDataType(type == null ? "null" : type);
    builder.setRemoteType(dataType);
    // RDT_NULL columns get no precision, scale or nullability.
    if (dataType != RemoteDataType.RDT_NULL) {
      if (precision != null) {
        builder.setPrecision(precision);
      }
      // A missing scale or a scale of 0 is sent as -1.
      builder.setScale(scale != null && scale != 0 ? scale : -1);
      builder.setNullable(nullable);
    }
    if (dataType == RemoteDataType.RDT_STR || dataType == RemoteDataType.RDT_WSTR) {
      builder.setVarChar(true);
    }
    if (nameTokens.size() > 1) {
      builder.setComplexType(true);
    }
    return builder.build();
  }
}
