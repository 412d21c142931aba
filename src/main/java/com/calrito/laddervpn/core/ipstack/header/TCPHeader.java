package com.calrito.laddervpn.core.ipstack.header;

/**
 * View of a TCP header at m_Offset in m_Data, read and written in place. Ports are signed
 * shorts; mask with & 0xFFFF for 0-65535.
 */
public class TCPHeader {
    static final int OFFSET_SRC_PORT = 0;
    static final int OFFSET_DEST_PORT = 2;
    static final int OFFSET_SEQ = 4;
    static final int OFFSET_ACK = 8;
    static final int OFFSET_LENRES = 12;
    static final int OFFSET_FLAG = 13;
    static final int OFFSET_WIN = 14;
    static final int OFFSET_CRC = 16;

    public byte[] m_Data;
    public int m_Offset;

    public TCPHeader(byte[] data, int offset) {
        this.m_Data = data;
        this.m_Offset = offset;
    }

    /**
     * In bytes: the data offset field times 4, e.g. 20 without options.
     */
    public int getHeaderLength() {
        return ((m_Data[m_Offset + OFFSET_LENRES] & 0xF0) >> 4) * 4;
    }

    public void setHeaderLength(int value) {
        m_Data[m_Offset + OFFSET_LENRES] = (byte) (((value / 4) << 4) | (m_Data[m_Offset + OFFSET_LENRES] & 0x0F));
    }

    /**
     * Index in m_Data where the payload starts: m_Offset plus the header length.
     */
    public int getDataOffset() {
        return m_Offset + getHeaderLength();
    }

    /**
     * Payload bytes of the segment that ip carries.
     */
    public int getDataSize(IPHeader ip) {
        return ip.getDataLength() - getHeaderLength();
    }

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
     * FIN 1, SYN 2, RST 4, PSH 8, ACK 0x10, URG 0x20.
     */
    public byte getFlags() {
        return m_Data[m_Offset + OFFSET_FLAG];
    }

    public void setFlags(byte value) {
        m_Data[m_Offset + OFFSET_FLAG] = value;
    }

    public int getSeqID() {
        return CommonMethods.readInt(m_Data, m_Offset + OFFSET_SEQ);
    }

    public void setSeqID(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + OFFSET_SEQ, value);
    }

    public int getAckID() {
        return CommonMethods.readInt(m_Data, m_Offset + OFFSET_ACK);
    }

    public void setAckID(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + OFFSET_ACK, value);
    }

    /**
     * Only the low 16 bits are kept, so -1 gives 65535.
     */
    public void setWindowSize(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + OFFSET_WIN, value);
    }

    @Override
    public String toString() {
        byte flags = getFlags();
        return ((flags & 2) != 0 ? "SYN " : "") + ((flags & 0x10) != 0 ? "ACK " : "") + ((flags & 8) != 0 ? "PSH " : "")
                + ((flags & 1) != 0 ? "FIN " : "") + ((flags & 4) != 0 ? "RST " : "")
                + (getSourcePort() & 0xFFFF) + "->" + (getDestinationPort() & 0xFFFF)
                + " seq=" + (getSeqID() & 0xFFFFFFFFL) + " ack=" + (getAckID() & 0xFFFFFFFFL);
    }
}
