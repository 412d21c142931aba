package com.calrito.laddervpn.core.ipstack.header;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address conversions and the one's-complement checksums of IPv4 (RFC 791), TCP (RFC 793) and
 * UDP (RFC 768). Addresses are ints in network order, e.g. 10.0.0.2 is 0x0A000002.
 */
public class CommonMethods {

    public static int ipStringToInt(String ip) {
        String[] parts = ip.split("\\.");
        return (Integer.parseInt(parts[0]) << 24) | (Integer.parseInt(parts[1]) << 16)
                | (Integer.parseInt(parts[2]) << 8) | Integer.parseInt(parts[3]);
    }

    public static String ipIntToString(int ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static Inet4Address ipIntToInet4Address(int ip) {
        byte[] bytes = {(byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip};
        try {
            return (Inet4Address) InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // only thrown for a length other than 4 or 16
            return null;
        }
    }

    /**
     * Writes the header checksum of ip, computed over its getHeaderLength() bytes.
     */
    public static void ComputeIPChecksum(IPHeader ip) {
        int offset = ip.m_Offset + IPHeader.OFFSET_CRC;
        writeShort(ip.m_Data, offset, 0);
        writeShort(ip.m_Data, offset, checksum(0, ip.m_Data, ip.m_Offset, ip.getHeaderLength()));
    }

    /**
     * Writes the TCP checksum (pseudo header and the ip.getDataLength() bytes of the segment). The
     * IP checksum is refreshed first, since a caller that rewrote the addresses needs both.
     */
    public static void ComputeTCPChecksum(IPHeader ip, TCPHeader tcp) {
        ComputeIPChecksum(ip);
        int offset = tcp.m_Offset + TCPHeader.OFFSET_CRC;
        writeShort(tcp.m_Data, offset, 0);
        writeShort(tcp.m_Data, offset, checksum(pseudoHeaderSum(ip), tcp.m_Data, tcp.m_Offset, ip.getDataLength()));
    }

    /**
     * Writes the UDP checksum the same way; a computed 0 is sent as 0xFFFF, as 0 means none.
     */
    public static void ComputeUDPChecksum(IPHeader ip, UDPHeader udp) {
        ComputeIPChecksum(ip);
        int offset = udp.m_Offset + UDPHeader.OFFSET_CRC;
        writeShort(udp.m_Data, offset, 0);
        int crc = checksum(pseudoHeaderSum(ip), udp.m_Data, udp.m_Offset, ip.getDataLength());
        writeShort(udp.m_Data, offset, crc == 0 ? 0xFFFF : crc);
    }

    private static long pseudoHeaderSum(IPHeader ip) {
        int src = ip.getSourceIP();
        int dst = ip.getDestinationIP();
        return ((src >>> 16) & 0xFFFF) + (src & 0xFFFF) + ((dst >>> 16) & 0xFFFF) + (dst & 0xFFFF)
                + (ip.getProtocol() & 0xFF) + ip.getDataLength();
    }

    private static int checksum(long sum, byte[] data, int offset, int len) {
        for (; len > 1; offset += 2, len -= 2) {
            sum += readShort(data, offset) & 0xFFFF;
        }
        if (len > 0) {
            sum += (data[offset] & 0xFF) << 8;
        }
        while ((sum >> 16) > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) ~sum & 0xFFFF;
    }

    static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    static void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }
}
