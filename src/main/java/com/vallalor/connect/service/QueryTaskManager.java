package com.vallalor.connect.service;

import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.jdbc.JDBCProtocolImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the running query of each protocol and hands out its results fetch by fetch.
 */
class QueryTaskManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryTaskManager.class);

    /**
     * One task per protocol id; runQuery replaces it, close removes it.
     */
    private Map<Long, QueryTask> m_tasks = new ConcurrentHashMap<>();

    /**
     * The running query of one protocol.
     */
    static class QueryTask
    {
        private final Protocol m_protocol;
        private final ProtobufResultSet m_resultSet;
        private final long m_jobId;
        private long m_fetchNumber = 0;
        private ProtocolServiceProtos.TuplesMessage m_lastMessage;

        QueryTask(Protocol protocol, ProtobufResultSet resultSet, long jobId)
        {
            m_protocol = protocol;
            m_resultSet = resultSet;
            m_jobId = jobId;
        }

        /**
         * Fetch the next results.  Fetch numbers count from 1; the number of the last
         * fetch again returns the same message.
         *
         * @param fetchNumber the number of this fetch
         * @return the next block, with the result's metadata on the first one
         * @throws Exception
         */
        synchronized ProtocolServiceProtos.TuplesMessage next(long fetchNumber) throws Exception
        {
            // A repeated fetch, e.g. after a lost reply, gets the cached message without reading
            // further. Before the first fetch the message is null, so fetch 0 is rejected below.
            if (m_lastMessage != null && fetchNumber == m_fetchNumber)
            {
                LOGGER.info("Fetch {} repeated, returning the same results.", fetchNumber);
                return m_lastMessage;
            }
            // E.g. after fetch 3, fetch 3 repeats, 4 proceeds, and 2 or 5 throw.
            if (fetchNumber != m_fetchNumber + 1)
            {
                throw new SQLException(String.format("Unexpected fetch number %d, expected %d",
                        fetchNumber, m_fetchNumber + 1));
            }

            ProtocolServiceProtos.TuplesMessage.Builder builder = ProtocolServiceProtos.TuplesMessage.newBuilder();
            // The fetch number advances only once the message is built; a failure here leaves it
            // where it was.
            builder.setBlock(m_resultSet.nextBlock());
            if (fetchNumber == 1)
            {
                builder.setMetadata(m_resultSet.getProtobufMetadata());
            }
            builder.setMoreData(m_resultSet.hasMoreData());

            m_lastMessage = builder.build();
            m_fetchNumber = fetchNumber;
            return m_lastMessage;
        }

        void close() throws Exception
        {
            // Cancel comes before closing the result set, which closes even if cancel fails; an
            // error from close replaces one from cancel. Errors go to endQuery rather than the
            // caller.
            Optional<Exception> error = Optional.empty();
            try
            {
                try
                {
                    if (m_protocol.canCancelQueries())
                    {
                        m_protocol.cancelQuery();
                    }
                }
                finally
                {
                    m_resultSet.close();
                }
            }
            catch (Exception e)
            {
                LOGGER.error("Error closing the query.", e);
                error = Optional.of(e);
            }
            m_protocol.endQuery(error);
        }
    }

    /**
     * Run a query as the task of its protocol, closing the query before it.
     */
    void runQuery(Protocol protocol, String query, DataStream.Row parameters, long jobId) throws Exception
    {
        long protocolId = protocol.getProtocolId();
        // Any earlier query of this protocol ends first, whatever its job.
        close(protocolId, Optional.empty());

        ProtobufResultSet resultSet = protocol.runQuery(query, toParameters(parameters));
        // If runQuery throws, no task is stored for the protocol.
        m_tasks.put(protocolId, new QueryTask(protocol, resultSet, jobId));
    }

    private static List<Object> toParameters(DataStream.Row parameters)
    {
        List<Object> result = new ArrayList<>();
        if (parameters == null)
        {
            return result;
        }
        for (DataStream.Value value : parameters.getValuesList())
        {
            result.add(JDBCProtocolImpl.toObject(value));
        }
        return result;
    }

    QueryTask getTask(long protocolId) throws SQLException
    {
        QueryTask task = m_tasks.get(protocolId);
        if (task == null)
        {
            throw new SQLException(String.format("No query is running for protocol id %d", protocolId));
        }
        return task;
    }

    /**
     * End the query of a protocol.
     *
     * @param protocolId the protocol whose query ends
     * @param jobId      when present, the query ends only if it runs for this job
     * @throws Exception when the query does not close cleanly
     */
    void close(long protocolId, Optional<Long> jobId) throws Exception
    {
        QueryTask task = m_tasks.get(protocolId);
        // A query of another job is left running.
        if (task == null || (jobId.isPresent() && jobId.get() != task.m_jobId))
        {
            return;
        }
        // Removed before closing, so it is gone even when endQuery throws.
        m_tasks.remove(protocolId);
        task.close();
    }

    int getActiveQueriesCount()
    {
        return m_tasks.size();
    }
}
