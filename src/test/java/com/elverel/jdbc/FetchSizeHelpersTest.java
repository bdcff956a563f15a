/*
 * Checks how FetchSizeHelpers sizes JDBC fetches for an H2 in-memory query. It covers the
 * estimated row size taken from result-set metadata, the adaptive fetch size derived from the
 * java.max.result.buffer.size system property, and the fetch size written onto a statement. The
 * property is set and then cleared in try/finally, so the later updateFetchSize calls run with no
 * buffer setting.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;

import org.junit.jupiter.api.Test;

class FetchSizeHelpersTest {
    @Test
    void fetchSizeFollowsTheRowSize() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:fetch");
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT CAST(1 AS INT) A, CAST(1 AS BIGINT) B, CAST('x' AS VARCHAR(10)) C, CAST('y' AS VARCHAR) D")) {
            ResultSetMetaData metadata = statement.getMetaData();
            // 4 + 8 + 10 characters + an unbounded string taken at the optimistic 1024
            assertEquals(1046, FetchSizeHelpers.getEstimatedMaxRowSize(metadata, 0, false));

            System.setProperty("java.max.result.buffer.size", "100K");
            try {
                // 100K counts as 100000 bytes and each estimated row is counted twice: 100000 /
                // (1046 * 2) = 100000 / 2092 = 47 rows.
                assertEquals(100000 / (1046 * 2), FetchSizeHelpers.getAdaptiveFetchSize(metadata, 0, false));
                // A buffer past the int range still gives a fetch size
                System.setProperty("java.max.result.buffer.size", "3G");
                // 3G is 3,000,000,000 bytes, more than Integer.MAX_VALUE, yet the result is
                // expected to come out as MAX_ADAPTIVE_FETCH rather than failing.
                assertEquals(FetchSizeHelpers.MAX_ADAPTIVE_FETCH, FetchSizeHelpers.getAdaptiveFetchSize(metadata, 0, false));
            } finally {
                System.clearProperty("java.max.result.buffer.size");
            }

            // With the property cleared and the other arguments equal, only the first flag
            // changes, moving the fetch size between 1 and MAX_ADAPTIVE_FETCH.
            FetchSizeHelpers.updateFetchSize(statement, true, true, false);
            assertEquals(1, statement.getFetchSize());
            FetchSizeHelpers.updateFetchSize(statement, false, true, false);
            assertEquals(FetchSizeHelpers.MAX_ADAPTIVE_FETCH, statement.getFetchSize());
        }
    }
}
