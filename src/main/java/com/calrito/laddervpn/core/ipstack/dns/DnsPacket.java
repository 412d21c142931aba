package com.calrito.laddervpn.core.ipstack.dns;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A DNS message (RFC 1035): the 12-byte header, the questions and the answer records. FromBytes
 * reads the header and the questions only; answers are written for the replies this app builds.
 */
public class DnsPacket {
    public DnsHeader Header;
    public Question[] Questions;
    public Resource[] Resources = new Resource[0];
    /**
     * Bytes of the message: the buffer's limit when parsed, the bytes written by ToBytes.
     */
    public int Size;

    /**
     * Reads from the buffer's position. A message too short or malformed gives null.
     */
    public static DnsPacket FromBytes(ByteBuffer buffer) {
        try {
            DnsPacket packet = new DnsPacket();
            packet.Size = buffer.limit();
            packet.Header = DnsHeader.FromBytes(buffer);
            packet.Questions = new Question[packet.Header.QuestionCount & 0xFFFF];
            for (int i = 0; i < packet.Questions.length; i++) {
                packet.Questions[i] = Question.FromBytes(buffer);
            }
            return packet;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Writes header, questions and answers at the buffer's position; the header counts follow
     * the arrays, and the authority and additional sections are left out.
     */
    public void ToBytes(ByteBuffer buffer) {
        int start = buffer.position();
        Header.QuestionCount = (short) Questions.length;
        Header.AnswerCount = (short) Resources.length;
        Header.AuthorityCount = 0;
        Header.AdditionalCount = 0;
        Header.ToBytes(buffer);
        for (Question question : Questions) {
            question.ToBytes(buffer);
        }
        for (Resource resource : Resources) {
            resource.ToBytes(buffer);
        }
        Size = buffer.position() - start;
    }

    /**
     * Reads a name at the buffer's position and moves past it. Compression pointers count from
     * dnsHeaderOffset, the index of the message start in the backing array.
     */
    public static String ReadDomain(ByteBuffer buffer, int dnsHeaderOffset) {
        byte[] data = buffer.array();
        int pos = buffer.arrayOffset() + buffer.position();
        int end = -1;
        StringBuilder sb = new StringBuilder();
        int len;
        while ((len = data[pos++] & 0xFF) > 0) {
            if ((len & 0xC0) == 0xC0) {
                int target = dnsHeaderOffset + (((len & 0x3F) << 8) | (data[pos] & 0xFF));
                if (end < 0) {
                    end = pos + 1;
                }
                if (target >= pos - 1) {
                    // a pointer must lead back to an earlier name
                    throw new IllegalArgumentException("Bad DNS name pointer");
                }
                pos = target;
            } else {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                sb.append(new String(data, pos, len, StandardCharsets.ISO_8859_1));
                pos += len;
            }
        }
        buffer.position((end < 0 ? pos : end) - buffer.arrayOffset());
        return sb.toString();
    }

    /**
     * Writes a name as length-prefixed labels ending in a zero byte, without compression.
     */
    public static void WriteDomain(String domain, ByteBuffer buffer) {
        if (domain != null) {
            for (String label : domain.split("\\.")) {
                if (!label.isEmpty()) {
                    byte[] bytes = label.getBytes(StandardCharsets.ISO_8859_1);
                    buffer.put((byte) bytes.length);
                    buffer.put(bytes);
                }
            }
        }
        buffer.put((byte) 0);
    }

    public static class DnsHeader {
        public short ID;
        public short Flags;
        public short QuestionCount;
        public short AnswerCount;
        public short AuthorityCount;
        public short AdditionalCount;

        public static DnsHeader FromBytes(ByteBuffer buffer) {
            DnsHeader header = new DnsHeader();
            header.ID = buffer.getShort();
            header.Flags = buffer.getShort();
            header.QuestionCount = buffer.getShort();
            header.AnswerCount = buffer.getShort();
            header.AuthorityCount = buffer.getShort();
            header.AdditionalCount = buffer.getShort();
            return header;
        }

        public void ToBytes(ByteBuffer buffer) {
            buffer.putShort(ID);
            buffer.putShort(Flags);
            buffer.putShort(QuestionCount);
            buffer.putShort(AnswerCount);
            buffer.putShort(AuthorityCount);
            buffer.putShort(AdditionalCount);
        }
    }

    /**
     * A resource record, e.g. an A answer: Type 1, Class 1 and the four address bytes as Data.
     */
    public static class Resource {
        public String Domain;
        public short Type;
        public short Class;
        public int TTL;
        public byte[] Data;

        public void ToBytes(ByteBuffer buffer) {
            WriteDomain(Domain, buffer);
            buffer.putShort(Type);
            buffer.putShort(Class);
            buffer.putInt(TTL);
            buffer.putShort((short) Data.length);
            buffer.put(Data);
        }
    }
}
