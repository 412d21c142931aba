/*
 * Terminates a TCP flow from the tun device locally and carries its payload over a real socket to
 * the original destination. receiveClientData copies each client packet into packetBuffer, which
 * ipHeader and tcpHeader view, counts it, and picks a step by packet count, payload size and
 * flags. It answers the SYN itself, reads the Host header and connects at the third packet, and
 * buffers request bytes by sequence number until the request is complete. handleWrite then writes
 * the request to the server and calls handleRead, which files the reply; segmentToTUN returns it
 * as one segment. Every reply takes its ports, addresses and numbers from the client packet now in
 * packetBuffer, so each reply must be built before the next packet overwrites it.
 */
package com.calrito.laddervpn.core.tunnel.learn;

import android.annotation.SuppressLint;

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
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PZTunnel {
    /**
     * Result of handing the socket to the service's protect call; parseHostname only connects the
     * channel when this is true.
     */
    private boolean socketProtected;
    private long uniqueIdentifier;
    private ByteBuffer byteBuffer;
    private final ConcurrentLinkedQueue<ByteBuffer> requestQueue;
    private final ConcurrentLinkedQueue<ByteBuffer> responseQueue;
    private long lastActiveTime;
    /**
     * Counts client packets that got past the needProxy check; receiveClientData treats counts 1,
     * 2 and 3 as the SYN, the handshake ACK and the first request segment.
     */
    private int packetSent;
    /**
     * Sum of client payload bytes passed to sendPayload; while it is zero, the third packet may
     * still open the connection.
     */
    private int bytesSent;
    /**
     * Payload length of the client packet now in packetBuffer, used as the ack increment for
     * replies to it.
     */
    private int tcpDataSize;
    /**
     * Set once a FIN has gone to the client; it lets the client's final bare ACK close the tunnel.
     */
    private boolean sentFIN;
    /**
     * Set by segmentToTUN once server data has gone to the client; it enables the branch that
     * treats empty client ACKs as progress through the response.
     */
    private boolean sendingSocketResponse;
    /**
     * Decided from the Host header; once true, receiveClientData returns at once for every later
     * packet.
     */
    private boolean needProxy;

    /**
     * tun buffer.
     */
    private final byte[] packetBuffer;
    /**
     * IPv4_header
     */
    private final IPHeader ipHeader;
    /**
     * TCP_header
     */
    private final TCPHeader tcpHeader;
    private int sourceIP;
    private int sourcePort;
    private int destinationIP;
    private int destinationPort;


    /**
     * The client's latest ack, the position in the server's byte stream it expects next and the
     * key its next server fragment is looked up by.
     */
    private int currentMonitorSeqId;
    /**
     * Sequence number of the last segment sent to the client, recorded by sendToClient;
     * receiveClientData compares the client's ack against it.
     */
    private int previousMonitorSeqId;

    private int previousClientSeqId;

    private int currentClientSeqId;
    private InetSocketAddress destinationAddress;
    private boolean closeChannel;

    private String remoteHost;
    private SocketChannel innerChannel;
    private Selector selector;


    /**
     * 客户端发送过来的数据片段
     */
    private TCPPayloadAssembler clientPayloadAssembler;
    /**
     * 服务器端返回的数据片段
     */
    private TCPPayloadAssembler serverPayloadAssembler;

    public PZTunnel(int sourceIP, int sourcePort, int destinationIP, int destinationPort, Selector selector) {
        this.sourceIP = sourceIP;
        this.sourcePort = sourcePort;
        this.closeChannel = false;

        this.destinationIP = destinationIP;
        this.destinationPort = destinationPort;

        this.uniqueIdentifier = generateUniqueIdentifier(sourceIP, sourcePort, destinationIP, destinationPort);

        this.requestQueue = new ConcurrentLinkedQueue<>();
        this.responseQueue = new ConcurrentLinkedQueue<>();
        this.lastActiveTime = System.currentTimeMillis();
        this.packetSent = 0;
        this.bytesSent = 0;
        this.tcpDataSize = 0;

        this.sentFIN = false;
        this.sendingSocketResponse = false;
        this.needProxy = false;

        this.remoteHost="";

        // Every client packet is copied here whole, so a packet longer than 20000 bytes makes
        // System.arraycopy throw.
        this.packetBuffer = new byte[20000];
        this.ipHeader = new IPHeader(packetBuffer, 0);
        // The TCP view starts at byte 20, which fits only IPv4 headers without options.
        this.tcpHeader = new TCPHeader(packetBuffer, 20);

        // 已发送给客户端的TCP字节流
        this.currentMonitorSeqId = 2000;
        this.previousMonitorSeqId = this.currentMonitorSeqId;
        this.previousClientSeqId = 0;


        this.selector = selector;

        this.clientPayloadAssembler = new TCPPayloadAssembler();
        this.serverPayloadAssembler = new TCPPayloadAssembler();


        try {
            this.innerChannel = SocketChannel.open();
            this.innerChannel.configureBlocking(false);
            // The channel is protected before any connect; the connect in parseHostname is skipped
            // when this returns false.
            this.socketProtected = LadderVPNService.Instance.protect(innerChannel.socket());
        } catch (IOException e) {
            PZLogger.error("PZTunnel open SocketChannel source=%s:%d destination=%s:%d %s",
                    CommonMethods.ipIntToString(sourceIP), sourcePort & 0xFFFF,
                    CommonMethods.ipIntToString(destinationIP), destinationPort & 0xFFFF,
                    e.getMessage());
            // Thrown so the constructor fails; inside the manager's computeIfAbsent no tunnel is
            // then stored for this flow.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the control reply to a SYN or FIN in the given packet buffer. The client's ack
     * becomes the seq, or currentMonitorSeqId when that ack is 0; the ack is the client's seq plus
     * one because SYN and FIN each consume one number. Example: a client FIN with seq 5000 and ack
     * 7000 gets seq 7000, ack 5001.
     */
    private TCPHeader createHandOrGoodbyResponseTCPHeader(IPHeader ip, byte flag) {
        TCPHeader responseTCPHeader = new TCPHeader(ip.m_Data, ip.getHeaderLength());

        responseTCPHeader.setSourcePort(this.tcpHeader.getDestinationPort());
        responseTCPHeader.setDestinationPort(this.tcpHeader.getSourcePort());
        if (this.tcpHeader.getAckID() == 0) {
            responseTCPHeader.setSeqID(this.currentMonitorSeqId);
        } else {
            responseTCPHeader.setSeqID(this.tcpHeader.getAckID());
        }

        responseTCPHeader.setAckID(this.tcpHeader.getSeqID() + 1);
        responseTCPHeader.setFlags(flag);
        responseTCPHeader.setWindowSize(65535);
        responseTCPHeader.setHeaderLength(20);
        CommonMethods.ComputeTCPChecksum(ip, responseTCPHeader);
        return responseTCPHeader;
    }

    /**
     * Allocates a reply of 40 bytes plus payload, with the current client packet's addresses
     * swapped; it writes no payload itself. Example: totalsize 0 gives a 40-byte packet whose
     * total length is 40.
     */
    private IPHeader createResponseIPHeader(int totalsize) {
        // IP header (20) + TCP header (20) + payload
        byte[] ipBuff = new byte[40 + totalsize];
        IPHeader responseIPHeader = new IPHeader(ipBuff, 0);
        responseIPHeader.setSourceIP(this.ipHeader.getDestinationIP());
        responseIPHeader.setDestinationIP(this.ipHeader.getSourceIP());

        responseIPHeader.setProtocol((byte) 6);
        responseIPHeader.setHeaderLength(20);
        responseIPHeader.setTotalLength(ipBuff.length);
        return responseIPHeader;
    }

    /**
     * Builds a reply that continues the client's stream: seq is the client's ack and ack is the
     * client's seq plus tcpDataSize. Example: a client segment with seq 1000, ack 2001 and 300
     * payload bytes gets seq 2001, ack 1300.
     */
    private TCPHeader createTransferResponseTCPHeader(IPHeader responseIPHeader, byte flag, int tcpDataSize) {
        TCPHeader responseTCPHeader = new TCPHeader(responseIPHeader.m_Data, responseIPHeader.getHeaderLength());
        responseTCPHeader.setSourcePort(this.tcpHeader.getDestinationPort());
        responseTCPHeader.setDestinationPort(this.tcpHeader.getSourcePort());
        responseTCPHeader.setSeqID(this.tcpHeader.getAckID());
        responseTCPHeader.setAckID(this.tcpHeader.getSeqID() + tcpDataSize);
        responseTCPHeader.setFlags(flag);
        responseTCPHeader.setWindowSize(65535);
        responseTCPHeader.setHeaderLength(20);
        CommonMethods.ComputeTCPChecksum(responseIPHeader, responseTCPHeader);
        return responseTCPHeader;
    }

    /**
     * 96 bits of fields do not fit in a long: the source IP is shifted out again, and the value
     * holds destination IP (high 32 bits), source port and destination port (16 bits each).
     */
    public static long generateUniqueIdentifier(int sourceIP, int sourcePort, int destinationIP, int destinationPort) {
        long uniqueIdentifier = 0;

        uniqueIdentifier = (uniqueIdentifier << 32) | (sourceIP & 0xFFFFFFFFL);
        uniqueIdentifier = (uniqueIdentifier << 32) | (destinationIP & 0xFFFFFFFFL);
        uniqueIdentifier = (uniqueIdentifier << 16) | (sourcePort & 0xFFFFL);
        uniqueIdentifier = (uniqueIdentifier << 16) | (destinationPort & 0xFFFFL);

        return uniqueIdentifier;
    }


    /**
     * Flag bits follow the TCP header: 0x01 FIN, 0x02 SYN, 0x08 PSH, 0x10 ACK.
     */
    private boolean isACKPacket(TCPHeader tcpHeader) {
        byte flags = tcpHeader.getFlags();
        return (flags & 0x10) == 0x10;
    }

    private boolean isClientGoodbyeFirstHandshake(TCPHeader tcpHeader, int tcpDataSize) {
        byte flags = tcpHeader.getFlags();
        boolean finFlag = (flags & 1) == 1;
        return tcpDataSize == 0 && finFlag;
    }

    private boolean isClientGoodbyeLastHandshake(TCPHeader tcpHeader, int tcpDataSize) {
        byte flags = tcpHeader.getFlags();

        boolean ackFlag = (flags & 0x10) == 0x10;
        boolean noData = tcpDataSize == 0;
        boolean notFIN = (flags & 1) == 0;

        return ackFlag && noData && notFIN && this.sentFIN;
    }

    private boolean isFINPacket(TCPHeader tcpHeader) {
        byte flags = tcpHeader.getFlags();
        return (flags & 1) == 1;
    }

    private boolean isFirstHandshake(TCPHeader tcpHeader) {
        byte flags = tcpHeader.getFlags();
        return (flags & 2) == 2 &&
                (flags & 0x10) != 0x10;
    }

    private boolean isHandshakePacket(TCPHeader tcpHeader) {
        byte flags = tcpHeader.getFlags();
        boolean haveSynFlag = (flags & 2) == 2;
        boolean haveAckFlag = (flags & 0x10) == 0x10;
        return haveSynFlag || haveAckFlag;
    }

    /**
     * Case-insensitive; the leading CRLF keeps matches to whole header lines, and nine digits at
     * most keep Integer.parseInt below int overflow (999999999 < 2147483647).
     */
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)\r\ncontent-length: *(\\d{1,9})");

    /**
     * True once the request holds the end of its headers and the whole body its Content-Length
     * announces.
     */
    private boolean isHttpRequestHeaderComplete(byte[] byteArray) {
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
        String message = new String(byteArray, StandardCharsets.ISO_8859_1);
        int end = message.indexOf("\r\n\r\n");
        // Only the header block is searched, so body text cannot supply a Content-Length; with no
        // blank line an empty string is matched and the length test below fails anyway.
        Matcher body = CONTENT_LENGTH.matcher(end < 0 ? "" : message.substring(0, end));
        // Example: headers ending at index 120 with Content-Length 10 need at least 120 + 4 + 10 =
        // 134 bytes; without that header, 124.
        return end >= 0 && byteArray.length >= end + 4 + (body.find() ? Integer.parseInt(body.group(1)) : 0);
    }

    private boolean isTransferPacket(TCPHeader tcpHeader) {
        byte flags = tcpHeader.getFlags();
        return (flags & 8) == 8;
    }

    /**
     * Takes the Host from the current packet's payload and, unless RuleManager asks for a proxy,
     * connects the channel to the original destination. When a proxy is wanted it returns without
     * connecting and receiveClientData drops later packets; a missing Host still connects, by IP.
     */
    private void parseHostname() throws IOException {
        int tcpHeaderSize = this.tcpHeader.getDataOffset();
        String hostname =
                HttpHostHeaderParser.parseHost(this.tcpHeader.m_Data, tcpHeaderSize, this.tcpDataSize);
        if (hostname != null) {
            this.remoteHost = hostname;
            needProxy = RuleManager.getInstance().needProxy(this.remoteHost, destinationIP);
            if (needProxy) {
                PZLogger.debug("Need proxy skip for now : %s", this.remoteHost);
                return;
            }
        } else {
            PZLogger.debug("No host name found: %s", remoteHost);
        }

        destinationAddress = new InetSocketAddress(CommonMethods.ipIntToInet4Address(destinationIP), destinationPort & 0xFFFF);
        // 对SocketChannel进行protect后再进行连接
        if (this.socketProtected) {
            // Blocking mode makes connect return only once the connection is made or has failed;
            // later reads and writes on the channel block too.
            this.innerChannel.configureBlocking(true);
            // connect runs as an argument of this debug call; Java evaluates it whether or not
            // debug output is shown, and its boolean result is what gets logged.
            PZLogger.debug("ConnecttedChannel %s: host=%s source=%s:%d destination=%s:%d TCP=%s ",
                    innerChannel.connect(destinationAddress),
                    remoteHost,
                    CommonMethods.ipIntToString(ipHeader.getSourceIP()),
                    this.tcpHeader.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(ipHeader.getDestinationIP()),
                    this.tcpHeader.getDestinationPort() & 0xFFFF,
                    this.tcpHeader);
        }
    }


    public static int[] parseUniqueIdentifier(long uniqueIdentifier) {
        int destinationPort = (int) (uniqueIdentifier & 0xFFFFL);
        int sourcePort = (int) ((uniqueIdentifier >> 16) & 0xFFFFL);
        int destinationIP = (int) (uniqueIdentifier >> 32);
        int sourceIP = 0; // not held by the identifier

        return new int[]{sourceIP, sourcePort, destinationIP, destinationPort};
    }

    /**
     * Buffers the payload under its sequence number. It only writes to the server once the buffered
     * request holds the end of the HTTP headers, "\r\n\r\n", and its body. Until then each segment
     * just gets a bare ACK.
     */
    private void sendPayload() throws IOException {
        int payloadDataOffset = this.tcpHeader.getDataOffset();
        if (this.tcpDataSize > 0) {
            byte[] payload = new byte[this.tcpDataSize];
            System.arraycopy(this.packetBuffer, payloadDataOffset, payload, 0, this.tcpDataSize);
            clientPayloadAssembler.addFragment(this.tcpHeader.getSeqID(), payload);
            PZLogger.info("clientAdFragment: host=%s source=%s:%d destination=%s:%d TCP=%s size=%d payload=%s ",
                    this.remoteHost,
                    CommonMethods.ipIntToString(ipHeader.getSourceIP()),this.tcpHeader.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(ipHeader.getDestinationIP()),this.tcpHeader.getDestinationPort() & 0XFFFF,
                    this.tcpHeader,
                    this.tcpDataSize,
                    new String(payload));

            // The whole buffered request is reassembled on each segment; a complete one goes to
            // the server through handleWrite, whose read and segmentToTUN can answer this segment
            // with data whose ack covers it.
            if (isHttpRequestHeaderComplete(clientPayloadAssembler.assemble())) {
                handleWrite(null);
            } else {
                // Not complete yet: a bare ACK (0x10) for this segment's bytes keeps the client
                // sending.
                IPHeader responseIPHeader = createResponseIPHeader(0);
                TCPHeader responseTCPHeader = createTransferResponseTCPHeader(responseIPHeader,
                        (byte) 0x10,
                        this.tcpDataSize);
                sendToClient(responseIPHeader, responseTCPHeader);
            }
        } else {
            PZLogger.info("tcpPayloadAssembler addFragment failed tcpDataSize=0. %s", this.tcpHeader);
        }

    }

    /**
     * The parameter tcpHeader is the reply while this.tcpHeader is the client packet, so the two
     * recorded numbers come from different packets.
     */
    private void sendToClient(IPHeader ipHeader, TCPHeader tcpHeader) {
        LadderVPNService.Instance.sendTCPPacket(ipHeader, tcpHeader);
        this.previousClientSeqId = this.tcpHeader.getSeqID();
        this.previousMonitorSeqId = tcpHeader.getSeqID();
    }

    /**
     * 向客户端发送SYN、ACK确认包
     */
    private void writeSynAckToTun() {
        // SYN|ACK, flag 0x12, answering the client's SYN before any server connection exists.
        IPHeader responseIPHeader = createResponseIPHeader(0);
        byte flag = 2;
        flag |= 0x10;

        TCPHeader responseTCPHeader = createHandOrGoodbyResponseTCPHeader(responseIPHeader, flag);
        sendToClient(responseIPHeader, responseTCPHeader);
    }


    /**
     * Marks the tunnel closed and closes its channel; it does not take the tunnel out of the
     * manager's map, which removeTunnel or expiry do.
     */
    public void close() {
        this.closeChannel = true;

        try {
            if (this.innerChannel != null && this.innerChannel.isOpen()) {
                this.innerChannel.close();
            }
            this.selector = null;
        } catch (IOException e) {
            PZLogger.error("Error closing resources: " + e.getMessage());
        } finally {
            this.closeChannel = true;
        }
    }

    public long getLastActiveTime() {
        return this.lastActiveTime;
    }

    public long getUniqueIdentifier() {
        return this.uniqueIdentifier;
    }

    public void handleConnect(SelectionKey key) throws IOException {
        // finishConnect returns false while a non-blocking connect is still pending, leaving the
        // key unchanged.
        if (this.innerChannel.finishConnect()) {
            PZLogger.info("Connected to server. %s", this);
            // 关注OP_WRITE事件
            key.interestOps(SelectionKey.OP_WRITE);
        }
    }

    /**
     * Reads once, at most 20000 bytes, from the server and files the bytes with the assembler
     * after handing it the client's current ack through setNextAckID; segmentToTUN then looks the
     * fragment up by that same ack. On end of stream or an empty read nothing is added, and
     * segmentToTUN may still send an earlier fragment.
     */
    public void handleRead(SelectionKey key) throws IOException {
        PZLogger.info("Before segmentToTUN. %s",this.tcpHeader);

        ByteBuffer buffer = ByteBuffer.allocate(20000);
        this.serverPayloadAssembler.setNextAckID(this.tcpHeader.getAckID());

        int bytesRead = this.innerChannel.read(buffer);
        if (bytesRead > 0) {
            buffer.flip();
            byte[] result = new byte[buffer.remaining()];
            buffer.get(result);
            this.serverPayloadAssembler.addFragment(result);

            PZLogger.info("socketRESFragment. %s size=%d data=%s", this.tcpHeader, result.length, new String(result, StandardCharsets.US_ASCII));

            buffer.clear();
        }

        this.serverPayloadAssembler.debugFragments();

        segmentToTUN();

    }

    /**
     * Writes the whole reassembled client request to the server and, once every byte is out,
     * clears the client buffer and reads the reply at once. The key may be null, as from
     * sendPayload; the body does not touch it.
     */
    public void handleWrite(SelectionKey key) throws IOException {

        byte[] assembledPayload = this.clientPayloadAssembler.assemble();

        if (assembledPayload != null && assembledPayload.length > 0) {
            PZLogger.debug("readySendSocket source=%s:%d destination=%s:%d TCP=%s size=%d host=%s sent=%s",
                    CommonMethods.ipIntToString(ipHeader.getSourceIP()), this.tcpHeader.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(ipHeader.getDestinationIP()), this.tcpHeader.getDestinationPort() & 0XFFFF,
                    this.tcpHeader, assembledPayload.length,
                    this.remoteHost,
                    new String(assembledPayload));

            ByteBuffer buffer = ByteBuffer.wrap(assembledPayload);
            // The loop stops on a zero-byte write or an unconnected channel, leaving bytes in the
            // buffer; then nothing is cleared and no read follows.
            while (buffer.hasRemaining() && this.innerChannel.isConnected()) {
                int bytesWritten = this.innerChannel.write(buffer);
                if (bytesWritten == 0) {
                    break;
                }
            }

            if (!buffer.hasRemaining()) {
                buffer.clear();
                this.clientPayloadAssembler.clear();
                PZLogger.info("All data written. Switching to OP_READ.");
                handleRead(null);
            }
        }

    }

    /**
     * Called for each client packet of this flow. The else-if order matters: for example, an empty
     * ACK while a response is in flight is tested before the FIN and final-ACK cases.
     */
    public void receiveClientData(byte[] clientPacketData, int clientPacketDataTotalSize) throws IOException {

        // Proxied flows are dropped here, before anything is counted or copied.
        if (needProxy) {
            return;
        }

        this.packetSent++;
        System.arraycopy(clientPacketData, 0, this.packetBuffer, 0, clientPacketData.length);
        PZLogger.debug("processTCPPacket source=%s:%d destination=%s:%d totalsize:%d TCP=%s packetSent=%d",
                CommonMethods.ipIntToString(ipHeader.getSourceIP()), this.tcpHeader.getSourcePort() & 0xFFFF,
                CommonMethods.ipIntToString(ipHeader.getDestinationIP()), this.tcpHeader.getDestinationPort() & 0XFFFF,
                clientPacketDataTotalSize, this.tcpHeader, packetSent);

        // Example: an IP payload of 320 bytes with a 20-byte TCP header leaves 300 payload bytes.
        tcpDataSize = this.ipHeader.getDataLength() - this.tcpHeader.getHeaderLength();


        this.currentClientSeqId = this.tcpHeader.getSeqID();
        // The client's ack marks how far into the server stream it has received; the empty-ACK
        // branch compares it with the last segment sent.
        this.currentMonitorSeqId = this.tcpHeader.getAckID();


        // Only a SYN as the very first packet is answered; any other first packet falls through to
        // the final log branch.
        if (packetSent == 1 && isFirstHandshake(this.tcpHeader)) {
            writeSynAckToTun();
        } else if (packetSent == 2) {
            // 客户端ACK，准备发送HTTP请求
        } else if (bytesSent == 0
                && packetSent == 3
                && tcpDataSize > 10) {

            // The first data packet fixes the host and opens the connection before its payload is
            // buffered, so a complete request can be written at once.
            parseHostname();
            sendPayload();
            bytesSent += tcpDataSize;

        } else if (packetSent > 2
                && tcpDataSize > 0
                && isACKPacket(this.tcpHeader)) {
            // Later payload, including a third packet of 10 bytes or less, is only buffered; no
            // host lookup or connect happens for it.
            sendPayload();
            bytesSent += tcpDataSize;
        } else if (packetSent > 2
                && tcpDataSize == 0
                && sendingSocketResponse
                && !isFINPacket(this.tcpHeader)
        ) {
            // The client has acked past the last reply, and no server fragment waits at that ack:
            // the server is read again. When that brings nothing, the server has closed, the whole
            // response is delivered and the tunnel sends its own FIN.
            if (currentMonitorSeqId > previousMonitorSeqId
                    && this.serverPayloadAssembler.getFragments().get(currentMonitorSeqId) == null) {
                handleRead(null);
            }
            // Tested again after the read: if it filed a fragment under the client's ack,
            // segmentToTUN has sent it and the FIN waits.
            if (currentMonitorSeqId > previousMonitorSeqId
                    && this.serverPayloadAssembler.getFragments().get(currentMonitorSeqId) == null) {
                PZLogger.info("All data segment already sent to TUN. Time to FIN.");
                this.serverPayloadAssembler.clear();
                this.sendingSocketResponse = false;
                this.sentFIN = true;
                IPHeader responseIPHeader = createResponseIPHeader(0);
                // FIN|ACK (0x11) with zero payload, so its ack is the client's seq unchanged.
                byte flag = 1 | 0x10;
                TCPHeader responseTCPHeader = createTransferResponseTCPHeader(responseIPHeader, flag, 0);
                sendToClient(responseIPHeader, responseTCPHeader);
            }

        } else if (packetSent > 2
                && tcpDataSize == 0
                && isFINPacket(this.tcpHeader)) {
            // The client closes first: it gets an ACK of its FIN, then the tunnel's own FIN as a
            // second packet, and the channel is closed without waiting for the client's last ACK.
            PZLogger.info("Client ask to FIN.tcp=%s", this.tcpHeader);
            this.sendingSocketResponse = false;
            this.sentFIN = true;


            IPHeader ackIPHeader           = createResponseIPHeader(0);
            TCPHeader ackTCPHeader         = createHandOrGoodbyResponseTCPHeader(ackIPHeader, (byte) 0x10);
            sendToClient(ackIPHeader, ackTCPHeader);

            IPHeader finIpHeader           = createResponseIPHeader(0);
            TCPHeader finTcpHeader = createHandOrGoodbyResponseTCPHeader(finIpHeader, (byte) 1);
            sendToClient(finIpHeader, finTcpHeader);

            close();
        } else if (packetSent > 2
                && tcpDataSize == 0
                && this.sentFIN
                && isACKPacket(this.tcpHeader)) {
            // The client's ACK of the FIN sent from the empty-ACK branch ends the flow;
            // sendingSocketResponse is already false by then, so this branch, not that one, takes
            // the packet.
            PZLogger.info("Client finally send ack to FIN.tcp=%s", this.tcpHeader);
            this.sendingSocketResponse = false;
            this.sentFIN = true;
            close();
        } else {
            PZLogger.info("Received data we do not covered.tcp=%s", this.tcpHeader);
        }
    }

    /**
     * Called by the manager on every getTunnel lookup, which keeps the tunnel from expiring.
     */
    public void refresh() {
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Sends the server fragment stored under the client's current ack as one ACK|PSH (0x18)
     * segment; with no fragment there it sends nothing. Example: ack 2001 and a 1400-byte fragment
     * give a 1440-byte packet with seq 2001, and the client's ack of 3401 is then the next key.
     */
    public void segmentToTUN() {
        PZLogger.debug("sendSegmentToTUN. %s", this.tcpHeader);

        byte[] payload = this.serverPayloadAssembler.getFragments().get(this.tcpHeader.getAckID());

        if (payload == null) {
            return;
        }

        byte[] ipPacket = new byte[40 + payload.length];

        IPHeader responseIPHeader = new IPHeader(ipPacket, 0);
        responseIPHeader.setSourceIP(ipHeader.getDestinationIP());
        responseIPHeader.setDestinationIP(ipHeader.getSourceIP());
        responseIPHeader.setProtocol((byte) 6);
        responseIPHeader.setHeaderLength(20);
        responseIPHeader.setTotalLength(20 + 20 + payload.length);

        TCPHeader responseTCPHeader = new TCPHeader(responseIPHeader.m_Data, responseIPHeader.getHeaderLength());

        responseTCPHeader.setSourcePort(this.tcpHeader.getDestinationPort());
        responseTCPHeader.setDestinationPort(this.tcpHeader.getSourcePort());
        // The reply starts where the client expects, at its ack. It acknowledges the client's
        // payload, if the packet being answered carried any.
        responseTCPHeader.setSeqID(this.tcpHeader.getAckID());
        responseTCPHeader.setAckID(this.tcpHeader.getSeqID() + this.tcpDataSize);
        responseTCPHeader.setFlags((byte) (0x10 | 8));
        responseTCPHeader.setWindowSize(65535);
        responseTCPHeader.setHeaderLength(20);

        int ipHeaderSize = responseIPHeader.getHeaderLength();
        // The payload goes after both 20-byte headers before the checksum is computed, because the
        // TCP checksum covers the payload.
        System.arraycopy(payload, 0, ipPacket, ipHeaderSize + responseTCPHeader.getHeaderLength(), payload.length);

        CommonMethods.ComputeTCPChecksum(responseIPHeader, responseTCPHeader);

        // Arms the empty-ACK branch of receiveClientData, which later reads more or sends FIN.
        this.sendingSocketResponse = true;

        sendToClient(responseIPHeader, responseTCPHeader);

    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("tunnel [host=%s source=%s:%d, destination=%s:%d, lastActive=%d]",
                this.remoteHost,
                CommonMethods.ipIntToString(sourceIP), sourcePort & 0xFFFF,
                CommonMethods.ipIntToString(destinationIP), destinationPort & 0xFFFF,
                lastActiveTime);
    }

}
