package com.calrito.laddervpn.core.ipstack.header;

/**
 * View of an IPv4 header at m_Offset in m_Data, read and written in place.
 */
public class IPHeader {
    static final int OFFSET_VER_IHL = 0;
    static final int OFFSET_TLEN = 2;
    static final int OFFSET_PROTO = 9;
    static final int OFFSET_CRC = 10;
    static final int OFFSET_SRC_IP = 12;
    static final int OFFSET_DEST_IP = 16;

    public byte[] m_Data;
    public int m_Offset;

    public IPHeader(byte[] data, int offset) {
        this.m_Data = data;
        this.m_Offset = offset;
    }

    /**
     * In bytes: the IHL field times 4, e.g. 20 for a header without options.
     */
    public int getHeaderLength() {
        return (m_Data[m_Offset + OFFSET_VER_IHL] & 0x0F) * 4;
    }

    /**
     * Also sets the version nibble to 4.
     */
    public void setHeaderLength(int value) {
        m_Data[m_Offset + OFFSET_VER_IHL] = (byte) ((4 << 4) | (value / 4));
    }

    public int getTotalLength() {
        return CommonMethods.readShort(m_Data, m_Offset + OFFSET_TLEN) & 0xFFFF;
    }

    public void setTotalLength(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + OFFSET_TLEN, value);
    }

    /**
     * Bytes after the IP header: total length minus header length.
     */
    public int getDataLength() {
        return getTotalLength() - getHeaderLength();
    }

    public byte getProtocol() {
        return m_Data[m_Offset + OFFSET_PROTO];
    }

    public void setProtocol(byte value) {
        m_Data[m_Offset + OFFSET_PROTO] = value;
    }

    public int getSourceIP() {
        return CommonMethods.readInt(m_Data, m_Offset + OFFSET_SRC_IP);
    }

    public void setSourceIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + OFFSET_SRC_IP, value);
    }

    public int getDestinationIP() {
        return CommonMethods.readInt(m_Data, m_Offset + OFFSET_DEST_IP);
    }

    public void setDestinationIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + OFFSET_DEST_IP, value);
    }

    @Override
    public String toString() {
        return CommonMethods.ipIntToString(getSourceIP()) + "->" + CommonMethods.ipIntToString(getDestinationIP())
                + " Pro=" + (getProtocol() & 0xFF) + ",HLen=" + getHeaderLength() + ",TLen=" + getTotalLength();
    }
}
