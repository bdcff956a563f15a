package com.vallalor.connect.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps protocol ids to pooled protocols, their running queries, and at most one data inserter per
 * id.
 */
public class ProtocolService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolService.class);
    private static final String[] CLIENT_INFO_PROPERTIES =
            { "session",
              "request",
              "user-luid"
            };
    private static final int CHECK_CONNECTION_TIMEOUT_SECONDS = 10;

    private ProtocolPool m_protocolPool;
    private QueryTaskManager m_queries;
    private Map<Long, DataInserter> m_dataInserters;

    /**
     * Constructs a ProtocolService
     */
    public ProtocolService()
    {
        m_protocolPool = new ProtocolPool();
        m_queries = new QueryTaskManager();
        m_dataInserters = new ConcurrentHashMap<>();
    }

    /**
     * Construct a new protocol
     *
     * @param protocolType   database type of the protocol
     * @param connectionUrl  the database connection URL
     * @param dialectOrProperties connection properties or dialect name
     * @param attr           additional protocol attributes describing the type of protocol
     * @return an instance of ConstructProtocolResult containing all relevant information
     * needed for making a Protocol object on the caller side
     * @throws Exception
     */
    public ConstructProtocolResult constructProtocol(ProtocolServiceProtos.ProtocolType protocolType,
                                                     String connectionUrl, Map<String,String> dialectOrProperties,
                                                     Map<String,String> attr)
            throws Exception
    {
        Protocol protocol = m_protocolPool.constructProtocol(protocolType, connectionUrl,
                dialectOrProperties, attr);

        String driverName = protocol.getDriverName();
        String driverVersionString = getDriverVersionString(protocol);
        String serverVersionString = getServerVersionString(protocol);

        // The id comes from the protocol, which may be an existing one reused from the pool.
        return new ConstructProtocolResult(
                serverVersionString, driverVersionString, "", driverName, protocol.getProtocolId());
    }

    private String getDriverVersionString(Protocol protocol) {
        try
        {
            return protocol.getDriverVersionString();
        }
        catch(Exception e)
        {
            // A failed version lookup yields an empty string, so construction still succeeds.
            LOGGER.error("Error getting the driver version string, still trying to connect.");
            return "";
        }
    }

    private String getServerVersionString(Protocol protocol) {
        try
        {
            return protocol.getServerVersionString();
        }
        catch (Exception e)
        {
            LOGGER.error("Error in getting the server version string, still trying to connect.");
            return "";
        }
    }

    /**
     * The order is fixed: the query is closed first, then the inserter, then the protocol itself.
     */
    public void closeProtocol(long protocolId) throws Exception
    {
        // Close the query first to do cancel and/or cleanup.
        closeQueryNoThrow(protocolId, Optional.empty());
        // An insert that was not ended ends with its protocol.
        DataInserter dataInserter = m_dataInserters.remove(protocolId);
        try
        {
            if (dataInserter != null)
            {
                dataInserter.close();
            }
        }
        finally
        {
            // Runs even when the inserter's close throws. If the query close failed, the protocol
            // is already orphaned and the pool finds nothing to close.
            m_protocolPool.closeProtocol(protocolId);
        }
    }

    /**
     * Get the state of the connection.
     *
     * @param protocolId protocol id handle
     * @return true if the connection is alive
     * @throws Exception
     */
    public boolean checkConnectionState(long protocolId) throws Exception
    {
        // Passes a 10-second limit to the protocol's connection check.
        return m_protocolPool.getProtocol(protocolId).isConnected(CHECK_CONNECTION_TIMEOUT_SECONDS);
    }

    /**
     * Execute a query for a given protocol.  Results can then be obtained by
     * subsequent calls to fetchResults().
     *
     * @param protocolId protocol id handle
     * @param query      SQL query string to be executed
     * @param parameters A row of parameters, if the query is parameteric.
     * @param jobId      Job Id of the query to be executed.
     *
     * @throws Exception
     */
    public void runQuery(long protocolId, String query, DataStream.Row parameters, long jobId,
                         List<ProtocolServiceProtos.QueryTag> queryTags,
                         ByteString compressedQuery, int uncompressedQueryLength) throws Exception
    {
        // An empty query string means the text was sent compressed instead.
        if(query.length() == 0) {
            query = uncompress(compressedQuery, uncompressedQueryLength).toStringUtf8();
        }

        LOGGER.info("Running query {}", QueryHelpers.formatQueryForLogs(query));

        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        // Pass the logging context and query tags to the connection as client info
        if (protocol.mustSetClientInfo())
        {
            // A failure to build or set the client info is only logged, and the query still runs.
            // Any other exception from setClientInfo propagates and stops the query.
            try
            {
                Map<String, String> result = new HashMap<>();
                // Context values go in first, so a query tag that maps to the same key overwrites
                // them.
                Map<String, String> clientInfo = extractClientInfo(ThreadContext.getImmutableContext(), queryTags);
                result.put("ClientInfo", new ObjectMapper().writeValueAsString(clientInfo));
                result.put("ApplicationName", "Tableau");
                protocol.setClientInfo(result);
            }
            catch (JsonProcessingException e)
            {
                LOGGER.error("Unable to convert clientinfo map to json string");
            }
            catch(UnsupportedOperationException uoe)
            {
                LOGGER.error("Unable to set clientinfo");
            }
        }

        m_queries.runQuery(protocol, query, parameters, jobId);
    }

    private Map<String, String> extractClientInfo(Map<String, String> ctx, List<ProtocolServiceProtos.QueryTag> queryTags)
    {
        Map<String, String> result = new HashMap<>();
        for(int i = 0; i < CLIENT_INFO_PROPERTIES.length; i+=1)
        {
            String prop = CLIENT_INFO_PROPERTIES[i];
            if (ctx.containsKey(prop))
            {
                result.put(prop, ctx.get(prop));
            }
        }
        // Tags listed in the mapping use its lower-case key, and all others use their enum name.
        // For example, a QUERY_CATEGORY tag with value "x" becomes "query-category": "x". A later
        // tag with the same key replaces an earlier one.
        for(int i = 0; i < queryTags.size(); i+=1)
        {
            if(CLIENT_INFO_PROPERTIES_MAPPING.containsKey(queryTags.get(i).getQueryTagType().name()))
            {
                result.put(CLIENT_INFO_PROPERTIES_MAPPING.get(queryTags.get(i).getQueryTagType().name()),
                        queryTags.get(i).getValue());
            }
            else
            {
                result.put(queryTags.get(i).getQueryTagType().name(), queryTags.get(i).getValue());
            }
        }
        return result;
    }

    /**
     * Keys are QueryTagType constant names. This static map is filled when the class loads, before
     * any call to extractClientInfo.
     */
    private static final Map<String, String> CLIENT_INFO_PROPERTIES_MAPPING = new HashMap<String, String>()
    {{
        put("QUERY_CATEGORY", "query-category");
        put("DASHBOARD_LUID", "dashboard-luid");
        put("WORKSHEET_LUID", "worksheet-luid");
        put("WORKBOOK_LUID", "workbook-luid");
    }};

    /**
     * Fetch the results of an executing query
     *
     * @param protocolId protocol id handle
     * @param fetchNumber passed on to the query task when fetching the next results
     * @return a Tuple protobuf containing one or more rows (tuples)
     * @throws Exception
     */
    public ProtocolServiceProtos.TuplesMessage fetchResults(long protocolId, long fetchNumber) throws Exception
    {
        return m_queries.getTask(protocolId).next(fetchNumber);
    }

    /**
     * Close a query
     *
     * @param protocolId protocol id handle
     * @throws Exception
     */
    public void closeQueryNoThrow(long protocolId, Optional<Long> jobId)
    {
        try
        {
            closeQuery(protocolId, jobId);
        } catch (Exception e) {
            // If the query does not close cleanly, we can ignore the error.
            // closeQuery has already orphaned the protocol.
        }
    }

    public void closeQuery(long protocolId, Optional<Long> jobId) throws Exception
    {
        try
        {
            m_queries.close(protocolId, jobId);
        }
        catch (Exception e)
        {
            // The protocol is now in an untrustworthy state and it should be removed from the pool so it
            // will not be returned later.
            LOGGER.error("There was an error closing the query, orphan the protocol.");
            // After this, getProtocol for the id throws the disconnect SQLException, and
            // closeProtocol finds nothing left in the pool to close.
            m_protocolPool.orphan(protocolId);
            throw e;
        }
    }

    /**
     * List protocols
     *
     * @return list of protocols
     */
    public List<ProtocolDescription> listProtocols()
    {
        return m_protocolPool.listProtocols();
    }

    /**
     * Read table metadata for a given protocol
     *
     * @param protocolId        protocol id handle
     * @param catalogPattern    the catalog name pattern of the table to get metadata for
     * @param schemaPattern     the schema name pattern of the table to get metadata for
     * @param tableNamePattern  the name pattern of the table to get metadata for
     * @param escapeUnderscore  whether to escape underscores in names
     * @return a MetadataMessage protobuf containing the table metadata
     * @throws Exception
     */
    public ProtobufMetadata.MetadataMessage readTableMetadata(long protocolId,
                                                     String catalogPattern,
                                     String schemaPattern,
                                     String tableNamePattern,
                                     boolean escapeUnderscore)
        throws Exception
    {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        return protocol.readMetadata(catalogPattern, schemaPattern, tableNamePattern, escapeUnderscore);
    }

    /**
     * Read query metadata
     *
     * @param protocolId         protocol id handle
     * @param query              SQL query string to be executed
     * @param usePreparedQuery   whether to use a prepared query or not
     * @return a MetadataMessage containing the query metadata
     * @throws Exception
     */
    public ProtobufMetadata.MetadataMessage readQueryMetadata(long protocolId,
                                                      String query,
                                              boolean usePreparedQuery,
                                              ByteString compressedQuery,
                                              int uncompressedQueryLength)
        throws Exception
    {
        // The protocol is looked up before decompressing, so an unknown id fails first with the
        // disconnect SQLException.
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        if(query.length() == 0) {
            query = uncompress(compressedQuery, uncompressedQueryLength).toStringUtf8();
        }

        return protocol.readMetadata(query, usePreparedQuery);
    }

    /**
     * Start inserting data into the database
     *
     * @param protocolId        protocol id handle
     * @param query             SQL INSERT string that takes a parameter for a row value of the table
     * @throws Exception
     */
    public void startInsertData(long protocolId, String query, ByteString compressedQuery, int uncompressedQueryLength) throws Exception
    {
        // The protocol is looked up first, so an unknown id fails before any existing inserter is
        // touched.
        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        LOGGER.info("Creating data inserter for protocol {}", protocolId);

        if(query.length() == 0) {
            query = uncompress(compressedQuery, uncompressedQueryLength).toStringUtf8();
        }

        // A second start replaces the open inserter. The old one is removed and closed before the
        // new one is made, so if that close or makeDataInserter throws, no inserter stays
        // registered for the id.
        if (m_dataInserters.containsKey(protocolId))
        {
            LOGGER.warn("Existing data inserter found for protocol {}, closing.", protocolId);
            DataInserter inserter = m_dataInserters.remove(protocolId);
            inserter.close();
        }

        DataInserter dataInserter = protocol.makeDataInserter(query);

        m_dataInserters.put(protocolId, dataInserter);
    }

    /**
     * Insert data into the database
     *
     * @param protocolId        protocol id handle
     * @param streamIndex       the index of the stream the data came from
     * @param columnData        the column data for this block
     * @param numRows           the number of rows in this block
     * @throws Exception
     */

    public boolean insertData(long protocolId, long streamIndex, List<ByteString> columnData, long numRows) throws Exception
    {
        DataInserter dataInserter = m_dataInserters.get(protocolId);

        if (dataInserter != null)
        {
            return dataInserter.insertData(streamIndex, columnData, numRows);
        }
        else
        {
            // Reached when no startInsertData came before this call, or after endInsertData or
            // closeProtocol has removed the inserter.
            throw new Exception("Could not find DataInserter for protocol.");
        }
    }

    /**
     * Finish inserting data
     *
     * @param protocolId        protocol id handle
     * @throws Exception
     */
    public void endInsertData(long protocolId) throws Exception
    {
        DataInserter dataInserter = m_dataInserters.get(protocolId);

        if (dataInserter != null)
        {
            // If close throws, the entry stays registered until closeProtocol removes it and
            // closes it.
            dataInserter.close();
            m_dataInserters.remove(protocolId);
        }
    }

    public String getDialectProperties(long protocolId) throws Exception
    {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        return protocol.getDialectProperties();
    }

    public void setCapability(long protocolId, String name, String value) throws Exception
    {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        protocol.setCapability(name, value);
    }

    /**
     * Read key details about a primary or foreign key
     *
     * @param request the request details
     * @return QueryResults: a protobuf dataset with the result
     * @throws Exception
     */
    public QueryResults readKeys(ProtocolServiceProtos.ReadKeysRequest request) throws Exception
    {
        ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType type = request.getType();
        // UNRECOGNIZED is rejected, and any other type that is not PRIMARY reads foreign keys.
        if (type == ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType.UNRECOGNIZED)
        {
            throw new Exception("Failed in readKeys, no type was provided.");
        }

        long protocolId = request.getProtocolId();
        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        // Empty names are passed on as null
        String schema = request.getSchema().length() > 0 ? request.getSchema() : null;
        String catalog = request.getCatalog().length() > 0 ? request.getCatalog() : null;

        ProtobufResultSet resultSet;
        if (type == ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType.PRIMARY)
        {
            resultSet = protocol.readPrimaryKeys(catalog, schema, request.getTable());
        }
        else
        {
            resultSet = protocol.readForeignKeys(catalog, schema, request.getTable());
        }

        QueryResults queryResults;
        try
        {
            // Only the first block of the result set is returned. The set is closed even if
            // reading that block fails.
            queryResults = new QueryResults(resultSet.getProtobufMetadata(),
                                            resultSet.nextBlock());
        }
        finally
        {
            resultSet.close();
        }

        return queryResults;
    }

    /**
     * Enumerate names in the server
     *
     * @param request the request details
     * @return QueryResults: a protobuf dataset with the result
     * @throws Exception
     */
    public QueryResults enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest request) throws Exception
    {
        ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType type = request.getType();
        // UNRECOGNIZED is rejected. Any type other than TABLE or SCHEMA lists catalogs, and the
        // catalog, schema and table names are then ignored.
        if (type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.UNRECOGNIZED)
        {
            throw new Exception("Failed in enumerateNames, no type was provided.");
        }

        long protocolId = request.getProtocolId();
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        
        // Empty names are passed on as null
        String schema = request.getSchema().length() > 0 ? request.getSchema() : null;
        String catalog = request.getCatalog().length() > 0 ? request.getCatalog() : null;
        String table = request.getTable().length() > 0 ? request.getTable() : null;

        ProtobufResultSet resultSet;
        if (type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.TABLE)
        {
            resultSet = protocol.enumerateTables(catalog, schema, table,
                                                 request.getIncludeSystemTables(),
                                                 request.getEnableEscapeUnderscoresInNames());
        }
        else if (type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.SCHEMA)
        {
            resultSet = protocol.enumerateSchemas(catalog, schema,
                                                  request.getEnableEscapeUnderscoresInNames());
        }
        else
        {
            resultSet = protocol.enumerateCatalogs();
        }

        QueryResults queryResults;
        try
        {
            // As in readKeys, only the first block is returned, and the set is always closed.
            queryResults = new QueryResults(resultSet.getProtobufMetadata(),
                                            resultSet.nextBlock());
        }
        finally
        {
            resultSet.close();
        }

        return queryResults;
    }

    public void registerMeters(MeterRegistry registry, Tags tags)
    {
        // Each gauge reads the current size when it is sampled. The active query count comes from
        // QueryTaskManager.
        Gauge.builder("javaprotocolservice.protocolpool.size", m_protocolPool, ProtocolPool::getSize)
                .tags(tags)
                .register(registry);
        Gauge.builder("javaprotocolservice.datainserters.size", m_dataInserters, Map::size)
                .tags(tags)
                .register(registry);
        Gauge.builder("javaprotocolservice.activequeries.size", m_queries, QueryTaskManager::getActiveQueriesCount)
                .tags(tags)
                .register(registry);
    }

    public boolean takeProtocolLock(long protocolId)
    {
        return m_protocolPool.takeProtocolLock(protocolId);
    }

    public void releaseProtocolLock(long protocolId)
    {
        m_protocolPool.releaseProtocolLock(protocolId);
    }

    public static ByteString uncompress(ByteString compressedData, int uncompressedDataLength) throws DataFormatException
    {
        try{
            // This is only called when the plain query string is empty, so an empty payload or a
            // non-positive length means the request carried no query at all.
            if(compressedData.size() == 0 || uncompressedDataLength <= 0) {
                throw new DataFormatException("Compressed data was passed incorrectly");
            }

            byte[] input = compressedData.toByteArray();
            // uncompressedDataLength is what is passed by the protobuf client.
            // Add some extra room to the output limit
            long capacity = Math.min((long) uncompressedDataLength + 100, Integer.MAX_VALUE - 8);

            // Decompress the bytes, growing the output only as data is produced
            ByteString.Output output = ByteString.newOutput();
            // The buffer is the smaller of the limit and 8192 bytes: 1100 for a claimed length of
            // 1000, and 8192 for a claimed length of 50000.
            byte[] buffer = new byte[(int) Math.min(capacity, 8192)];
            long total = 0;
            Inflater uncompressor = new Inflater();
            try
            {
                // The Inflater is created with default settings, so it expects a zlib header and
                // raw deflate data fails with DataFormatException.
                uncompressor.setInput(input);
                // At most capacity bytes are returned, and inflated data beyond that limit is not
                // read.
                while (total < capacity && !uncompressor.finished())
                {
                    int n = uncompressor.inflate(buffer, 0, (int) Math.min(buffer.length, capacity - total));
                    // Zero means the inflater needs more input or a preset dictionary. All input
                    // was already given, so stopping here prevents an endless loop, and whatever
                    // was produced so far is returned.
                    if (n == 0)
                    {
                        break;
                    }
                    output.write(buffer, 0, n);
                    total += n;
                }
            }
            finally
            {
                // Frees the inflater's native memory even when inflate throws.
                uncompressor.end();
            }

            return output.toByteString();
        }
        catch (DataFormatException e) {
            LOGGER.error("There was an error uncompressing data.");
            throw e;
        }

    }
}
