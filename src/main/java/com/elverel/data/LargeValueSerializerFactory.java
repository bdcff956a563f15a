/*
 * Turns a geometry Struct into little-endian 2D WKB and serves the bytes through an
 * InputStreamSerializerAdapter over a byte array. toWKB reads either a lone point from SDO_POINT,
 * or the element-info triples and ordinates. It then works out where each element's ordinates
 * start and dispatches on the last two digits of SDO_GTYPE. The private helpers write byte-order
 * headers, counts and X/Y doubles, all little endian.
 */
package com.elverel.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;

/**
 * Makes the serializer of an Oracle SDO_GEOMETRY value, served as 2D ISO WKB (little endian).
 */
public class LargeValueSerializerFactory {
    // WKB geometry types
    private static final int WKB_POINT = 1;
    private static final int WKB_LINESTRING = 2;
    private static final int WKB_POLYGON = 3;
    private static final int WKB_MULTIPOINT = 4;
    private static final int WKB_MULTILINESTRING = 5;
    private static final int WKB_MULTIPOLYGON = 6;

    // SDO_ELEM_INFO element type of an exterior polygon ring
    private static final int SDO_EXTERIOR_RING = 1003;

    public static LargeValueSerializer newInstance(Object value) throws Exception {
        // The value must be a Struct, and the whole WKB is built in memory before any chunk is
        // served; there is no hex decoding because the bytes are already raw.
        return new InputStreamSerializerAdapter(new ByteArrayInputStream(toWKB((Struct) value)), false);
    }

    // The SDO_GEOMETRY attributes are SDO_GTYPE, SDO_SRID, SDO_POINT, SDO_ELEM_INFO, SDO_ORDINATES.
    // The dimension is the thousands digit of SDO_GTYPE; ordinates after X and Y are dropped.
    static byte[] toWKB(Struct geometry) throws SQLException {
        Object[] attributes = geometry.getAttributes();
        int gtype = ((Number) attributes[0]).intValue();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null SDO_ELEM_INFO means the point sits in SDO_POINT; only its first two attributes
        // are written, giving 21 bytes (1 order byte, 4 type bytes, 16 for X and Y).
        if (attributes[3] == null) {
            // A point held in SDO_POINT
            Object[] point = ((Struct) attributes[2]).getAttributes();
            writeHeader(out, WKB_POINT);
            writeDouble(out, ((Number) point[0]).doubleValue());
            writeDouble(out, ((Number) point[1]).doubleValue());
            return out.toByteArray();
        }
        // For gtype 2003, dim is 2 and gtype % 100 is 3, a polygon; for 3002, dim is 3 and the
        // shape is a line string.
        int dim = gtype / 1000;
        Object[] elemInfo = (Object[]) ((Array) attributes[3]).getArray();
        Object[] values = (Object[]) ((Array) attributes[4]).getArray();
        double[] ordinates = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            ordinates[i] = ((Number) values[i]).doubleValue();
        }

        // Each element's start in the ordinates (it ends where the next starts) and its type
        int count = elemInfo.length / 3;
        int[] starts = new int[count + 1];
        int[] etypes = new int[count];
        for (int i = 0; i < count; i++) {
            starts[i] = ((Number) elemInfo[3 * i]).intValue() - 1;
            etypes[i] = ((Number) elemInfo[3 * i + 1]).intValue();
            int interpretation = ((Number) elemInfo[3 * i + 2]).intValue();
            // This throws only when neither etype nor interpretation is 1, so an element with
            // etype 1 passes with any interpretation.
            if (etypes[i] != 1 && interpretation != 1) {
                throw new SQLException("Unsupported SDO_GEOMETRY element: etype " + etypes[i]
                        + ", interpretation " + interpretation);
            }
        }
        // The sentinel lets the last element end at the end of the ordinates, like every other
        // element.
        starts[count] = ordinates.length;

        switch (gtype % 100) {
            case 1:
                writeHeader(out, WKB_POINT);
                // Only the first point of the first element is written.
                writeCoordinates(out, ordinates, starts[0], starts[0] + dim, dim);
                break;
            case 2:
                writeHeader(out, WKB_LINESTRING);
                writePoints(out, ordinates, starts[0], starts[1], dim);
                break;
            case 3:
                writePolygon(out, ordinates, starts, 0, count, dim);
                break;
            case 5:
                writeHeader(out, WKB_MULTIPOINT);
                // The multipoint count covers every dim-sized tuple in all the ordinates,
                // regardless of element boundaries.
                writeInt(out, ordinates.length / dim);
                for (int i = 0; i < ordinates.length; i += dim) {
                    writeHeader(out, WKB_POINT);
                    writeCoordinates(out, ordinates, i, i + dim, dim);
                }
                break;
            case 6:
                writeHeader(out, WKB_MULTILINESTRING);
                writeInt(out, count);
                for (int i = 0; i < count; i++) {
                    writeHeader(out, WKB_LINESTRING);
                    writePoints(out, ordinates, starts[i], starts[i + 1], dim);
                }
                break;
            case 7: {
                // Each exterior ring starts a polygon, the interior rings after it belong to it
                int polygons = 0;
                for (int etype : etypes) {
                    if (etype == SDO_EXTERIOR_RING) {
                        polygons++;
                    }
                }
                writeHeader(out, WKB_MULTIPOLYGON);
                writeInt(out, polygons);
                int first = 0;
                // i runs up to count inclusive so the last polygon is flushed; etypes
                // [1003,2003,1003] give polygons from elements 0–1 and 2–2.
                for (int i = 1; i <= count; i++) {
                    if (i == count || etypes[i] == SDO_EXTERIOR_RING) {
                        writePolygon(out, ordinates, starts, first, i, dim);
                        first = i;
                    }
                }
                break;
            }
            default:
                throw new SQLException("Unsupported SDO_GTYPE " + gtype);
        }
        return out.toByteArray();
    }

    // Writes the elements first (inclusive) to last (exclusive) as the rings of a polygon
    private static void writePolygon(ByteArrayOutputStream out, double[] ordinates, int[] starts, int first, int last,
            int dim) {
        writeHeader(out, WKB_POLYGON);
        // Each element from first to last becomes one ring.
        writeInt(out, last - first);
        for (int i = first; i < last; i++) {
            writePoints(out, ordinates, starts[i], starts[i + 1], dim);
        }
    }

    private static void writePoints(ByteArrayOutputStream out, double[] ordinates, int start, int end, int dim) {
        // The point count is the span of ordinates over dim; 10 ordinates at dim 2 give 5 points.
        writeInt(out, (end - start) / dim);
        writeCoordinates(out, ordinates, start, end, dim);
    }

    private static void writeCoordinates(ByteArrayOutputStream out, double[] ordinates, int start, int end, int dim) {
        // The loop steps by dim but writes only i and i+1, which drops Z and any further
        // ordinates.
        for (int i = start; i < end; i += dim) {
            writeDouble(out, ordinates[i]);
            writeDouble(out, ordinates[i + 1]);
        }
    }

    private static void writeHeader(ByteArrayOutputStream out, int type) {
        out.write(1);   // little endian
        writeInt(out, type);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // ByteBuffer defaults to big endian, so the order is set on each buffer.
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    private static void writeDouble(ByteArrayOutputStream out, double value) {
        out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array());
    }
}
