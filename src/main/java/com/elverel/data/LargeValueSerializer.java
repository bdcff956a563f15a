package com.elverel.data;

/**
 * Serves a large value in chunks.
 */
public interface LargeValueSerializer {
    /**
     * @param maxBytes the most bytes the chunk may hold
     * @return the next chunk of the value
     */
    byte[] next(int maxBytes) throws Exception;
    boolean hasNext() throws Exception;
    void close() throws Exception;
}
