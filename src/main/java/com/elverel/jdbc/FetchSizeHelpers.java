package com.elverel.jdbc;

import com.elverel.data.SpatialUtility;

import java.lang.management.ManagementFactory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses a JDBC fetch size in this order: one row at a time, a fixed size when any column is
 * spatial, or an adaptive size from the estimated row width and a byte budget. Any failure is
 * logged and the driver's current fetch size stays in place.
 */
public class FetchSizeHelpers {

    private static final Logger LOGGER = LoggerFactory.getLogger(FetchSizeHelpers.class);

    /** An integer representing a percentage. Used as a percentage of JVM's max memory. */
    public static final String STRING_MAX_BUFFER_SIZE_DEFAULT = "15P";
    /**
     * Taken once at class load as 15% of max heap, e.g. a 4294967296-byte heap gives 644245094
     * bytes.
     */
    public static final long BYTES_MAX_BUFFER_SIZE_DEFAULT =
        (long) (0.15 * ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax());
    
    public static final String MAX_ADAPTIVE_FETCH_DEFAULT = "2000";
    /**
     * Read once at class load, so a non-numeric property fails class initialization with
     * NumberFormatException. A value of 0 or less turns the adaptive path off.
     */
    public static final int MAX_ADAPTIVE_FETCH =
            Integer.parseInt(System.getProperty("tableau.adaptiveFetch.maxFetchSize", MAX_ADAPTIVE_FETCH_DEFAULT));

    /**
     * A value of 0 or less turns the spatial path off, so spatial queries fall through to the
     * adaptive path.
     */
    public static final int SPATIAL_FETCH_SIZE = Integer.parseInt(System.getProperty("tableau.spatialFetchSize", "25"));

    /**
     * Not final. A positive value caps every variable-length column estimate; 0 or less switches
     * to the precision-based estimate.
     */
    public static int ADAPTIVE_FETCH_OPTIMISTIC_VAR_COLUMN_SIZE =
            Integer.parseInt(System.getProperty("tableau.adaptiveFetch.optimisticVarColumnSize", "1024"));

    /**
        Update fetch size in a PreparedStatement object.
        @param statement PreparedStatement object.
        @param useSingleRowFetch Whether to just fetch 1 row at a time, to avoid OOM problem.
        @param useAdaptiveFetchSize Whether to fetch an adaptive number of rows based on row size, to improve perf.
        @param inferMaxLengthForUnbounded Whether infer max field size for unbounded data types.
    */
    public static void updateFetchSize(PreparedStatement statement, boolean useSingleRowFetch, boolean useAdaptiveFetchSize, boolean inferMaxLengthForUnbounded) {
        try {
            if (useSingleRowFetch) {
                LOGGER.info("Setting fetch size to 1.");
                statement.setFetchSize(1);
                return;
            }

            ResultSetMetaData metadata = statement.getMetaData();

            // The spatial check wins over the adaptive path. Null metadata counts as having no
            // spatial columns.
            if (hasSpatialType(metadata) && SPATIAL_FETCH_SIZE > 0) {
                LOGGER.info("Found spatial columns, setting fetch size to {}.", SPATIAL_FETCH_SIZE);
                statement.setFetchSize(SPATIAL_FETCH_SIZE);
            } else if (useAdaptiveFetchSize && MAX_ADAPTIVE_FETCH > 0) {
                // If inferMaxLengthForUnbounded is false, the maxFieldSize
                // is ignored when determining the fetch size of var length fields.
                int fetchSize = getAdaptiveFetchSize(metadata, statement.getMaxFieldSize(), inferMaxLengthForUnbounded);
                // -1 means null metadata or a failed estimate, so the driver's fetch size is kept.
                if (fetchSize != -1) {
                    LOGGER.info("Setting adaptive fetch size to {}.", fetchSize);
                    statement.setFetchSize(fetchSize);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to update fetch size.", e);
        }
    }

    /**
        Update fetch size in a ResultSet object.
        @param resultSet ResultSet object.
        @param useSingleRowFetch Whether to just fetch 1 row at a time, to avoid OOM problem.
        @param useAdaptiveFetchSize Whether to fetch an adaptive number of rows based on row size, to improve perf.
        @param inferMaxLengthForUnbounded Whether infer max field size for unbounded data types.
    */
    public static void updateFetchSize(ResultSet resultSet, boolean useSingleRowFetch, boolean useAdaptiveFetchSize, boolean inferMaxLengthForUnbounded) {
        try {
            if (useSingleRowFetch) {
                LOGGER.info("Setting fetch size to 1.");
                resultSet.setFetchSize(1);
                return;
            }

            ResultSetMetaData metadata = resultSet.getMetaData();

            if (hasSpatialType(metadata) && SPATIAL_FETCH_SIZE > 0) {
                LOGGER.info("Found spatial columns, setting fetch size to {}.", SPATIAL_FETCH_SIZE);
                resultSet.setFetchSize(SPATIAL_FETCH_SIZE);
            } else if (useAdaptiveFetchSize && MAX_ADAPTIVE_FETCH > 0) {
                // ResultSet does not have the ability to set the maxFieldSize so
                // just assume unknown and let the estimation handle the length of
                // var length fields.
                int fetchSize = getAdaptiveFetchSize(metadata, 0, inferMaxLengthForUnbounded);
                // -1 means null metadata or a failed estimate, so the driver's fetch size is kept.
                if (fetchSize != -1) {
                    LOGGER.info("Setting adaptive fetch size to {}.", fetchSize);
                    resultSet.setFetchSize(fetchSize);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to update fetch size.", e);
        }
    }

    /**
        Update maxFieldSize in a PreparedStatement.
        @param statement PreparedStatement object.
        @param maxStringLength Max string length used to derive the max field size.
     */
    public static void updateMaxFieldSize(PreparedStatement statement, int maxStringLength) {
        if (statement == null) {
            return;
        }

        // Doubling above 1073741823 throws ArithmeticException, which is caught below, so the max
        // field size is left unchanged. An input of 4000 sets 8000.
        try {
            // Don't update max field size for spatial queries, which we fetch json as a unit.
            if (!hasSpatialType(statement.getMetaData())) {
                // We multiply by 2 so there is a better chance to get an error
                // from the driver when the value is actually too long. Otherwise
                // the truncated string returned the the driver simply gets
                // inserted to the temporary extract with the wrong value.
                maxStringLength = Math.multiplyExact(maxStringLength, 2);

                LOGGER.info("Setting max field size to {} bytes.", maxStringLength);
                statement.setMaxFieldSize(maxStringLength);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to update max field size.", e);
        }
    }

    /**
     * Returns a row count between 1 and MAX_ADAPTIVE_FETCH, or -1 for null metadata or any
     * exception.
     */
    static int getAdaptiveFetchSize(ResultSetMetaData metadata, int maxFieldSize, boolean inferMaxLengthForUnbounded) {
        if (metadata == null) {
            return -1;
        }
        try {
            String maxResultBufferSizeStr = System.getProperty("java.max.result.buffer.size", FetchSizeHelpers.STRING_MAX_BUFFER_SIZE_DEFAULT);

            // Capped before the int cast so budgets above Integer.MAX_VALUE do not wrap.
            int maxResultBufferSize = (int) Math.min(getMaxResultBufferSizeInBytes(maxResultBufferSizeStr), Integer.MAX_VALUE);
            int maxRowSize = getEstimatedMaxRowSize(metadata, maxFieldSize, inferMaxLengthForUnbounded);

            // Example of a row: [int (4 bytes), double (8 bytes)]
            // For a safer buffer size, times by 2.
            int rowSizeMultiplier = Integer.parseInt(System.getProperty("java.adaptive.fetch.row.size.multiplier", "2"));

            // With a budget of 644245094, a row of int plus double (12 bytes) and a multiplier of
            // 2, this gives 644245094 / 24 = 26843545, then 2000 after the cap. A row wider than
            // the budget yields 0, raised to 1. A multiplier of 0 throws, and the result is -1.
            int fetchSize = Math.max(maxResultBufferSize / (maxRowSize * rowSizeMultiplier), 1);
            return Math.min(fetchSize, MAX_ADAPTIVE_FETCH);
        } catch (Exception e) {
            LOGGER.error("Failed to get adaptive fetch size.", e);
        }
        return -1;
    }

    private static boolean hasSpatialType(ResultSetMetaData metadata) throws SQLException {
        if (metadata == null) {
            return false;
        }
        // JDBC column indexes start at 1.
        for (int i = 1; i <= metadata.getColumnCount(); ++i) {
            if (SpatialUtility.isSpatialType(metadata.getColumnTypeName(i))) {
                return true;
            }
        }

        return false;
    }

    static int getEstimatedMaxRowSize(ResultSetMetaData metadata, int maxFieldSize, boolean inferMaxLengthForUnbounded) throws SQLException {
        long maxRowSize = 0;
        for (int i = 1; i <= metadata.getColumnCount(); ++i) {
            maxRowSize += getEstimatedMaxValueSize(metadata.getColumnType(i), metadata.getColumnTypeName(i), metadata.getPrecision(i), maxFieldSize, inferMaxLengthForUnbounded);
        }
        // An empty column list or a zero sum becomes 1 so the caller never divides by zero. The
        // sum is kept in long and capped at Integer.MAX_VALUE.
        maxRowSize = (maxRowSize > 0) ? maxRowSize : 1;
        return (int)Math.min(maxRowSize, Integer.MAX_VALUE);
    }

    private static int getEstimatedMaxValueSize(int sqlType, String typeName, int precision, int maxFieldSize, boolean inferMaxLengthForUnbounded) {
        // A maxFieldSize of 0 means no limit and is treated as Integer.MAX_VALUE.
        maxFieldSize = (maxFieldSize != 0) ? maxFieldSize : Integer.MAX_VALUE;
        switch (sqlType) {
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
            case java.sql.Types.TINYINT:
                return 1;
            case java.sql.Types.SMALLINT:
                return 2;
            case java.sql.Types.INTEGER:
            case java.sql.Types.REAL:
                return 4;
            case java.sql.Types.BIGINT:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
                return 8;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                // no-break
            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIME_WITH_TIMEZONE:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                // Decimals and temporal types count as 32 bytes regardless of precision.
                return 32;
            default:
                // Exact, case-sensitive names catch time zone types reported under a type code not
                // listed above.
                if (typeName.equals("TIMESTAMP WITH TIME ZONE") || typeName.equals("TIME WITH TIME ZONE")) {
                    return 32;
                }
                // Variable-length columns are estimated at 2 bytes per character.
                return getByteSizeForVariableLengthColumn(precision, maxFieldSize, 2, inferMaxLengthForUnbounded);
        }
    }

    /**
     * Precision of 0 or less is treated as unknown. With the optimistic size 1024, precision 50
     * gives 50 (no multiplier) and unknown gives 1024. With it off, 50 gives 50 * 2 = 100, and
     * unknown gives maxFieldSize when inferring, else Integer.MAX_VALUE.
     */
    private static int getByteSizeForVariableLengthColumn(int precision, int maxFieldSize, int multiplier, boolean inferMaxLengthForUnbounded) {
        precision = (precision > 0) ? precision : Integer.MAX_VALUE;

        if (ADAPTIVE_FETCH_OPTIMISTIC_VAR_COLUMN_SIZE > 0) {
            return Math.min(precision, ADAPTIVE_FETCH_OPTIMISTIC_VAR_COLUMN_SIZE);
        } else if (precision != Integer.MAX_VALUE) {
            return Math.multiplyExact(precision, multiplier);
        }

        // Use User set max length if we could not determined the length.
        return inferMaxLengthForUnbounded ? maxFieldSize : Integer.MAX_VALUE;
    }

    /**
     * Expects a number followed by one suffix character. K, M, G and T are powers of 1000, so
     * "512M" is 512000000 bytes. P or % is a percentage of max heap, capped at 90%. Null, empty or
     * an unknown suffix gives the default.
     */
    private static long getMaxResultBufferSizeInBytes(String bufferSizeString) throws Exception {
        if (bufferSizeString == null || bufferSizeString.isEmpty()) {
            return BYTES_MAX_BUFFER_SIZE_DEFAULT;
        }
        // Drops the suffix character. Bad digits throw NumberFormatException to the caller, which
        // then returns -1.
        String valueString = bufferSizeString.substring(0, bufferSizeString.length() - 1);

        long bufferSize = BYTES_MAX_BUFFER_SIZE_DEFAULT;
        long multiplier = 1;
        long multiplierBase = 1000;
        char sizeTypeChar = bufferSizeString.charAt(bufferSizeString.length() - 1);
        switch (sizeTypeChar) {
        case 't':
        case 'T':
            // Each fall-through step adds one factor of 1000, so T gives 10^12.
            multiplier *= multiplierBase;
            //fallthrough
        case 'g':
        case 'G':
            multiplier *= multiplierBase;
            //fallthrough
        case 'm':
        case 'M':
            multiplier *= multiplierBase;
            //fallthrough
        case 'k':
        case 'K':
            multiplier *= multiplierBase;
            // The number part must fit in an int. The product is computed as long.
            bufferSize = Integer.parseInt(valueString) * multiplier;
            LOGGER.info("Setting max result buffer size to {}{}, {} bytes.", valueString, sizeTypeChar, bufferSize);
            break;
        case 'p':
        case 'P':
        case '%':
            // Use percentage of JVM max memory.
            if (bufferSizeString.length() > 1) {
                double percentage = Double.parseDouble(valueString) / 100.0;
                long maxMemory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
                // Requests above 90% are clamped, e.g. "95P" uses 0.9 of max heap.
                if (percentage > 0.9) {
                    bufferSize = (long) (0.9 * maxMemory);
                } else {
                    bufferSize = (long) (percentage * maxMemory);
                }
                LOGGER.info("Setting max result buffer size to {} bytes, {}% of the max heap size.", bufferSize, valueString);
            }
            break;
        default:
            LOGGER.error("Cannot parse MAX_RESULT_BUFFER_SIZE. Using {} bytes as the default value.", BYTES_MAX_BUFFER_SIZE_DEFAULT);
            bufferSize = BYTES_MAX_BUFFER_SIZE_DEFAULT;
        }
        return bufferSize;
    }
}
