package com.elverel.jdbc;

// SKELETON: to be replaced by the real implementation
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.ProtobufMetadata;

import java.util.HashMap;
import java.util.List;

public class JDBCProtocolImpl extends Protocol {
    public JDBCProtocolImpl(String url, HashMap<String, String> properties, HashMap<String, String> attr, long protocolId) throws Exception {
        super(protocolId);
        throw new UnsupportedOperationException("TODO");
    }

    public static void loadNativeSspiBridge() throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public ProtobufResultSet runQuery(String query, List<Object> parameters) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema, String table, boolean escapeUnderscore) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }
}
