/*
 * Carries a query's metadata message together with one DataStream block; both references are set
 * once in the constructor and returned as given, without any null check.
 */
package com.vallalor.connect.service;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

public class QueryResults
{
    private final ProtobufMetadata.MetadataMessage m_metadata;
    private final DataStream.Block m_block;

    public QueryResults(ProtobufMetadata.MetadataMessage metadata, DataStream.Block block)
    {
        m_metadata = metadata;
        m_block = block;
    }

    public ProtobufMetadata.MetadataMessage getMetadata()
    {
        return m_metadata;
    }

    public DataStream.Block getBlock()
    {
        return m_block;
    }
}
