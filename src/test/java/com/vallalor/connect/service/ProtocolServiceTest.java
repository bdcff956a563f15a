/*
 * Exercises ProtocolService against in-memory H2 databases. A protocol is built with a chosen id,
 * a query runs under a job id, and results are pulled as numbered blocks through fetchResults. The
 * tests cover block order and caching, closing by job, deflated query text, meters, the pool and
 * its per-protocol lock, and a close that fails because the database vanished.
 */
package com.vallalor.connect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.data.generated.DataStream;
import com.google.protobuf.ByteString;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage;

import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class ProtocolServiceTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its last connection closes, so
     * tables created through one protocol persist.
     */
    private static final String URL = "jdbc:h2:mem:service;DB_CLOSE_DELAY=-1";

    /**
     * JUnit makes a new instance per test method, so each test starts with an empty service.
     */
    private final ProtocolService m_service = new ProtocolService();

    /**
     * Later tests address protocols by the literal id passed as :protocol-id, relying on the
     * returned id matching it.
     */
    private long construct(long protocolId, String url) throws Exception
    {
        return m_service.constructProtocol(ProtocolServiceProtos.ProtocolType.JDBC, url, Map.of(),
                Map.of(":protocol-id", Long.toString(protocolId))).getProtocolId();
    }

    private void run(long protocolId, String query, long jobId) throws Exception
    {
        // Plain-text form of runQuery: no compressed payload and an uncompressed length of 0.
        m_service.runQuery(protocolId, query, DataStream.Row.getDefaultInstance(), jobId, List.of(),
                ByteString.EMPTY, 0);
    }

    private static long sum(TuplesMessage message)
    {
        return message.getBlock().getRowsList().stream().mapToLong(r -> r.getValues(0).getLongValue()).sum();
    }

    @Test
    void fetchesEveryBlockInOrder() throws Exception
    {
        long id = construct(1, URL);
        run(id, "SELECT X FROM SYSTEM_RANGE(1, 1200)", 10);

        TuplesMessage message = m_service.fetchResults(id, 1);
        assertEquals(1, message.getMetadata().getColumnMetadataCount());
        assertTrue(message.getMoreData());
        // Repeating the last fetch number returns the same message object, while skipping ahead to
        // 3 fails.
        assertSame(message, m_service.fetchResults(id, 1));
        assertThrows(SQLException.class, () -> m_service.fetchResults(id, 3));

        long rows = message.getBlock().getRowsCount();
        long total = sum(message);
        // Fetch numbers continue from 2 until a block reports no more data; only the first block
        // carries metadata.
        for (long fetch = 2; message.getMoreData(); fetch++)
        {
            message = m_service.fetchResults(id, fetch);
            assertFalse(message.hasMetadata());
            rows += message.getBlock().getRowsCount();
            total += sum(message);
        }
        assertEquals(1200, rows);
        // 1 + 2 + ... + 1200 = 720600, so every row arrived exactly once across the blocks.
        assertEquals(1200 * 1201 / 2, total);
    }

    @Test
    void closeQueryEndsOnlyItsOwnJob() throws Exception
    {
        long id = construct(2, URL);
        run(id, "SELECT 1", 20);

        // Job 21 does not match the running job 20, so the query stays open and fetch 1 still
        // returns its row.
        m_service.closeQuery(id, Optional.of(21L));
        assertEquals(1, m_service.fetchResults(id, 1).getBlock().getRowsCount());

        m_service.closeQuery(id, Optional.of(20L));
        assertThrows(SQLException.class, () -> m_service.fetchResults(id, 2));
    }

    @Test
    void runsACompressedQuery() throws Exception
    {
        long id = construct(3, URL);
        byte[] query = "SELECT 42".getBytes("UTF-8");
        Deflater deflater = new Deflater();
        deflater.setInput(query);
        deflater.finish();
        byte[] buffer = new byte[100];
        // The 9 bytes of SELECT 42 are deflated into buffer; length is the compressed size, and
        // query.length is passed as the expected uncompressed size with empty query text.
        int length = deflater.deflate(buffer);

        m_service.runQuery(id, "", DataStream.Row.getDefaultInstance(), 30, List.of(),
                ByteString.copyFrom(buffer, 0, length), query.length);
        assertEquals(42, sum(m_service.fetchResults(id, 1)));

        assertThrows(DataFormatException.class, () -> ProtocolService.uncompress(ByteString.EMPTY, 10));
    }

    @Test
    void keepsThePoolItsLocksAndMeters() throws Exception
    {
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        // Meters are registered before any protocol exists, yet later reads show current sizes, so
        // the gauges track live values.
        m_service.registerMeters(registry, Tags.of("service", "test"));
        construct(4, URL);
        construct(5, URL);
        run(4, "CREATE TABLE POOLED(X INT)", 39);
        run(4, "SELECT 1", 40);
        m_service.startInsertData(4, "INSERT INTO POOLED VALUES (?)", ByteString.EMPTY, 0);

        assertEquals(2, m_service.listProtocols().size());
        assertEquals(2, registry.get("javaprotocolservice.protocolpool.size").gauge().value());
        assertEquals(1, registry.get("javaprotocolservice.activequeries.size").gauge().value());
        assertEquals(1, registry.get("javaprotocolservice.datainserters.size").gauge().value());

        assertTrue(m_service.takeProtocolLock(4));
        // Another thread cannot take a held lock and gets false back; once released, it succeeds.
        assertFalse(CompletableFuture.supplyAsync(() -> m_service.takeProtocolLock(4)).get());
        m_service.releaseProtocolLock(4);
        assertTrue(CompletableFuture.supplyAsync(() -> m_service.takeProtocolLock(4)).get());

        // Closing the protocol ends its insert too
        m_service.closeProtocol(4);
        assertEquals(0, registry.get("javaprotocolservice.activequeries.size").gauge().value());
        assertEquals(0, registry.get("javaprotocolservice.datainserters.size").gauge().value());
        assertEquals(List.of(5L), m_service.listProtocols().stream().map(ProtocolDescription::getProtocolId).toList());
        // A closed protocol id is no longer known, so checking it throws, while protocol 5 still
        // reports a live connection.
        assertThrows(SQLException.class, () -> m_service.checkConnectionState(4));
        assertTrue(m_service.checkConnectionState(5));
    }

    @Test
    void aFailingCloseOrphansTheProtocol() throws Exception
    {
        // A separate database name, so shutting it down leaves the one shared by the other tests
        // intact.
        String url = "jdbc:h2:mem:orphan;DB_CLOSE_DELAY=-1";
        long id = construct(6, url);
        run(id, "SELECT X FROM SYSTEM_RANGE(1, 10)", 60);
        // A second connection shuts the database down beneath the protocol's own connection.
        try (Connection connection = DriverManager.getConnection(url))
        {
            connection.createStatement().execute("SHUTDOWN");
        }

        assertThrows(Exception.class, () -> m_service.closeQuery(id, Optional.empty()));
        // Although closeQuery failed, the protocol is no longer known to the service.
        assertThrows(SQLException.class, () -> m_service.checkConnectionState(id));
    }
}
