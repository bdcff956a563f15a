/*
 * Streams an Atom feed with StAX and builds column metadata from the first "properties" element it
 * meets, stopping at that element's end tag. Nested elements are flattened: a leaf's path below
 * "properties" becomes its name tokens, and its m:type attribute, or Edm.String when absent,
 * becomes its type. Each record is made by ODataMetadataParser.makeMetadataRecord with no
 * precision or scale and nullable true.
 */
package com.elverel.odata;

import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

// Reads the columns off the properties of the first entry of an Atom feed
public class ODataFeedMetadataParser {

  private static final String DEFAULT_TYPE = "Edm.String";
  private static final String METADATA_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

  private final InputStream stream;

  public ODataFeedMetadataParser(InputStream stream) {
    this.stream = stream;
  }

  public List<ColumnMetadata> readMetadata() throws Exception {
    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
    // External entities are switched off before the reader is created.
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(stream);
    List<ColumnMetadata> metadata = new ArrayList<>();
    // names and types of the open elements from "properties" down; leaf while the last one holds no element
    LinkedList<String> nameTokens = new LinkedList<>();
    LinkedList<String> typeNames = new LinkedList<>();
    boolean leaf = false;
    try {
      while (reader.hasNext()) {
        reader.next();
        // Events are skipped until the first "properties" start tag opens the stack.
        if (nameTokens.isEmpty() && !(reader.isStartElement() && reader.getLocalName().equals("properties"))) {
          continue;
        }
        if (reader.isStartElement()) {
          // Each start tag sets leaf, and each end tag clears it, so a parent closing after its
          // child records nothing; Address holding City yields only Address_City.
          leaf = true;
          nameTokens.add(reader.getLocalName());
          String type = reader.getAttributeValue(METADATA_NAMESPACE, "type");
          typeNames.add(type == null ? DEFAULT_TYPE : type);
        } else if (reader.isEndElement()) {
          if (nameTokens.size() == 1) {
            // The end of "properties" itself ends the parse, so later entries are never read.
            break;
          }
          if (leaf) {
            // subList(1, …) drops "properties" from the name tokens.
            metadata.add(ODataMetadataParser.makeMetadataRecord(nameTokens.subList(1, nameTokens.size()),
                typeNames.getLast(), null, null, true));
          }
          leaf = false;
          nameTokens.removeLast();
          typeNames.removeLast();
        }
      }
    } finally {
      reader.close();
    }
    return metadata;
  }
}
