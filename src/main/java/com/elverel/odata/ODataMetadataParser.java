package com.elverel.odata;

// SKELETON: to be replaced by the real implementation
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;

import java.io.InputStream;
import java.util.List;

public class ODataMetadataParser {
  public ODataMetadataParser(InputStream stream, ODataProtocolImpl protocol) throws Exception {
    throw new UnsupportedOperationException("TODO");
  }

  public List<String> enumerateEntitySets() throws Exception {
    throw new UnsupportedOperationException("TODO");
  }

  public List<ColumnMetadata> readMetadataForEntitySet(String entitySetName) throws Exception {
    throw new UnsupportedOperationException("TODO");
  }
}
