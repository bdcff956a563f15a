/*
 * Defines the base for sources that hand out query results as protobuf tuple blocks. Subclasses
 * supply the blocks, the end-of-data test and the column metadata. Callers fetch through
 * nextBlock, which checks each block's serialized size against the outbound gRPC limit before
 * returning it. The default rows per block can be set with a system property.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProtobufResultSet {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtobufResultSet.class);
    public static final int BLOCK_CAPACITY_DEFAULT = 512;
    public static final int BLOCK_CAPACITY_MAX = 16384;
    public static final String PROP_BLOCK_CAPACITY = "tableau.data.protobuf.block.capacity";
    public static final int BLOCK_SIZE_BYTES_MAX = 2097152;  //2MB
    public static final String TABLEAU_SQL_STATE_EXCEEDED_BLOCK_SIZE_LIMIT = "T5420";

    /**
     * The property value goes straight to parseInt, so a non-numeric value throws
     * NumberFormatException, and nothing here caps it at BLOCK_CAPACITY_MAX.
     */
    public static int getDefaultBlockCapacity() {
        String cap = System.getProperty(PROP_BLOCK_CAPACITY);
        if (cap != null) {
            return Integer.parseInt(cap);
        }
        else {
            return BLOCK_CAPACITY_DEFAULT;
        }
    }

    protected abstract DataStream.Block nextBlockImpl() throws Exception;

    // Returns the next tuples block and throws SQLException if its serialized size exceeds
    // the outbound GRPC message size limit
    public final DataStream.Block nextBlock() throws Exception {
        DataStream.Block block = nextBlockImpl();
        int blockSize = block.getSerializedSize();
        // The limit is read again on every call, so a property change applies to the next block;
        // the default of 4 gives 4 × 1048576 = 4194304 bytes.
        int maxOutboundMessageSizeMB = Integer.parseInt(System.getProperty("java.grpc.max.message.size.outbound", "4"));
        if (blockSize > maxOutboundMessageSizeMB * 1048576) {
            String msg = String.format("Tuples block of size %d MB exceeded the current GRPC message limit of %d MB.",
                    blockSize / 1048576, maxOutboundMessageSizeMB);
            LOGGER.error(msg);
            throw new SQLException(msg, TABLEAU_SQL_STATE_EXCEEDED_BLOCK_SIZE_LIMIT);
        }
        return block;
    }

    public abstract boolean hasMoreData();
    public abstract ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception;
    /**
     * No-op by default, so subclasses with nothing to release need not override it.
     */
    public void close() throws Exception {}
}
