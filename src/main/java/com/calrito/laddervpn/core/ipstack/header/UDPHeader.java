/*
 * Reads and writes the ports and length of a UDP header in place in a shared byte array. The DNS
 * proxy swaps the ports and sets the length when it turns a query into its reply, and
 * CommonMethods writes the checksum at OFFSET_CRC.
 */
package com.calrito.laddervpn.core.ipstack.header;

/**
 * View of a UDP header at m_Offset in m_Data, read and written in place.
 */
public class UDPHeader {
    static final int OFFSET_SRC_PORT = 0;
    static final int OFFSET_DEST_PORT = 2;
    static final int OFFSET_TLEN = 4;
    static final int OFFSET_CRC = 6;

    public byte[] m_Data;
    public int m_Offset;

    public UDPHeader(byte[] data, int offset) {
        this.m_Data = data;
        this.m_Offset = offset;
    }

    /**
     * A signed short; mask it with & 0xFFFF to get 0-65535.
     */
    public short getSourcePort() {
        return CommonMethods.readShort(m_Data, m_Offset + OFFSET_SRC_PORT);
    }

    public void setSourcePort(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + OFFSET_SRC_PORT, value);
    }

    public short getDestinationPort() {
        return CommonMethods.readShort(m_Data, m_Offset + OFFSET_DEST_PORT);
    }

    public void setDestinationPort(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + OFFSET_DEST_PORT, value);
    }

    /**
     * Header plus payload, in bytes.
     */
    public void setTotalLength(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + OFFSET_TLEN, value);
    }
}
