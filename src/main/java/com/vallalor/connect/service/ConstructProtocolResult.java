/*
 * Holds what constructing a protocol reports, namely server and driver versions, extra
 * information, driver name and numeric protocol id, in final fields that the constructor sets once
 * and the getters return unchanged.
 */
package com.vallalor.connect.service;

/**
 * What constructProtocol reports about a new protocol.
 */
public class ConstructProtocolResult
{
    private final String m_serverVersion;
    private final String m_driverVersion;
    private final String m_extraInfo;
    private final String m_driverName;
    private final long m_protocolId;

    /**
     * The four string parameters are positional and share one type, so passing them in the wrong
     * order still compiles; nothing checks any argument for null.
     */
    public ConstructProtocolResult(String serverVersion, String driverVersion, String extraInfo,
                                   String driverName, long protocolId)
    {
        m_serverVersion = serverVersion;
        m_driverVersion = driverVersion;
        m_extraInfo = extraInfo;
        m_driverName = driverName;
        m_protocolId = protocolId;
    }

    public String getServerVersion()
    {
        return m_serverVersion;
    }

    public String getDriverVersion()
    {
        return m_driverVersion;
    }

    public String getExtraInfo()
    {
        return m_extraInfo;
    }

    public String getDriverName()
    {
        return m_driverName;
    }

    public long getProtocolId()
    {
        return m_protocolId;
    }
}
