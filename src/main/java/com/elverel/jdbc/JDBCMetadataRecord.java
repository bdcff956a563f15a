/*
 * Holds one column's name, label, SQL type, type name, precision, scale and nullability, taken
 * either from a result's ResultSetMetaData or from the rows of DatabaseMetaData.getColumns.
 * toProtobuf turns a list of records into a MetadataMessage in list order. Each record maps its
 * SQL type through ProtobufType.fromSQLType to a remote data type, and string types also get a
 * character length and a fixed or variable flag. Records cannot change after they are built.
 */
package com.elverel.jdbc;

import com.elverel.data.ProtobufType;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The metadata of one column of a result or a table.
 */
public class JDBCMetadataRecord {
    private final String name;
    private final String label;
    private final int sqlType;
    private final String typeName;
    private final int precision;
    private final int scale;
    private final boolean nullable;

    private JDBCMetadataRecord(String name, String label, int sqlType, String typeName, int precision, int scale, boolean nullable) {
        // defaultString turns null into the empty string, which keeps the protobuf setters in
        // toColumnMetadata from getting null.
        this.name = StringUtils.defaultString(name);
        this.label = StringUtils.defaultString(label);
        this.sqlType = sqlType;
        this.typeName = StringUtils.defaultString(typeName);
        this.precision = precision;
        this.scale = scale;
        this.nullable = nullable;
    }

    /**
     * Makes one record per column of a result. A result without metadata has no columns.
     */
    public static List<JDBCMetadataRecord> makeJDBCMetadataRecords(ResultSetMetaData metadata, boolean ignoreMetadataNullability) throws SQLException {
        List<JDBCMetadataRecord> records = new ArrayList<>();
        if (metadata == null) {
            return records;
        }
        // JDBC numbers result columns from 1.
        for (int i = 1; i <= metadata.getColumnCount(); ++i) {
            // Unless ignoreMetadataNullability forces true, only columnNoNulls counts as not
            // nullable, so columnNullableUnknown is treated as nullable.
            boolean nullable = ignoreMetadataNullability || metadata.isNullable(i) != ResultSetMetaData.columnNoNulls;
            records.add(new JDBCMetadataRecord(metadata.getColumnName(i), metadata.getColumnLabel(i), metadata.getColumnType(i),
                    metadata.getColumnTypeName(i), metadata.getPrecision(i), metadata.getScale(i), nullable));
        }
        return records;
    }

    /**
     * Makes one record per row of a DatabaseMetaData.getColumns result.
     */
    static List<JDBCMetadataRecord> makeJDBCMetadataRecords(ResultSet columns, boolean ignoreMetadataNullability) throws SQLException {
        List<JDBCMetadataRecord> records = new ArrayList<>();
        // This reads the result set to its end; it is not closed here.
        while (columns.next()) {
            boolean nullable = ignoreMetadataNullability || columns.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
            String name = columns.getString("COLUMN_NAME");
            // getColumns has no label, so the name serves as both. COLUMN_SIZE and DECIMAL_DIGITS
            // become precision and scale, and getInt returns 0 where they are SQL NULL.
            records.add(new JDBCMetadataRecord(name, name, columns.getInt("DATA_TYPE"), columns.getString("TYPE_NAME"),
                    columns.getInt("COLUMN_SIZE"), columns.getInt("DECIMAL_DIGITS"), nullable));
        }
        return records;
    }

    public static ProtobufMetadata.MetadataMessage toProtobuf(List<JDBCMetadataRecord> records) {
        ProtobufMetadata.MetadataMessage.Builder builder = ProtobufMetadata.MetadataMessage.newBuilder();
        for (JDBCMetadataRecord record : records) {
            builder.addColumnMetadata(record.toColumnMetadata());
        }
        return builder.build();
    }

    private ProtobufMetadata.ColumnMetadata toColumnMetadata() {
        ProtobufType pbtype = ProtobufType.fromSQLType(sqlType, typeName);
        RemoteDataType remoteType = getRemoteDataType(pbtype);
        ProtobufMetadata.ColumnMetadata.Builder builder = ProtobufMetadata.ColumnMetadata.newBuilder()
                .setRemoteName(name)
                .setRemoteAlias(label)
                .setRemoteType(remoteType)
                .setNullable(nullable)
                .setPrecision(precision)
                .setScale(scale);
        // For strings the character length is the precision, and varChar is false only for CHAR.
        if (remoteType == RemoteDataType.RDT_STR || remoteType == RemoteDataType.RDT_WSTR) {
            builder.setCharacterLength(precision);
            builder.setVarChar(pbtype != ProtobufType.CHAR);
        }
        return builder.build();
    }

    // Maps the column to the remote type of the values ProtobufJDBCResultSet serializes for it
    private RemoteDataType getRemoteDataType(ProtobufType pbtype) {
        switch (pbtype) {
            case BOOL:
                return RemoteDataType.RDT_BOOL;
            case LONG:
                // TINYINT, SMALLINT and INTEGER get their own sizes; BIGINT and any other type
                // mapped to LONG get RDT_I8.
                switch (sqlType) {
                    case Types.TINYINT:
                        return RemoteDataType.RDT_I1;
                    case Types.SMALLINT:
                        return RemoteDataType.RDT_I2;
                    case Types.INTEGER:
                        return RemoteDataType.RDT_I4;
                    default:
                        return RemoteDataType.RDT_I8;
                }
            case DOUBLE:
                // REAL gets RDT_R4, and every other type mapped to DOUBLE gets RDT_R8.
                return sqlType == Types.REAL ? RemoteDataType.RDT_R4 : RemoteDataType.RDT_R8;
            case DECIMAL:
                return RemoteDataType.RDT_DECIMAL;
            case DATE:
                return RemoteDataType.RDT_DBDATE;
            case TIME:
            case TIME_TZ:
                return RemoteDataType.RDT_DBTIME;
            case TIMESTAMP:
                return RemoteDataType.RDT_DBTIMESTAMP;
            case CHAR:
            case STRING:
                // The national character types get RDT_WSTR, and all other string types get
                // RDT_STR.
                if (sqlType == Types.NCHAR || sqlType == Types.NVARCHAR || sqlType == Types.LONGNVARCHAR) {
                    return RemoteDataType.RDT_WSTR;
                }
                return RemoteDataType.RDT_STR;
            default:
                // Values sent as text (time stamps with time zone, types bound as strings) or as large values
                return RemoteDataType.RDT_STR;
        }
    }
}
