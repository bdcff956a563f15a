package com.elverel.jdbc;

// SKELETON: to be replaced by the real implementation
import com.elverel.data.generated.ProtobufMetadata;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public class JDBCMetadataRecord {
    public static List<JDBCMetadataRecord> makeJDBCMetadataRecords(ResultSetMetaData metadata, boolean ignoreMetadataNullability) throws SQLException {
        throw new UnsupportedOperationException("TODO");
    }

    public static ProtobufMetadata.MetadataMessage toProtobuf(List<JDBCMetadataRecord> records) {
        throw new UnsupportedOperationException("TODO");
    }
}
