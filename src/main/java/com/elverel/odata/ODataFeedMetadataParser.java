package com.elverel.odata;

// SKELETON: to be replaced by the real implementation
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;

import java.io.InputStream;
import java.util.List;

public class ODataFeedMetadataParser {
  public ODataFeedMetadataParser(InputStream stream) {
  }

  public List<ColumnMetadata> readMetadata() throws Exception {
    throw new UnsupportedOperationException("TODO");
  }
}
