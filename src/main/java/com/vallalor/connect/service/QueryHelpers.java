/*
 * Prepares query text for log output by capping its length, removing carriage returns, and
 * indenting every line by three spaces under a new leading line.
 */
package com.vallalor.connect.service;

public class QueryHelpers {
    private static final int MAX_QUERY_LOG_LENGTH =
            Integer.parseInt(System.getProperty("tableau.maxQueryLogLengthInCharacters", "65536"));

    public static String formatQueryForLogs(String query) {
        if(query.length() > MAX_QUERY_LOG_LENGTH) {
            query = truncateQuery(query);
        }
        query = query.replace("\r", "");
        query = '\n' + query;
        return query.replace("\n", "\n   ");
    }

    private static String truncateQuery(String query) {
        // With the default limit of 65536, this keeps the first and last 32768 characters around
        // the truncation marker.
        int endLength = MAX_QUERY_LOG_LENGTH/2;
        return query.substring(0, endLength) +
                "...\n   <truncated>\n   ..." +
                query.substring(query.length() - endLength);
    }
}
