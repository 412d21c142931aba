/*
 * Reads one DNS question entry (domain, type and class) from a ByteBuffer or writes it to one,
 * recording its start offset and byte length.
 */
package com.calrito.laddervpn.core.ipstack.dns;

import java.nio.ByteBuffer;

public class Question {
    public String Domain;
    public short Type;
    public short Class;
    private int offset;
    private int length;

    public static Question FromBytes(ByteBuffer buffer) {//从buffer读取DNS问题数据，然后按网络字节序解析它。
        Question q = new Question();
        // This offset counts from the start of the backing array, because it includes arrayOffset.
        q.offset = buffer.arrayOffset() + buffer.position();
        q.Domain = DnsPacket.ReadDomain(buffer, buffer.arrayOffset());
        q.Type = buffer.getShort();
        q.Class = buffer.getShort();
        // The length covers the encoded domain plus 4 bytes for the two shorts.
        q.length = buffer.arrayOffset() + buffer.position() - q.offset;
        return q;
    }

    public int Length() {
        return this.length;
    }

    public int Offset() {
        return this.offset;
    }

    public void ToBytes(ByteBuffer buffer) {//把DNS数据包中的问题部分序列化到一个ByteBuffer中。它记录了问题部分在DNS数据包中的偏移量，
        //并将问题数据按照网络字节序写入buffer，同时记录了序列化后的长度。
        this.offset = buffer.position();
        DnsPacket.WriteDomain(Domain, buffer);
        buffer.putShort(Type);
        buffer.putShort(Class);
        this.length = buffer.position() - this.offset;
    }
}
