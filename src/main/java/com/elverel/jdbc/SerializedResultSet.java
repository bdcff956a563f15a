package com.elverel.jdbc;

import java.nio.ByteBuffer;

/**
 * A result set that serializes its rows block by block into a caller's buffer.
 */
public interface SerializedResultSet {
    /**
     * @return 0 on success, -1 when no blocks remain, or the buffer capacity needed for the pending block
     */
    int nextBlock(ByteBuffer buffer) throws Exception;
    /**
     * After a returned size, call nextBlock again with a buffer at least that large.
     */
    boolean hasMoreData();
    void close() throws Exception;
}
