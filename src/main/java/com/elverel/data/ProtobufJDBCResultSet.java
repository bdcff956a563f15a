/*
 * Turns a JDBC ResultSet into a stream of protobuf DataStream.Block messages, using one protobuf
 * type per column chosen once from the metadata at construction. Callers pull blocks with
 * nextBlock, which fills a caller buffer in text or binary form, or with nextBlockImpl, which
 * returns the block object. Both go through fetchRows, which adds rows to the shared BlockBuilder
 * until the row capacity or the byte limit is reached. Spatial, WKB and GeoJSON values are
 * serialized in chunks sized to the room left, and a value needing several chunks is spread over
 * several rows. lastRowStatus, lastValueStatus, largeValueColumn and largeValueSerializer carry
 * that split from one call to the next.
 */
package com.elverel.data;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.TextFormat;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.JDBCMetadataRecord;
import com.elverel.jdbc.SerializedResultSet;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtobufJDBCResultSet extends ProtobufResultSet implements SerializedResultSet {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtobufJDBCResultSet.class);
    /**
     * Return codes of nextBlock; any positive return is instead a required buffer size.
     */
    public static final int NO_MORE_BLOCKS = -1;
    public static final int SUCCESS = 0;

    // Note that all calendar instances use the UTC time zone
    private final Calendar UTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    ResultSet resultset;
    ResultSetMetaData metadata;
    int numColumns;
    Statement statement;

    /**
     * Protobuf type per column, where index i-1 holds JDBC column i; filled by bindColumns.
     */
    List<ProtobufType> pbtypes;
    /**
     * Chooses text or binary encoding in nextBlock and writeBlock.
     */
    Format format;
    /**
     * A block built but not yet written into a caller buffer; it is non-null only between a
     * nextBlock call that found the buffer too small and the retry.
     */
    DataStream.Block block;
    BlockBuilder builder = new BlockBuilder();
    boolean trimCharPadding;
    boolean trimStringPadding;
    boolean convertWKBHexString;
    boolean ignoreMetadataNullability;
    int blockCapacity;
    /**
     * Becomes false once resultset.next() reports no further row, after which fetchRows adds
     * nothing.
     */
    boolean hasMoreData;

    LargeValueSerializer largeValueSerializer;
    /**
     * The 1-based index of the column whose value is being split, or 0 when no split is pending.
     */
    int largeValueColumn;

    /**
     * Status of the last row added; PARTIAL makes the next fetchRows continue that row instead of
     * reading a new one.
     */
    DataStream.Row.RowStatus lastRowStatus;
    DataStream.LargeValue.ValueStatus lastValueStatus;

    /**
     * -1 means no override, so getBlockSizeBytesMax falls back to BLOCK_SIZE_BYTES_MAX.
     */
    int blockSizeBytesMax = -1;

    // These methods take ownership of the passed JDBC objects, they will be closed when
    // this object is closed and an exception is thrown if closing fails.
    public ProtobufJDBCResultSet(ResultSet resultset, Format format, Optional<Statement> statement,
            int blockCapacity, boolean trimCharPadding, boolean trimStringPadding, boolean bindBigDecimalToString,
            boolean convertWKBHexString, boolean ignoreMetadataNullability) throws SQLException {
        this.resultset = resultset;
        this.format = format;
        this.trimCharPadding = trimCharPadding;
        this.trimStringPadding = trimStringPadding;
        if (statement.isPresent()) {
            this.statement = statement.get();
        }

        this.pbtypes = new ArrayList<>();
        this.blockCapacity = blockCapacity;
        this.hasMoreData = true;
        this.largeValueSerializer = null;
        this.largeValueColumn = 0;
        this.lastRowStatus = DataStream.Row.RowStatus.FULL;
        this.lastValueStatus = DataStream.LargeValue.ValueStatus.FULL;
        this.convertWKBHexString = convertWKBHexString;
        this.ignoreMetadataNullability = ignoreMetadataNullability;

        // If reading the metadata or binding fails, the half-built object closes what it owns; any
        // close error is dropped so that the original SQLException is the one thrown.
        try {
            metadata = this.resultset.getMetaData();
            numColumns = metadata.getColumnCount();

            bindColumns();
        }
        catch (SQLException e) {
            try { close(); } catch (Exception ex) {}
            throw e;
        }
    }
    /**
     * With no result set, fetchRows returns 0 and nextBlock reports NO_MORE_BLOCKS.
     */
    public ProtobufJDBCResultSet() {
    }

    /**
     * A snapshot of one column's metadata, read by 1-based index, with null names, labels and type
     * names turned into empty strings by defaultString; its protobufType decides how addValue
     * reads the column.
     */
    static class Binding {
        final String columnName;
        final String columnTypeName;
        final String columnLabel;
        final int columnType;
        final int precision;
        final int scale;
        final int columnDisplaySize;
        final int nullable;

        final ProtobufType protobufType;

        Binding(ResultSetMetaData metadata, int index) throws SQLException {
            columnName = StringUtils.defaultString(metadata.getColumnName(index));
            columnLabel = StringUtils.defaultString(metadata.getColumnLabel(index));
            columnTypeName = StringUtils.defaultString(metadata.getColumnTypeName(index));
            columnType = metadata.getColumnType(index);
            precision = metadata.getPrecision(index);
            scale = metadata.getScale(index);
            columnDisplaySize = metadata.getColumnDisplaySize(index);
            nullable = metadata.isNullable(index);

            ProtobufType pbtype = ProtobufType.fromSQLType(columnType, columnTypeName);
            // Columns of a type that fromSQLType does not recognise are read with getString and
            // sent as strings.
            if (pbtype == ProtobufType.UNKNOWN) {
                // Bind as String for strict adherence to metadata
                // Result Set contents will be mapped to string
                LOGGER.warn("Unexpected JDBC type {} {} for column {}. Binding to protobuf type STRING.",
                        columnType, columnTypeName, StringUtils.defaultIfBlank(columnLabel, columnName));
                this.protobufType = ProtobufType.STRING;
            }
            else {
                this.protobufType = pbtype;
            }
        }

        @Override
        public String toString() {
            String strNullable;
            // Any nullability other than columnNullable or columnNoNulls, such as
            // columnNullableUnknown, prints as unknown.
            if(this.nullable == ResultSetMetaData.columnNullable)
                strNullable = "nullable";
            else if(this.nullable == ResultSetMetaData.columnNoNulls)
                strNullable = "noNulls";
            else
                strNullable = "unknown";
            return "BindingInfo{" +
                    "columnName='" + columnName + '\'' +
                    ", columnTypeName='" + columnTypeName + '\'' +
                    ", columnLabel='" + columnLabel + '\'' +
                    ", columnType=" + columnType +
                    ", precision=" + precision +
                    ", scale=" + scale +
                    ", columnDisplaySize=" + columnDisplaySize +
                    ", protobufType=" + protobufType.toString() +
                    ", nullable=" + strNullable +
                    '}';
        }
    }

    /**
     * Needs metadata and numColumns set first; adding types in column order keeps pbtypes aligned
     * with JDBC indexes.
     */
    void bindColumns() throws SQLException {
        for (int i = 1; i <= numColumns; i++) {
            Binding binding = new Binding(metadata, i);
            LOGGER.info(binding.toString());
            this.pbtypes.add(binding.protobufType);
        }
    }

    ProtobufJDBCResultSet(ResultSet resultset, Format format, boolean trimCharPadding) throws SQLException {
        // Owns no statement, uses the default block capacity, and turns off string trimming, WKB
        // hex conversion and nullability override.
        this(resultset, format, Optional.empty(), ProtobufResultSet.getDefaultBlockCapacity(), trimCharPadding, false, false, false, false);
    }
    ProtobufJDBCResultSet(ResultSet resultset, boolean trimCharPadding) throws SQLException {
        this(resultset, Format.Binary, trimCharPadding);
    }

    // Loads the current block buffer.
    private void writeBlock(ByteBuffer buffer) throws Exception  {
        // clear makes the whole capacity available; flip afterwards sets the limit to the bytes
        // written and the position to 0, so the caller can read the block out.
        buffer.clear();
        if (format.equals(Format.Text)) {
            writeTextBlock(block, buffer);
        }
        else {
            writeBinaryBlock(block, buffer);
        }
        buffer.flip();
        // Dropping the block makes the next nextBlock call fetch fresh rows.
        block = null;
    }

    static void writeTextBlock(DataStream.Block block, ByteBuffer buffer) {
        buffer.put(textBlockBytes(block));
    }

    // The bytes that writeTextBlock writes: the printed block and the delimiter, in UTF-8
    static byte[] textBlockBytes(DataStream.Block block) {
        // The appended delimiter is what TextBlockSource looks for to split blocks.
        String blockstring = TextFormat.printToString(block) + BlockStream.TextBlockSource.DELIMITER;
        return blockstring.getBytes(Charset.forName("UTF-8"));
    }

    static void writeBinaryBlock(DataStream.Block block, ByteBuffer buffer) throws Exception  {
        CodedOutputStream output = CodedOutputStream.newInstance(buffer);
        // The size goes first as a 4-byte little-endian integer, the prefix BinaryBlockSource
        // reads back; flush completes the write into the buffer.
        output.writeFixed32NoTag(block.getSerializedSize());
        block.writeTo(output);
        output.flush();
    }

    // Builds a new block. Returns count of rows added
    private int fetchRows() throws Exception {
        // Returns 0 when there is no result set or it is exhausted, which nextBlock turns into
        // NO_MORE_BLOCKS.
        if (resultset == null || hasMoreData == false) {
            return 0;
        }
        // Continue adding large value from last row
        if (lastRowStatus == DataStream.Row.RowStatus.PARTIAL) {
            if (lastValueStatus != DataStream.LargeValue.ValueStatus.LAST) {
                lastRowStatus = addPartialLargeValueRow(builder);
            }
            else {  // LAST
                lastRowStatus  = addLastRowRemainingValues(builder);
            }
            return 1;
        }
        int rowCount = 0;
        while (rowCount < blockCapacity) {
            // Rows stop once the estimated size reaches the byte limit, even below blockCapacity;
            // the check runs before each row, so the last row added may take the block past the
            // limit.
            if (builder.getEstimatedSize() < getBlockSizeBytesMax() && hasMoreData) {
                hasMoreData = resultset.next();
                if (hasMoreData) {
                    lastRowStatus = addRow(builder);
                    ++rowCount;
                    // A row with a split value ends the block, so its remaining chunks can follow
                    // in later blocks.
                    if (lastRowStatus == DataStream.Row.RowStatus.PARTIAL) {
                        // No need to add more rows if current row is PARTIAL
                        break;
                    }
                }
            }
            else {
                break;
            }
        }
        return rowCount;
    }

    /**
     * Gets the current max allowable size in bytes of a Block.
     *
     * @return  max allowable size in bytes
     */
    public int getBlockSizeBytesMax() {
        if (this.blockSizeBytesMax != -1) {
            return this.blockSizeBytesMax;
        }
        else {
            return BLOCK_SIZE_BYTES_MAX;
        }
    }

    /**
     * Changes the default max allowable block size.
     *
     * @param maxBlockSize size in bytes
     */
    public void setBlockSizeBytesMax(int maxBlockSize) {
        this.blockSizeBytesMax = maxBlockSize;
    }

    // Serializes large values to ByteStrings.
    private DataStream.LargeValue.ValueStatus addLargeValue(DataValueSink sink, boolean firstTime) throws Exception {
        if (largeValueSerializer == null) {
            throw new IllegalStateException("LargeValueSerializer can't be null");
        }
        int currentSize = builder.getEstimatedSize();
        int maxSize = this.getBlockSizeBytesMax();
        // The space left is the limit minus the estimate, with a floor of one byte once the block
        // is at or over the limit: a limit of 1000 and an estimate of 400 give 600, and an
        // estimate of 1200 gives 1.
        int availableSize = currentSize < maxSize ?  maxSize - currentSize : 1;
        byte[] buf = largeValueSerializer.next(availableSize);
        boolean needsSplitting = largeValueSerializer.hasNext();
        // Data left after this chunk means PARTIAL; otherwise a first chunk holds the whole value
        // (FULL), while a later chunk ends a split value (LAST).
        DataStream.LargeValue.ValueStatus status = needsSplitting ?
                DataStream.LargeValue.ValueStatus.PARTIAL : firstTime ?
                DataStream.LargeValue.ValueStatus.FULL : DataStream.LargeValue.ValueStatus.LAST;
        // After the last chunk the serializer is closed and cleared, so no split remains pending.
        if (status == DataStream.LargeValue.ValueStatus.LAST) {
            largeValueSerializer.close();
            largeValueSerializer = null;
        }
        sink.addLargeValue(ByteString.copyFrom(buf), status);
        return status;
    }
    @Override
    public DataStream.Block nextBlockImpl() throws Exception {
        fetchRows();
        int estSize = builder.getEstimatedSize();

        // Create a block regardless of rowCount > 0.
        // The only time the returned block will have no tuples
        // is if there are no rows left.
        DataStream.Block block = builder.getBlock();
        if (LOGGER.isTraceEnabled()) {
            // The real serialized size is computed only when trace logging is on, so it can be
            // compared with the estimate.
            int actualSize = block.getSerializedSize();
            LOGGER.trace("Created tuples block of size {}, estimated size {}.", actualSize, estSize);
        }

        return block;
    }

    // Populates the supplied buffer with the next protobuf block.
    // Returns 0 on success, NO_MORE_BLOCKS when there are no remaining rows,
    // or the size of the pending write requested when the buffer is too small.
    public int nextBlock(ByteBuffer buffer) throws Exception {
        // Get a new block unless we have already tried and failed to write
        // the current buffer block into the given buffer
        if (block == null) {
            int rowCount = fetchRows();
            // No block is made if there are no rows left
            if (rowCount == 0) {
                return NO_MORE_BLOCKS;
            }
            block = builder.getBlock();
        }

        // The text format writes the printed block, not its serialized bytes
        int len = format.equals(Format.Text) ? textBlockBytes(block).length : block.getSerializedSize();
        // Four bytes are added to the encoded length, so a 1020-byte block needs a capacity of
        // 1024; capacity rather than remaining is checked because writeBlock clears the buffer
        // before writing.
        int requiredCapacity = len + 4;
        if (buffer.capacity() < requiredCapacity) {
            LOGGER.debug(MessageFormat.format("ProtobufColumnResultSet: Not enough space in buffer. Space required: {0}. Remaining: {1}.",
                    requiredCapacity, buffer.capacity()));
            // The block stays in the field, so a retry with a buffer of at least this size writes
            // the same block without reading more rows.
            return requiredCapacity;
        }
        writeBlock(buffer);
        return SUCCESS;
    }

    /**
     * Stays true until fetchRows reads past the last row of the result set.
     */
    public boolean hasMoreData() {
        return hasMoreData;
    }

    // Adds the next chunk of the pending large value, with nulls in all other columns
    private DataStream.Row.RowStatus addPartialLargeValueRow(DataValueSink sink) throws Exception {
        // Add null to columns before the large value column
        for (int i = 1; i < largeValueColumn; ++i) {
            sink.addNull();
        }
        // Add the next chunk of the large value
        lastValueStatus = addLargeValue(sink, false);

        // Add null to columns after the large value column
        for (int i = largeValueColumn + 1; i <= numColumns; ++i) {
            sink.addNull();
        }
        // Continuation rows are always PARTIAL, even the one carrying the LAST chunk; the row is
        // closed only by addLastRowRemainingValues on the following call.
        DataStream.Row.RowStatus rowStatus = DataStream.Row.RowStatus.PARTIAL;
        sink.setStatus(rowStatus);
        sink.next();
        return rowStatus;
    }

    // Adds the values after the completed large value column, with nulls up to and including that column
    private DataStream.Row.RowStatus addLastRowRemainingValues(DataValueSink sink) throws Exception {
        // Columns up to and including the split one were already sent, so here they are null.
        for (int i = 1; i <= largeValueColumn; ++i) {
            sink.addNull();
        }
        boolean anotherLargeValueNeedsSplitting = false;
        for (int i = largeValueColumn + 1; i <= numColumns; ++i) {
            lastValueStatus = addValue(sink, i);
            // Another large column later in the row can start a new split, making this row PARTIAL
            // again with largeValueColumn moved to that column.
            if (lastValueStatus != DataStream.LargeValue.ValueStatus.FULL) {
                anotherLargeValueNeedsSplitting = true;
                largeValueColumn = i;
                break;
            }
        }
        if (anotherLargeValueNeedsSplitting) {
            for (int i = largeValueColumn + 1; i <= numColumns; ++i) {
                sink.addNull();
            }
        }
        else {
            // Zero marks that no split is pending; with no columns after the split one, the row is
            // all nulls and still ends the sequence as LAST.
            largeValueColumn = 0;
        }
        DataStream.Row.RowStatus rowStatus = anotherLargeValueNeedsSplitting ?
                DataStream.Row.RowStatus.PARTIAL : DataStream.Row.RowStatus.LAST;
        sink.setStatus(rowStatus);
        sink.next();
        return rowStatus;
    }

    /**
     * Reads each column of the current JDBC row in order; the first value that needs splitting
     * stops the loop, and the rest of the row is sent as nulls, to be filled in by
     * addLastRowRemainingValues later.
     */
    private DataStream.Row.RowStatus addRow(DataValueSink sink) throws Exception {
        boolean largeValueNeedsSplitting = false;
        for (int i = 1; i <= numColumns; ++i) {
            lastValueStatus = addValue(sink, i);
            if (lastValueStatus != DataStream.LargeValue.ValueStatus.FULL) {
                largeValueNeedsSplitting = true;
                largeValueColumn = i;
                break;
            }
        }
        if (largeValueNeedsSplitting) {
            for (int i = largeValueColumn + 1; i <= numColumns; ++i) {
                sink.addNull();
            }
        }
        DataStream.Row.RowStatus rowStatus = largeValueNeedsSplitting ? DataStream.Row.RowStatus.PARTIAL : DataStream.Row.RowStatus.FULL;
        sink.setStatus(rowStatus);
        sink.next();
        return rowStatus;
    }

    // Builds the value and adds it to the row.
    // Assumes the JDBC cursor is on the correct row and column.
    private DataStream.LargeValue.ValueStatus addValue(DataValueSink sink, int colIndex) throws Exception {
        // pbtypes is 0-based, while JDBC columns start at 1.
        ProtobufType type = pbtypes.get(colIndex - 1);
        // Constant value - updates when we reach a LV
        DataStream.LargeValue.ValueStatus status = DataStream.LargeValue.ValueStatus.FULL;

        switch (type) {
            case BOOL: {
                boolean b = resultset.getBoolean(colIndex);
                // wasNull has to follow the getter directly, since primitive getters return false
                // or 0 for SQL NULL.
                if (resultset.wasNull()) {
                    sink.addNull();
                }
                else {
                  sink.addBoolean(b);
                }
                break;
            }
            case LONG: {
                long l = resultset.getLong(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                }
                else {
                    sink.addLong(l);
                }
                break;
            }
            case DOUBLE: {
                double d = resultset.getDouble(colIndex);
                // NaN is sent as null as well, so a double column never carries NaN.
                if (resultset.wasNull() || Double.isNaN(d)) {
                    sink.addNull();
                }
                else {
                    sink.addDouble(d);
                }
                break;
            }
            case STRING: {
                String s = resultset.getString(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                }
                else {
                    // Only trailing ASCII spaces are removed, and only when the matching trim
                    // option is on.
                    if(trimStringPadding)
                        s= stripTrailing(s);
                    ByteString bs = ByteString.copyFrom(s, "UTF-8");
                    sink.addByteString(bs);
                }
                break;
            }
            case CHAR: {
                String s = resultset.getString(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                }
                else {
                    if(trimCharPadding) {
                        s = stripTrailing(s);
                    }
                    ByteString bs = ByteString.copyFrom(s, "UTF-8");
                    sink.addByteString(bs);
                }
                break;
            }
            case DATE: {
                Date d = resultset.getDate(colIndex, UTC);
                if (resultset.wasNull()) {
                    sink.addNull();
                }
                else {
                    sink.addDate(d);
                }
                break;
            }
            case DECIMAL: {
                // A Double NaN from getObject becomes null, as BigDecimal has no NaN value.
                Object obj = resultset.getObject(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                } else if (obj instanceof  Double && Double.isNaN((Double) obj)) {
                    sink.addNull();
                } else {
                    BigDecimal bd = resultset.getBigDecimal(colIndex);
                    int scale = bd.scale();
                    int precision = bd.precision();
                    // Whole numbers of up to 18 digits always fit in a long: 12345 (scale 0,
                    // precision 5) goes out as a long, while 12.50 (scale 2) or a 19-digit integer
                    // goes out as a double.
                    if (scale == 0 && precision <= 18) {
                        sink.addLong(bd.longValue());
                    } else {
                        sink.addDouble(bd.doubleValue());
                    }
                }
                break;
            }
            case TIME:
            case TIME_TZ: {
                Time t = resultset.getTime(colIndex, UTC);
                if (resultset.wasNull()) {
                    sink.addNull();
                }
                else {
                    sink.addTime(t);
                }
                break;
            }
            case TIMESTAMP: {
                Timestamp ts = resultset.getTimestamp(colIndex, UTC);
                if (resultset.wasNull()) {
                    sink.addNull();
                }
                else {
                    sink.addTimestamp(ts);
                }
                break;
            }
            case TIMESTAMP_TZ: {
                Timestamp ts = resultset.getTimestamp(colIndex, UTC);
                // The pattern has no zone or fraction field, so the text is UTC time to the second
                // and sub-second digits are dropped.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                sdf.setTimeZone(UTC.getTimeZone());
                if (resultset.wasNull()) {
                    sink.addNull();
                }
                else {
                    sink.addString(sdf.format(ts));
                }
                break;
            }
            case ORACLE_SPATIAL: {
                Object obj = resultset.getObject(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                }
                else {
                    // The factory picks a serializer for the driver object; a value that fits in
                    // the space left comes back FULL, and the serializer is then dropped.
                    largeValueSerializer = LargeValueSerializerFactory.newInstance(obj);
                    status = addLargeValue(sink, true);
                    if (status == DataStream.LargeValue.ValueStatus.FULL) {
                        largeValueSerializer = null;
                    }
                }
                break;
            }
            case WKB: {
                InputStream stream = resultset.getBinaryStream(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                }
                else {
                    // On FULL the stream adapter is closed at once; otherwise it stays in
                    // largeValueSerializer for the continuation rows or for close.
                    largeValueSerializer = new InputStreamSerializerAdapter(stream, convertWKBHexString);
                    status = addLargeValue(sink, true);
                    if (status == DataStream.LargeValue.ValueStatus.FULL) {
                        largeValueSerializer.close();
                        largeValueSerializer = null;
                    }
                }
                break;
            }
            case GEOJSON: {
                InputStream geoJSONstream = resultset.getBinaryStream(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                }
                else {
                    largeValueSerializer = new InputStreamSerializerAdapter(geoJSONstream, false);
                    status = addLargeValue(sink, true);
                    if (status == DataStream.LargeValue.ValueStatus.FULL) {
                        largeValueSerializer.close();
                        largeValueSerializer = null;
                    }
                }
                break;
            }
            default: {
                // Reached only for a ProtobufType that has no case here.
                throw new RuntimeException("Unexpected type.");
            }
        }
        return status;
    }
    /**
     * Removes only trailing U+0020 spaces, not tabs or other whitespace: "ab  " becomes "ab", and
     * an all-space string becomes empty.
     */
    String stripTrailing(String str) {
        int len = str.length();
        while (len > 0 && str.charAt(len - 1) == ' ') {
          len--;
        }
        return str.substring(0, len);
    }

    public ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception {
        // Built from the metadata read in the constructor, with ignoreMetadataNullability passed
        // on.
        return  JDBCMetadataRecord.toProtobuf(JDBCMetadataRecord.makeJDBCMetadataRecords(metadata, ignoreMetadataNullability));
    }

    public void close() throws Exception {
        // Under the JDBC contract, closing a statement also closes its current result set, so the
        // result set is closed directly only when no statement was given.
        if (statement != null) {
            statement.close();
        }
        else if (resultset != null) {
            resultset.close();
        }
        // A serializer left over from a split value that never finished is closed here.
        if (largeValueSerializer != null) {
            largeValueSerializer.close();
        }
    }
}
