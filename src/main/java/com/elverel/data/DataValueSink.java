package com.elverel.data;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.DataStream;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Receives the values of a result, row by row: values are added to the current row,
 * setStatus marks the row and next closes it.
 */
public interface DataValueSink {
    void addNull();
    void addBoolean(boolean value);
    void addLong(long value);
    void addDouble(double value);
    void addString(String value);
    void addByteString(ByteString value);
    void addDate(Date value);
    void addTime(Time value);
    void addTimestamp(Timestamp value);
    void addLargeValue(ByteString value, DataStream.LargeValue.ValueStatus status);
    void setStatus(DataStream.Row.RowStatus status);
    void next();
}
