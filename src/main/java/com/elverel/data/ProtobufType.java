/*
 * Maps a JDBC type code, together with the database's type name, to the protobuf column kind used
 * for transfer. Character, binary and OTHER codes become STRING unless SpatialUtility identifies
 * the name as PostgreSQL spatial or GeoJSON. STRUCT and ARRAY are accepted only as Oracle SDO
 * geometry. Unlisted codes are matched on two exact time-zone type names. Anything else yields
 * UNKNOWN.
 */
package com.elverel.data;

import java.sql.Types;

public enum ProtobufType {
    UNKNOWN,

    // Scalar-valued types
    BOOL,
    LONG,
    DOUBLE,
    STRING,
    TIMESTAMP,
    TIMESTAMP_TZ,
    DATE,
    TIME,
    TIME_TZ,
    DECIMAL,
    CHAR,

    // Large-valued types
    GEOJSON,
    ORACLE_SPATIAL,
    WKB;

    /**
     * In the default branch typeName is dereferenced with equals, so a null name throws
     * NullPointerException there.
     */
    public static ProtobufType fromSQLType(int sqlType, String typeName) {
        switch (sqlType) {
            // Character and binary types, return type String unless they hold spatial data.
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.OTHER:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                // The PostgreSQL spatial check runs first, so a name that both checks accept maps
                // to WKB, not GEOJSON.
                if(SpatialUtility.isPgSpatial(typeName)) {
                    return WKB;
                }
                if(SpatialUtility.isGeoJSON(typeName)) {
                    return GEOJSON;
                }
                return STRING;

            case Types.NCHAR:
            case Types.CHAR:
                return CHAR;

            // Logic values
            case Types.BIT:
            case Types.BOOLEAN:
                return BOOL;

            // Integer values
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIGINT:
                return LONG;

            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return DOUBLE;

            case Types.NUMERIC:
            case Types.DECIMAL:
                return DECIMAL;

            case Types.TIMESTAMP:
                return TIMESTAMP;

            case Types.TIME:
                return TIME;

            case Types.DATE:
                return DATE;

            case Types.STRUCT:
            case Types.ARRAY:
                if(SpatialUtility.isSdoGeometry(typeName)) {
                    return ORACLE_SPATIAL;
                }
                // A STRUCT or ARRAY that is not SDO geometry breaks out to the final UNKNOWN.
                break;

            // These JDBC 4.2 codes map directly. Drivers that report time-zone types under another
            // code reach the name checks in default.
            case Types.TIME_WITH_TIMEZONE:
                return TIME_TZ;

            case Types.TIMESTAMP_WITH_TIMEZONE:
                return TIMESTAMP_TZ;

            default:
                // Time zone types reported only by name
                if (typeName.equals("TIMESTAMP WITH TIME ZONE")) {
                    return TIMESTAMP_TZ;
                }
                if (typeName.equals("TIME WITH TIME ZONE")) {
                    return TIME_TZ;
                }
                break;
        }
        return UNKNOWN;
    }
}
