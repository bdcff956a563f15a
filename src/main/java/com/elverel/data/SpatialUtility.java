/*
 * Classifies a SQL type name as spatial by case-sensitive substring checks: uppercase markers for
 * GeoJSON and SDO_GEOMETRY, lowercase for PostGIS geometry and geography, with isSpatialType
 * accepting any match.
 */
package com.elverel.data;

public class SpatialUtility {
    
    public static boolean isGeoJSON(String sqlTypeName) {
        return sqlTypeName.contains("GEOJSON");
    }

    public static boolean isSdoGeometry(String sqlTypeName) {
        return sqlTypeName.contains("SDO_GEOMETRY");
    }

    public static boolean isPgGeometry(String sqlTypeName) {
        // Case matters: "SDO_GEOMETRY" fails this lowercase check, so isPgSpatial stays false for
        // it.
        return sqlTypeName.contains("geometry");
    }

    public static boolean isPgGeography(String sqlTypeName) {
        return sqlTypeName.contains("geography");
    }
    
    public static boolean isPgSpatial(String sqlTypeName) {
        return isPgGeography(sqlTypeName) || isPgGeometry(sqlTypeName);
    }

    /**
     * A null name throws NullPointerException from contains.
     */
    public static boolean isSpatialType(String sqlTypeName){
        return isGeoJSON(sqlTypeName) || isSdoGeometry(sqlTypeName) || isPgSpatial(sqlTypeName);
    }
}
