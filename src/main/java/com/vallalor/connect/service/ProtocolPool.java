package com.vallalor.connect.service;

import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.elverel.data.Protocol;
import com.elverel.jdbc.JDBCProtocolImpl;
import com.elverel.odata.ODataProtocolImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the pool of protocols currently open, as well as the
 * locks on those protocols within the pool
 */
class ProtocolPool
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolPool.class);
    public static final String SQL_STATE_DISCONNECT = "01002";

    private AtomicLong m_nextId = new AtomicLong(1);
    private AtomicLong m_countOrphaned = new AtomicLong(0);

    private Map<Long, Protocol> m_protocols = new ConcurrentHashMap<>();
    private Map<Long, ReentrantLock> m_locks = new ConcurrentHashMap<>();

    private static final String TABLEAU_CONNECT_PROTOCOL_ID_GENERATE = "tableau.connect.protocol.id.generate";
    private static final boolean GENERATE_ID = Boolean.valueOf(System.getProperty(TABLEAU_CONNECT_PROTOCOL_ID_GENERATE));

    /**
     * Create a new protocol and store it in the pool.
     *
     * @param type   Database type of the new protocol
     * @param url    Connection URL
     * @param properties  Dialect name or JDBC properties
     * @param attr   Additional attributes describing type of protocol.
     * @return Protocol instance created.
     * @throws Exception
     */
    Protocol constructProtocol(ProtocolServiceProtos.ProtocolType type, String url, Map<String,String> properties,
                               Map<String,String> attr) throws Exception
    {
        long protocolId = getProtocolId(attr);
        // An id that is already in the pool returns the existing protocol unchanged. The type,
        // url, properties and attr of this call are then ignored.
        if (m_protocols.containsKey(protocolId))
        {
            return m_protocols.get(protocolId);
        }

        Protocol protocol;
        if (type == ProtocolServiceProtos.ProtocolType.JDBC)
        {
            // JDBC gets copies of both maps, so later changes by the caller do not reach the
            // protocol. OData gets properties as passed.
            protocol = new JDBCProtocolImpl(url, new HashMap<>(properties), new HashMap<>(attr), protocolId);
        }
        else if (type == ProtocolServiceProtos.ProtocolType.ODATA) {
            protocol = new ODataProtocolImpl(url, protocolId, properties, new HashMap<>(attr));
        }
        else
        {
            throw new Exception(String.format("Unknown protocol type: %s", type.toString()));
        }
        m_protocols.put(protocolId, protocol);
        return protocol;
    }

    private long getProtocolId(Map<String,String> attr)
    {
        long protocolId;

        // Stays false unless the system property is "true" in any letter case, because
        // Boolean.valueOf(null) is false.
        if (GENERATE_ID)
        {
            // Generated ids start at 2, because the counter starts at 1 and is incremented before
            // use.
            protocolId = m_nextId.incrementAndGet();
        }
        else
        {
            if (!attr.containsKey(":protocol-id"))
            {
                throw new RuntimeException("Protocol attributes must contain protocol id.");
            }
            // A value that is not a decimal long throws NumberFormatException.
            protocolId = Long.parseLong(attr.get(":protocol-id"));
        }
        return protocolId;
    }

    /**
     * Close a protocol.
     *
     * @param protocolId The id of the protocol to close.
     * @throws Exception
     */
    void closeProtocol(long protocolId) throws Exception
    {
        // The protocol is removed before close, so one whose close throws is still gone from the
        // pool.
        Protocol protocol = m_protocols.remove(protocolId);
        if (protocol != null)
        {
            protocol.close();
        }
        m_locks.remove(protocolId);
    }

    /**
     * Remove an orphaned protocol from the pool.  For use in cases which don't
     * allow the normal closeProtocol().
     *
     * @param protocolId The id of the orphaned protocol to remove
     */
    void orphan(long protocolId)
    {
        // The protocol is dropped without calling close. The counter only grows, so it reports the
        // total orphaned so far.
        m_protocols.remove(protocolId);
        m_locks.remove(protocolId);
        long count = m_countOrphaned.incrementAndGet();
        LOGGER.warn("Orphan connection count: {}", count);
    }

    /**
     * Get a list of descriptions for all the protocols in the pool
     *
     * @return A list of description objects
     */
    List<ProtocolDescription> listProtocols()
    {
        List<ProtocolDescription> descriptions = new ArrayList<>();

        synchronized(this)
        {
            for (Map.Entry<Long, Protocol> entry : m_protocols.entrySet())
            {
                // Only the id is reported, and the description text is always empty.
                ProtocolDescription description = new ProtocolDescription(
                        entry.getKey(), "");
                descriptions.add(description);
            }
        }

        return descriptions;
    }

    /**
     * Get a protocol from the pool by its Id
     *
     * @param protocolId a Protocol Id number
     * @return A Protocol from the pool corresponding to the given ID
     */
    Protocol getProtocol(long protocolId) throws Exception
    {
        Protocol protocol = m_protocols.get(protocolId);
        if (protocol == null)
        {
            // SQLState 01002 lets callers treat an unknown or orphaned id as a lost connection.
            throw new SQLException(
                    String.format("Protocol id %d not found", protocolId),
                    SQL_STATE_DISCONNECT);
        }
        return protocol;
    }

    /**
     * Attempt to acquire the lock for a given protocol
     *
     * @param protocolId the protocol to attempt to lock
     * @return true if the lock is now held by the current thread.  Locks should be
     *         released with the releaseProtocolLock method when the work for which they
     *         were acquired is complete.
     */
    boolean takeProtocolLock(long protocolId)
    {
        // A lock is created on demand, even for an id that is not in the pool. It lives until
        // closeProtocol or orphan removes it.
        ReentrantLock lock = m_locks.computeIfAbsent(
                protocolId,
                id -> new ReentrantLock());

        try
        {
            // Waits at most 50 ms. False means another thread holds the lock or the wait was
            // interrupted. The lock is reentrant, so each true result needs its own release.
            return lock.tryLock(50, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Releases a lock for the given protocol
     * @param protocolId the protocol to be unlocked
     */
    void releaseProtocolLock(long protocolId)
    {
        ReentrantLock lock = m_locks.get(protocolId);
        // An unknown id, or a thread that does not hold the lock, does nothing here instead of
        // throwing IllegalMonitorStateException. Each call drops one hold.
        if (null != lock && lock.isHeldByCurrentThread())
        {
            lock.unlock();
        }
    }

    /**
     * Gets the Total size of entries of the protocol pool
     *
     * @return Total number of protocols in the protocol pool
     */
    public long getSize()
    {
        return m_protocols.size();
    }
}
