package com.elverel.jdbc;

import com.google.protobuf.ByteString;

import java.util.List;

/**
 * Inserts blocks of column data into a table.
 */
public interface DataInserter {
    /**
     * @param streamIndex the index of the stream the data came from
     * @param columnData one serialized DataStream.Row per column, holding that column's values top to bottom
     * @param numRows the number of rows in this block
     * @return true when all the rows went in
     */
    boolean insertData(long streamIndex, List<ByteString> columnData, long numRows) throws Exception;
    void close() throws Exception;
}
