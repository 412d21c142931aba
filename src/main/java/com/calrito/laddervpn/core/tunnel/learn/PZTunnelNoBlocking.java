/*
 * Bridges one TCP connection seen on the VPN interface to a real non-blocking socket. sendData
 * takes each raw IP/TCP packet from the client, answers handshake and close segments itself, and
 * queues copies of the payload for the server. open starts a thread per tunnel whose selector loop
 * in run connects, drains the queue in handleWrite and, in handleRead, wraps each server reply
 * into a hand-built IP/TCP packet sent back through the VPN service. The latest client packet in
 * packetBuffer is shared state: replies built in sendData and in handleRead both take addresses,
 * ports and sequence numbers from it. open must run before any sendData call that reaches its
 * final selector wakeup.
 */
package com.calrito.laddervpn.core.tunnel.learn;

import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.core.ipstack.header.CommonMethods;
import com.calrito.laddervpn.core.ipstack.header.IPHeader;
import com.calrito.laddervpn.core.ipstack.header.TCPHeader;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.core.pac.RuleManager;
import com.calrito.laddervpn.core.utils.HttpHostHeaderParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PZTunnelNoBlocking implements Runnable {

    /**
     * The outbound socket to destinationAddress, created in open and registered with selector for
     * the tunnel thread.
     */
    private SocketChannel innerChannel;
    private InetSocketAddress destinationAddress;
    private Selector selector;

    private boolean closeChannel;
    /**
     * Set only at construction and by refresh; sendData and the selector loop do not update it.
     */
    private long lastActiveTime;
    private long uniqueIdentifier;

    private int sourceIP;
    private int sourcePort;
    private int destinationIP;
    private int destinationPort;

    /**
     * Holds the most recent client packet, copied in by sendData, which rejects packets above
     * 20000 bytes.
     */
    private final byte[] packetBuffer;
    /**
     * ipHeader reads packetBuffer from offset 0 and tcpHeader from a fixed offset 20, so the TCP
     * fields are read as if the IP header is 20 bytes long.
     */
    private final IPHeader ipHeader;
    private final TCPHeader tcpHeader;

    /**
     * Payload copies are added by sendData on the caller's thread and drained by handleWrite on
     * the tunnel thread, hence a concurrent queue; a head buffer that was only partly written
     * keeps its position.
     */
    private final ConcurrentLinkedQueue<ByteBuffer> packetQueue;

    private int packetSent;
    private int bytesSent;
    /**
     * Set when the client sends a bare FIN; it moves a later bare ACK from isThirdHandshake to
     * isClientGoodbyeLastHandshake.
     */
    private boolean sentFIN;
    private int clientSeqId, monitorSeqId;
    /**
     * Empty until the first data packet yields an HTTP Host value.
     */
    private String remoteHost;

    public PZTunnelNoBlocking(int sourceIP, int sourcePort, int destinationIP, int destinationPort) {
        this.sourceIP = sourceIP;
        this.sourcePort = sourcePort;
        this.closeChannel = false;
        this.destinationIP = destinationIP;
        this.destinationPort = destinationPort;
        this.uniqueIdentifier = generateUniqueIdentifier(sourceIP, sourcePort, destinationIP, destinationPort);
        this.packetQueue = new ConcurrentLinkedQueue<>();
        // Masking turns a port held as a sign-extended 16-bit value back into 0..65535; for
        // example, -1 becomes 65535.
        this.destinationAddress = new InetSocketAddress(CommonMethods.ipIntToInet4Address(destinationIP), destinationPort & 0xFFFF);
        this.lastActiveTime = System.currentTimeMillis();
        this.packetSent = 0;
        this.bytesSent = 0;
        this.sentFIN = false;
        this.remoteHost = "";

        // 20000 bytes is the largest packet sendData accepts.
        this.packetBuffer = new byte[20000];
        this.ipHeader = new IPHeader(packetBuffer, 0);
        this.tcpHeader = new TCPHeader(packetBuffer, 20);

        // Initial sequence number used in every SYN-ACK this tunnel sends.
        // handleRead advances it by each chunk sent: monitorSeqId + 1 is the next byte's seq.
        this.monitorSeqId = 2000;
    }

    /**
     * Builds a 40-byte IP header for a reply with no payload: addresses are swapped from the last
     * client packet, protocol 6 is TCP, and the total length of 40 leaves room for the 20-byte TCP
     * header that createTCPHeader writes after it.
     */
    private IPHeader createIPHeader() {
        byte[] buffer = new byte[40];
        IPHeader newIP = new IPHeader(buffer, 0);
        newIP.setSourceIP(ipHeader.getDestinationIP());
        newIP.setDestinationIP(ipHeader.getSourceIP());
        newIP.setProtocol((byte) 6);
        newIP.setHeaderLength(20);
        newIP.setTotalLength(20 + 20);
        return newIP;
    }

    /**
     * Writes the reply TCP header into the same buffer right after the IP header, with ports
     * swapped. For a new session the flags argument is ignored, SYN|ACK is sent and seq is
     * monitorSeqId; otherwise seq is the client's ack number, the next byte the client expects.
     * The ack is the client's seq plus one, consuming its SYN or FIN: a SYN with seq 100 gets ack
     * 101.
     */
    private TCPHeader createTCPHeader(IPHeader newIP, byte flags, boolean isNewSession) {
        TCPHeader newTCP = new TCPHeader(newIP.m_Data, newIP.getHeaderLength());
        newTCP.setSourcePort(tcpHeader.getDestinationPort());
        newTCP.setDestinationPort(tcpHeader.getSourcePort());
        if (isNewSession) {
            newTCP.setSeqID(monitorSeqId);
        } else {
            newTCP.setSeqID(tcpHeader.getAckID());
        }
        newTCP.setAckID(tcpHeader.getSeqID() + 1);

        // 7. SYN and ACK flags
        newTCP.setFlags(isNewSession ? (byte) (2 | 0x10) : flags);
        newTCP.setWindowSize(65535);
        newTCP.setHeaderLength(20);
        // 10. Compute TCP checksum
        CommonMethods.ComputeTCPChecksum(newIP, newTCP);
        return newTCP;
    }

    /**
     * 96 bits of fields do not fit in a long: the source IP is shifted out again, and the value
     * holds destination IP (high 32 bits), source port and destination port (16 bits each).
     */
    public static long generateUniqueIdentifier(int sourceIP, int sourcePort, int destinationIP, int destinationPort) {
        // Example: source port 1234 (0x04D2) and destination port 80 (0x50) make the low 32 bits
        // 0x04D20050, and the destination IP fills the high 32 bits.
        long identifier = 0;
        identifier = (identifier << 32) | (sourceIP & 0xFFFFFFFFL);
        identifier = (identifier << 32) | (destinationIP & 0xFFFFFFFFL);
        identifier = (identifier << 16) | (sourcePort & 0xFFFF);
        identifier = (identifier << 16) | (destinationPort & 0xFFFF);
        return identifier;
    }

    // 内部连接 handleConnect
    private void handleConnect(SelectionKey key) throws IOException {
        // finishConnect returns false while the connection is still pending, leaving OP_CONNECT
        // armed for another round; a refused connection throws instead, which ends run and closes
        // the tunnel.
        if (innerChannel.finishConnect()) {
            PZLogger.info("Connected to server. %s", this);
            // Interest is replaced rather than added to, so the next events write payloads already
            // queued; handleWrite switches to OP_READ later.
            key.interestOps(SelectionKey.OP_WRITE);
        }
    }

    // 内部连接 handleRead
    private void handleRead(SelectionKey key) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(20000);
        // At most 20000 bytes are taken per read; a longer reply arrives over several OP_READ
        // rounds, each sent as its own packet.
        int bytesRead = innerChannel.read(buffer);
        // -1 means the server closed its side: the packet below then carries no data but FIN, and
        // the tunnel closes.
        PZLogger.info("handleRead. %s", this);

        // 新变量来保存数据
        buffer.flip();
        byte[] newData = new byte[buffer.remaining()];
        buffer.get(newData); // 将Buffer中的数据复制到新的字节数组中

        // 增加新的数据包
        int newPacketLength = ipHeader.getHeaderLength() + tcpHeader.getHeaderLength() + newData.length;
        byte[] newPacket = new byte[newPacketLength];

        IPHeader newIP = new IPHeader(newPacket, 0);
        TCPHeader newTCP = new TCPHeader(newPacket, ipHeader.getHeaderLength());

        // 1. SourceIP Destination IP Exchanged
        newIP.setSourceIP(ipHeader.getDestinationIP());
        newIP.setDestinationIP(ipHeader.getSourceIP());
        newIP.setProtocol((byte) 6);
        newIP.setHeaderLength(ipHeader.getHeaderLength());
        newIP.setTotalLength(ipHeader.getHeaderLength() + tcpHeader.getHeaderLength() + newData.length);

        // 2. SourcePort Destination Port Exchanged
        newTCP.setSourcePort(tcpHeader.getDestinationPort());
        newTCP.setDestinationPort(tcpHeader.getSourcePort());

        // Example: from the initial 2000, a 500-byte chunk goes out with seq 2001 and leaves
        // monitorSeqId at 2500, so the next chunk gets seq 2501.
        newTCP.setSeqID(monitorSeqId + 1);
        // Acknowledges the whole payload of the last client packet: seq 5000 carrying 300 data
        // bytes gives ack 5300.
        newTCP.setAckID(tcpHeader.getSeqID() + tcpHeader.getDataSize(ipHeader));
        monitorSeqId += newData.length;

        // 7. ACK PUSH flags, or ACK FIN when the server closed
        newTCP.setFlags((byte) (bytesRead == -1 ? 16 | 1 : 16 | 8));
        newTCP.setHeaderLength(tcpHeader.getHeaderLength());
        newTCP.setWindowSize(-1); // max


        // The payload is copied in before the checksum below, because the checksum covers it.
        System.arraycopy(newData, 0,
                newPacket,ipHeader.getHeaderLength() + tcpHeader.getHeaderLength(),
                newData.length);

        // 10. Compute TCP checksum
        CommonMethods.ComputeTCPChecksum(newIP, newTCP);

        // 11. Send to VPN
        LadderVPNService.Instance.sendTCPPacket(newIP, newTCP);

        // new String decodes with the platform charset; it is used for logging only.
        PZLogger.info("Received from server: " + new String(buffer.array(), 0, buffer.limit()));
        // The FIN packet has already gone out before the channel and selector close; close also
        // makes run leave its loop.
        if (bytesRead == -1) {
            close();
            PZLogger.info("Connection closed by server. %s", this);
        }

    }

    // 内部连接 handleWrite
    private void handleWrite(SelectionKey key) throws IOException {
        PZLogger.info("handleWrite. %s", this);

        while (true) {
            // Peeked rather than polled, so a packet that is only partly written stays first and
            // the order is kept.
            ByteBuffer packet = packetQueue.peek();
            if (packet == null) {
                break; // 释放
            }

            // 记录初始状态
            int initialPosition = packet.position();
            int initialLimit = packet.limit();

            String packetData;
            try {
                byte[] dataBytes = new byte[packet.remaining()];
                // mark and reset copy the bytes for the log without moving the position, so the
                // write below still starts at the unsent part.
                packet.mark();
                packet.get(dataBytes);
                packet.reset(); // 恢复到原始状态

                packetData = new String(dataBytes, "UTF-8");
            } catch (Exception e) {
                packetData = "[Unable to decode packet to string]";
            }

            PZLogger.debug("Writing data to server: Position=%d, Limit=%d, Data=%s",
                    initialPosition,
                    initialLimit,
                    packetData);

            // A non-blocking write may take only part of the buffer, and it advances the buffer's
            // position by the amount taken.
            innerChannel.write(packet); // 发送数据包到服务器
            // 检查数据包是否完全写入
            if (packet.hasRemaining()) {
                // The unsent rest stays at the head of the queue and waits for the next OP_WRITE.
                PZLogger.debug("Partial write. Remaining data: %d bytes", packet.remaining());
                break; // 退出循环，等待下次 OP_WRITE 事件继续发送
            } else {
                packetQueue.poll();
                PZLogger.debug("Write complete for current packet. Position=%d, Limit=%d",
                        packet.position(),
                        packet.limit());
            }
        }

        if (packetQueue.isEmpty()) {
            // Replacing the interest set drops OP_WRITE; run adds it back once the queue is
            // non-empty again.
            key.interestOps(SelectionKey.OP_READ);
            PZLogger.info("All data written. Switching to OP_READ.");
        }

    }

    // 客户端第一次握手 C > S
    private boolean isClientGoodbyeFirstHandshake(TCPHeader tcpHeader, int tcpDataSize) {
        // 发送 FIN，带或不带 ACK
        byte tcpHeaderFlags = tcpHeader.getFlags();
        // The ACK bit is not checked, so FIN and FIN|ACK both match; a FIN that carries data does
        // not match and goes to the data branch in sendData.
        boolean noData = tcpDataSize == 0;
        boolean isFIN = (tcpHeaderFlags & 1) == 1;

        return noData && isFIN;
    }

    // 客户端最后一次握手 S > C
    private boolean isClientGoodbyeLastHandshake(TCPHeader tcpHeader, int tcpDataSize) {
        // 发送 ACK，不带 FIN
        byte tcpHeaderFlags = tcpHeader.getFlags();
        // A bare ACK counts as the last goodbye step only once sentFIN is set.
        boolean ackFlag = (tcpHeaderFlags & 0x10) == 16;
        boolean noData = tcpDataSize == 0;
        boolean notFIN = (tcpHeaderFlags & 1) == 0;

        return ackFlag && noData && notFIN && sentFIN;
    }

    //  客户端是否开始了创建连接 C > S
    private boolean isFirstHandshake(TCPHeader tcpHeader) {
        // 发送 SYN
        byte tcpHeaderFlags = tcpHeader.getFlags();
        // Flags 0x02 match here, while a SYN-ACK with flags 0x12 does not.
        boolean synFlag = (tcpHeaderFlags & 2) == 2;
        boolean notACK = (tcpHeaderFlags & 0x10) == 0;

        return synFlag && notACK;
    }

    // header是否为握手包
    private boolean isHandshakePacket(TCPHeader tcpHeader) {
        // 检查是否带 SYN
        boolean isSyn = (tcpHeader.getFlags() & 2) == 2;
        // 检查是否带 ACK
        boolean isAck = (tcpHeader.getFlags() & 0x10) == 16;
        // True when either bit is set, so flags 0x18 (ACK|PSH) also match.
        return isSyn || isAck;
    }

    // 客户端第三次握手 C > S
    // 须有ACK标志，不许有SYN和FIN标志，并且不可携带有效数据
    private boolean isThirdHandshake(TCPHeader tcpHeader, int tcpDataSize) {
        // 发送是 ACK not SYN
        byte tcpHeaderFlags = tcpHeader.getFlags();
        boolean ackFlag = (tcpHeaderFlags & 0x10) == 16;
        boolean notSYN = (tcpHeaderFlags & 2) == 0;
        boolean noData = tcpDataSize == 0;
        boolean notFIN = (tcpHeaderFlags & 1) == 0;

        // Any bare ACK before a client FIN matches, including ones that only acknowledge server
        // data; sendData ignores them all.
        return ackFlag && notSYN && noData && notFIN && !sentFIN;
    }

    // unique id -> 按 32/16/16 位拆分; the source IP is not held, 0 stands for it
    public static int[] parseUniqueIdentifier(long uniqueIdentifier) {
        // Example: low 32 bits of 0x04D20050 give source port 1234 and destination port 80, and
        // the cast to int keeps exactly the high 32 bits as the destination IP.
        return new int[]{
                0,
                (int) (uniqueIdentifier >> 16 & 0xFFFFL),
                (int) (uniqueIdentifier >> 32),
                (int) (uniqueIdentifier & 0xFFFFL)
        };
    }

    // 提取数据 发送到
    private void sendPayload() {
        // 获取 IP 头长度
        int ipHeaderLength = ipHeader.getHeaderLength();
        // 获取 TCP 头长度
        int tcpHeaderLength = tcpHeader.getHeaderLength();

        // 计算 payloadStart 和 payloadLength
        int payloadStart = ipHeader.m_Offset + ipHeaderLength + tcpHeaderLength;
        int payloadLength = ipHeader.getTotalLength() - ipHeaderLength - tcpHeaderLength;

        // 检查计算结果
        if (payloadLength <= 0 || payloadStart < 0 || payloadStart > packetBuffer.length - payloadLength) {
            PZLogger.info("PZTunnel Payload has problem. payloadLength=%d", payloadLength);
            return;
        }

        // The payload is copied out because the next sendData overwrites packetBuffer while this
        // buffer may still be waiting in the queue.
        packetQueue.offer(ByteBuffer.wrap(Arrays.copyOfRange(packetBuffer, payloadStart, payloadStart + payloadLength)));
    }

    private void writeMonitorFINToTun() {

    }

    // 发送 ( S > C )
    private void writeSynAckToTun() {
        // Numbered from monitorSeqId and the client's SYN seq; no socket work happens here.
        IPHeader newIP = createIPHeader();
        byte flags = (byte) (2 | 0x10);
        TCPHeader newTCP = createTCPHeader(newIP, flags, true);
        PZLogger.debug("writeSynAckToTun source=%s:%d destination=%s:%d TCP=%s",
                CommonMethods.ipIntToString(newIP.getSourceIP()),
                newTCP.getSourcePort() & 0xFFFF,
                CommonMethods.ipIntToString(newIP.getDestinationIP()),
                newTCP.getDestinationPort() & 0xFFFF,
                newTCP
        );
        LadderVPNService.Instance.sendTCPPacket(newIP, newTCP);
    }

    public void close() {
        // Setting the flag first lets run leave its loop, and closing the selector wakes a thread
        // blocked in select. The isOpen checks mean that a repeated call, such as the one in run's
        // finally, closes nothing twice.
        closeChannel = true;
        try {
            if (innerChannel != null && innerChannel.isOpen()) {
                innerChannel.close();
            }
            if (selector != null && selector.isOpen()) {
                selector.close();
            }
        } catch (IOException e) {
            PZLogger.error("Error closing resources: " + e.getMessage());
        } finally {
            closeChannel = true;
        }
    }

    // 获取 lastActiveTime
    public long getLastActiveTime() {
        return lastActiveTime;
    }

    // 获取 uniqueIdentifier
    public long getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    // 开启内部连接
    public void open() {
        if (destinationAddress != null) {
            try {
                selector = Selector.open();
                innerChannel = SocketChannel.open();
                LadderVPNService.Instance.protect(innerChannel.socket());
                // Non-blocking mode makes connect return at once; completion is reported through
                // OP_CONNECT to handleConnect.
                innerChannel.configureBlocking(false); // 非阻塞模式
                innerChannel.connect(destinationAddress);
                // Registration happens before the thread starts, so the first select in run
                // already watches the connect.
                innerChannel.register(selector, SelectionKey.OP_CONNECT);
                // Each tunnel gets its own thread running run; if any step above throws, close
                // releases what was opened.
                new Thread(this, "PZTunnelThread").start();
            } catch (Exception e) {
                PZLogger.error("Error in PZTunnel open: " + e.getMessage());
                close();
            }
        }
    }

    // lastActiveTime
    public void refresh() {
        this.lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void run() {
        try {
            while (!closeChannel) {
                // A payload that sendData queued after the queue was drained needs write interest
                // again.
                SelectionKey writeKey = innerChannel.keyFor(selector);
                if (!packetQueue.isEmpty() && writeKey != null && writeKey.isValid()) {
                    writeKey.interestOps(writeKey.interestOps() | SelectionKey.OP_WRITE);
                }
                // select blocks until an event or a wakeup from sendData; after a wakeup the loop
                // checks the queue again first.
                selector.select();
                Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    // Selected keys stay in the set until removed, so each one is removed before
                    // handling to keep it from being seen again.
                    keyIterator.remove();
                    if (!key.isValid()) {
                        continue;
                    }

                    // One handler runs per key per round, in connect, write, read order; a key
                    // ready for both writing and reading is written first.
                    if (key.isConnectable()) {
                        handleConnect(key);
                    } else if (key.isWritable()) {
                        handleWrite(key);
                    } else if (key.isReadable()) {
                        handleRead(key);
                    }
                }
            }
        } catch (IOException e) {
            PZLogger.error("Error in PZTunnel %s run: " + e.getMessage(), this);
        } finally {
            // An IOException from any handler ends the loop, and close runs on every exit.
            close();
        }
    }

    // 用于接收传入的 byte data 参数，以及 offset 参数。这个方法负责处理传入的字节数组，对其进行解析和处理。
    public void sendData(byte[] byteData, int offset) {
        // Counts every call, rejected packets included.
        packetSent++;

        // Null or oversized input is dropped; this check bounds the copy into packetBuffer.
        if (byteData == null || byteData.length > this.packetBuffer.length) {
            PZLogger.info("PZTunnel sendData packet too large. length=%d",
                    byteData == null ? -1 : byteData.length);
            return;
        }

        // From here on, ipHeader and tcpHeader read this packet, and handleRead on the tunnel
        // thread also builds its replies from it.
        System.arraycopy(byteData, 0, this.packetBuffer, 0, byteData.length);
        // The payload size is the IP data length minus the TCP header: a total of 60 with 20-byte
        // headers gives 20.
        int tcpDataSize = this.ipHeader.getDataLength() - this.tcpHeader.getHeaderLength();
        clientSeqId = this.tcpHeader.getSeqID();

        // 1. 客户端开始创建， C > S
        // 2. IPStack push by server S > C
        if (isFirstHandshake(this.tcpHeader)) {
            // The SYN is answered at once, and the method returns before the wakeup.
            writeSynAckToTun();
            return;
        } else if (isThirdHandshake(this.tcpHeader, tcpDataSize)) {
            // 3. isThirdHandshake 被动

            PZLogger.debug("isThirdHandshake source=%s:%d destination=%s:%d TCP=%s",
                    CommonMethods.ipIntToString(this.ipHeader.getSourceIP()),
                    this.tcpHeader.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(this.ipHeader.getDestinationIP()),
                    this.tcpHeader.getDestinationPort() & 0xFFFF,
                    this.tcpHeader
            );
            // Returns without a wakeup; nothing is sent for these ACKs.
            return;

        } else if (isClientGoodbyeFirstHandshake(this.tcpHeader, tcpDataSize)) {
            // 4. FIN & ACK > S   客户端要结束
            sentFIN = true;

            // 发送 ACK
            IPHeader newIP = createIPHeader();
            // The ACK takes its seq from the client's ack and its ack from the FIN's seq plus one.
            TCPHeader newTCP = createTCPHeader(newIP, (byte) 16, false);
            PZLogger.debug("isClientGoodbyeFirstHandshake host=%s source=%s:%d destination=%s:%d TCP=%s",
                    remoteHost,
                    CommonMethods.ipIntToString(newIP.getSourceIP()),
                    newTCP.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(newIP.getDestinationIP()),
                    newTCP.getDestinationPort() & 0xFFFF,
                    newTCP
            );
            LadderVPNService.Instance.sendTCPPacket(newIP, newTCP);

            // 发送 FIN
            IPHeader finIp = createIPHeader();
            // The FIN goes out with flag 1 alone and the same seq and ack as the ACK; the server
            // socket stays open until the client's final ACK.
            TCPHeader finTcp = createTCPHeader(finIp, (byte) 1, false);
            LadderVPNService.Instance.sendTCPPacket(finIp, finTcp);

        } else if (isClientGoodbyeLastHandshake(this.tcpHeader, tcpDataSize)) {
            PZLogger.debug("isClientGoodbyeLastHandshake host=%s source=%s:%d destination=%s:%d TCP=%s",
                    remoteHost,
                    CommonMethods.ipIntToString(this.ipHeader.getSourceIP()),
                    this.tcpHeader.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(this.ipHeader.getDestinationIP()),
                    this.tcpHeader.getDestinationPort() & 0xFFFF,
                    this.tcpHeader
            );

            if (sentFIN) {
                close();
            }
        } else {

            //5. Other cases
            if (tcpDataSize == 0) {
                PZLogger.info("PZTunnel sendData tcpDataSize=0.");
                return;
            }

            // 发送proxy信息保存
            if (bytesSent == 0 && tcpDataSize > 10) {
                int dataOffset = this.tcpHeader.m_Offset + this.tcpHeader.getHeaderLength();
                String host = HttpHostHeaderParser.parseHost(this.tcpHeader.m_Data, dataOffset, tcpDataSize);
                if (host != null) {
                    remoteHost = host;
                    // A host that needs a proxy leaves its payload unqueued and bytesSent at 0, so
                    // the next data packet is scanned again.
                    if (RuleManager.getInstance().needProxy(remoteHost, destinationIP)) {
                        PZLogger.debug("Need proxy skip for now : %s", remoteHost);
                        return;
                    }
                } else {
                    // Without a host, the payload is still forwarded.
                    PZLogger.debug("No host name found: %s", remoteHost);
                }

            }

            // 当其他包 通过tcp隧道发送数据
            PZLogger.debug("going to sendPayload host=%s source=%s:%d destination=%s:%d TCP=%s",
                    remoteHost,
                    CommonMethods.ipIntToString(this.ipHeader.getSourceIP()),
                    this.tcpHeader.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(this.ipHeader.getDestinationIP()),
                    this.tcpHeader.getDestinationPort() & 0xFFFF,
                    this.tcpHeader
            );

            sendPayload();

            // Any non-zero total stops the Host scan for later packets.
            bytesSent += tcpDataSize;
        }

        // The wakeup makes run loop again and re-arm OP_WRITE for the queued payload.
        this.selector.wakeup(); // 唤醒 Selector，以便处理相应的事件
    }

    // toString
    @Override
    public String toString() {
        // lastActive is printed as raw milliseconds.
        return String.format(
                "tulnnel [host=%s source=%s:%d, destination=%s:%d, lastActive=%d]",
                remoteHost,
                CommonMethods.ipIntToString(sourceIP),
                sourcePort & 0xFFFF,
                CommonMethods.ipIntToString(destinationIP),
                destinationPort & 0xFFFF,
                lastActiveTime
        );
    }

}
