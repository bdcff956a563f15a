/*
 * Immutable pair of a protocol id and its description, both set in the constructor and returned
 * unchanged by the getters; a null description is stored as given.
 */
package com.vallalor.connect.service;

public class ProtocolDescription
{
    private final long m_protocolId;
    private final String m_description;

    public ProtocolDescription(long protocolId, String description)
    {
        m_protocolId = protocolId;
        m_description = description;
    }

    public long getProtocolId()
    {
        return m_protocolId;
    }

    public String getDescription()
    {
        return m_description;
    }
}
