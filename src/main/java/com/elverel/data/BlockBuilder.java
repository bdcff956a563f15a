/*
 * Collects values handed in through DataValueSink into protobuf rows and blocks, while keeping a
 * rough byte count that a caller can compare with a limit before cutting a block. Values go into
 * the current row, next() moves that row into the block and starts a new one, and getBlock()
 * returns the finished rows and resets the block and the count. A row still being filled is not
 * part of getBlock's result until next() has been called.
 */
package com.elverel.data;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.DataStream;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Builds a DataStream.Block row by row, keeping a running estimate of its serialized size.
 */
public class BlockBuilder implements DataValueSink {
    // Tag and length overhead assumed for each value and each row
    private static final int VALUE_OVERHEAD = 3;
    private static final int ROW_OVERHEAD = 5;

    private DataStream.Block.Builder block = DataStream.Block.newBuilder();
    private DataStream.Row.Builder row = DataStream.Row.newBuilder();
    /**
     * Value sizes plus their overheads since the last getBlock; a row with one long and one null
     * counts (10+3)+(1+3)+5 = 22.
     */
    private int estimatedSize = 0;

    private void add(DataStream.Value.Builder value, int size) {
        row.addValues(value);
        estimatedSize += size + VALUE_OVERHEAD;
    }

    @Override
    public void addNull() {
        add(DataStream.Value.newBuilder().setNullValue(true), 1);
    }

    @Override
    public void addBoolean(boolean value) {
        add(DataStream.Value.newBuilder().setBoolValue(value), 1);
    }

    @Override
    public void addLong(long value) {
        add(DataStream.Value.newBuilder().setLongValue(value), 10);
    }

    @Override
    public void addDouble(double value) {
        add(DataStream.Value.newBuilder().setDoubleValue(value), 8);
    }

    @Override
    public void addString(String value) {
        addByteString(ByteString.copyFromUtf8(value));
    }

    @Override
    public void addByteString(ByteString value) {
        // The payload length plus 5, so a 12-byte string adds 17, or 20 with VALUE_OVERHEAD.
        add(DataStream.Value.newBuilder().setBytesValue(value), value.size() + 5);
    }

    @Override
    public void addDate(Date value) {
        add(DataStream.Value.newBuilder().setDateValue(value.getTime()), 10);
    }

    @Override
    public void addTime(Time value) {
        add(DataStream.Value.newBuilder().setTimeValue(value.getTime()), 10);
    }

    @Override
    public void addTimestamp(Timestamp value) {
        // floorDiv rounds toward negative infinity, and getNanos holds the whole fraction of the
        // second; -1500 ms becomes seconds -2 plus nanos 500000000, which is -1.5 s.
        DataStream.TimestampValue ts = DataStream.TimestampValue.newBuilder()
                .setSeconds(Math.floorDiv(value.getTime(), 1000L))
                .setNanos(value.getNanos())
                .build();
        add(DataStream.Value.newBuilder().setTimestampValue(ts), 18);
    }

    @Override
    public void addLargeValue(ByteString value, DataStream.LargeValue.ValueStatus status) {
        DataStream.LargeValue lv = DataStream.LargeValue.newBuilder().setData(value).setStatus(status).build();
        add(DataStream.Value.newBuilder().setLargeValue(lv), value.size() + 10);
    }

    @Override
    public void setStatus(DataStream.Row.RowStatus status) {
        row.setStatus(status);
    }

    @Override
    public void next() {
        block.addRows(row);
        // A fresh builder keeps this row's values and status from carrying into the next row.
        row = DataStream.Row.newBuilder();
        estimatedSize += ROW_OVERHEAD;
    }

    public int getEstimatedSize() {
        return estimatedSize;
    }

    // Returns the block built so far and starts an empty one
    public DataStream.Block getBlock() {
        DataStream.Block result = block.build();
        block = DataStream.Block.newBuilder();
        // Only the block and the count reset; the row being filled stays as it is.
        estimatedSize = 0;
        return result;
    }
}
