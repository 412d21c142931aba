/*
 * Checks the learning tunnels at the TCP level. Each test builds raw IPv4/TCP client packets with
 * tcp, hands them to a tunnel and checks the packets the tunnel sends back through the Vpn
 * subclass, which records them instead of writing to a TUN. The remote end is a one-connection
 * loopback ServerSocket run by serve on its own thread, and any exception there lands in
 * serverError, which the tests assert is null. Every client packet runs from LOCAL to LOOP, and
 * every reply is checked to run the other way with exact flags, sequence, acknowledgement and
 * payload.
 */
package com.calrito.laddervpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.core.ipstack.header.IPHeader;
import com.calrito.laddervpn.core.ipstack.header.TCPHeader;
import com.calrito.laddervpn.core.pac.RuleManager;
import com.calrito.laddervpn.core.tunnel.learn.PZTunnel;
import com.calrito.laddervpn.core.tunnel.learn.PZTunnelManager;
import com.calrito.laddervpn.core.tunnel.learn.PZTunnelNoBlocking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The learning tunnels (core/tunnel/learn): TUN packets are handed to them as the service
 * would, what they send back to the TUN is caught, and the remote is a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnTunnelTest {
    private static final int LOCAL = 0x0A000002; // 10.0.0.2, the TUN address
    private static final int LOOP = 0x7F000001;

    /**
     * Service under test with its two outward effects replaced: protect answers the protect flag,
     * so a test can make socket protection fail, and sendTCPPacket records each reply instead of
     * writing it to the TUN.
     */
    public static class Vpn extends LadderVPNService {
        /**
         * Synchronized because the no-blocking test polls its size from the test thread while
         * replies arrive without any client packet being fed.
         */
        final List<byte[]> tun = Collections.synchronizedList(new ArrayList<>());
        boolean protect = true;

        @Override
        public boolean protect(Socket socket) {
            return protect;
        }

        @Override
        public void sendTCPPacket(IPHeader ip, TCPHeader tcp) {
            // Copies only the first getTotalLength bytes of the header's buffer, so each entry is
            // exactly one packet and later writes into that buffer cannot alter it.
            tun.add(Arrays.copyOf(ip.m_Data, ip.getTotalLength()));
        }
    }

    private Vpn vpn;
    /**
     * Volatile because serve's thread writes it and the test thread reads it; null means the
     * remote side ran without throwing.
     */
    private volatile Throwable serverError;

    @Before
    public void setUp() {
        PZKey.setValueForKey("rules", " ***section*** ***section*** ***section*** ***section*** "); // none
        vpn = Robolectric.buildService(Vpn.class).create().get();
        RuleManager.getInstance().setALL(false);
    }

    /**
     * The SYN at 1000 gets SYN+ACK (0x12) with seq 0 and ack 1001. The first two data segments get
     * only a bare ACK (0x10), with ack 1001+split and then 1002+split. The final "body" segment,
     * from end-4 to end, brings back part1 with PSH+ACK (0x18). The remote's two writes come back
     * at seq 1 and seq 6.
     */
    @Test
    public void tunnelForwardsWholeRequestAndWholeResponse() throws Exception {
        byte[] request = "POST / HTTP/1.1\r\nHost: localhost\r\nContent-Length: 4\r\n\r\nbody".getBytes();
        byte[] got = new byte[request.length];
        CountDownLatch more = new CountDownLatch(1);
        try (ServerSocket remote = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            serve(remote, s -> {
                new DataInputStream(s.getInputStream()).readFully(got);
                s.getOutputStream().write("part1".getBytes());
                // Holds part2 back until the test counts down more, so part1 alone comes back in
                // reply to the last request segment.
                more.await(5, TimeUnit.SECONDS);
                s.getOutputStream().write("part2".getBytes());
            });
            // The port as processTCPPacket passes it: a short, negative above 32767.
            PZTunnel t = PZTunnelManager.getInstance().getTunnel(LOCAL, (short) 40000, LOOP, (short) remote.getLocalPort());
            int port = remote.getLocalPort();
            assertReply(feed(t, tcp(40000, port, 1000, 0, 2, 0, "")), 0x12, 0, 1001, "");
            feed(t, tcp(40000, port, 1001, 1, 0x10, 0, ""));
            // The header end is split, and the body comes later in a segment without PSH.
            int split = request.length - 5;
            // split is request.length - 5, so this segment ends at the last \r of the blank line.
            // No response has come back yet, only an ACK for the bytes received.
            assertReply(feed(t, tcp(40000, port, 1001, 1, 0x18, 0, new String(request, 0, split))), 0x10, 1, 1001 + split, "");
            assertReply(feed(t, tcp(40000, port, 1001 + split, 1, 0x18, 0, "\n")), 0x10, 1, 1002 + split, "");
            int end = 1001 + request.length;
            assertReply(feed(t, tcp(40000, port, end - 4, 1, 0x10, 0, "body")), 0x18, 1, end, "part1");
            assertArrayEquals(request, got);
            more.countDown();
            // The client's ACK brings the next read; once the server has closed, the tunnel's FIN.
            assertReply(feed(t, tcp(40000, port, end, 6, 0x10, 0, "")), 0x18, 6, end, "part2");
            // The server's socket closes when the lambda returns after part2, so this ACK gets
            // FIN+ACK at seq 11, which is 1 + 5 + 5.
            assertReply(feed(t, tcp(40000, port, end, 11, 0x10, 0, "")), 0x11, 11, end, "");
            assertNull(serverError);
        }
    }

    /**
     * After the request, 400 chunks of 16000 bytes (6,400,000 bytes in all) go in while the remote
     * reads nothing. The tunnel must still deliver every byte in order, and got is compared with
     * sent byte for byte.
     */
    @Test
    public void noBlockingTunnelRelaysInOrderAndCloses() throws Exception {
        List<byte[]> payloads = new ArrayList<>();
        payloads.add("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (int i = 1; i <= 400; i++) {
            byte[] p = new byte[16000];
            // Each chunk is filled with its own index cast to byte, so a reordered or dropped
            // chunk changes got. Indexes above 127 wrap to negative bytes, which ISO-8859-1 still
            // carries one to one.
            Arrays.fill(p, (byte) i);
            payloads.add(p);
            sent.write(p);
        }
        byte[] got = new byte[sent.size()];
        CountDownLatch firstIn = new CountDownLatch(1);
        CountDownLatch allSent = new CountDownLatch(1);
        try (ServerSocket remote = new ServerSocket()) {
            // Set before bind so that accepted sockets get the small receive buffer, which makes
            // the tunnel's writes back up sooner.
            remote.setReceiveBufferSize(4096);
            remote.bind(new InetSocketAddress("127.0.0.1", 0), 1);
            int port = remote.getLocalPort();
            serve(remote, s -> {
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readFully(new byte[payloads.get(0).length]);
                firstIn.countDown();
                allSent.await(5, TimeUnit.SECONDS);
                Thread.sleep(500); // the tunnel's socket fills up meanwhile
                in.readFully(got);
                OutputStream out = s.getOutputStream();
                out.write("hello".getBytes());
                Thread.sleep(300);
                out.write("world".getBytes());
            });
            PZTunnelNoBlocking t = new PZTunnelNoBlocking(LOCAL, (short) 40001, LOOP, (short) port);
            t.open();
            try {
                // Client packets carry 12 bytes of TCP options.
                t.sendData(tcp(40001, port, 1000, 0, 2, 12, ""), 0);
                // remove(0) takes the SYN+ACK out of tun so the later index checks start at the
                // remote's data. The tunnel's first sequence number here is 2000.
                assertReply(vpn.tun.remove(0), 0x12, 2000, 1001, "");
                t.sendData(tcp(40001, port, 1001, 2001, 0x10, 12, ""), 0);
                int seq = 1001;
                for (byte[] p : payloads) {
                    // ISO-8859-1 turns each byte into one char and tcp turns it back, so the bytes
                    // arrive unchanged.
                    t.sendData(tcp(40001, port, seq, 2001, 0x18, 12, new String(p, "ISO-8859-1")), 0);
                    seq += p.length;
                    if (p == payloads.get(0)) { // the next ones come after it is written
                        assertTrue(firstIn.await(5, TimeUnit.SECONDS));
                    }
                }
                allSent.countDown();
                long until = System.currentTimeMillis() + 5000;
                // Polls for up to 5 s for hello, world and the FIN, because these come back while
                // no client packet is being sent.
                while (vpn.tun.size() < 3 && System.currentTimeMillis() < until) {
                    Thread.sleep(50);
                }
                assertNull(serverError);
                assertArrayEquals(sent.toByteArray(), got);
                // Each chunk follows the last; the ack counts the client's last payload.
                assertEquals(3, vpn.tun.size());
                // 0x45 is IPv4 with a 20-byte header.
                assertEquals(0x45, vpn.tun.get(0)[0]);
                // seq runs 2001, 2006, 2011, advancing five bytes each time. ack is 1001 plus the
                // lengths of all payloads, the value left in seq.
                assertReply(vpn.tun.get(0), 0x18, 2001, seq, "hello");
                assertReply(vpn.tun.get(1), 0x18, 2006, seq, "world");
                assertReply(vpn.tun.get(2), 0x11, 2011, seq, "");
                // The client's FIN, which carries ACK as usual, is acknowledged.
                vpn.tun.clear();
                t.sendData(tcp(40001, port, seq, 2012, 0x11, 12, ""), 0);
                // The FIN takes one sequence number, so the answer acknowledges seq+1 from the
                // tunnel's own seq 2012, one past its FIN at 2011.
                assertReply(vpn.tun.get(0), 0x10, 2012, seq + 1, "");
            } finally {
                // In finally so that a failed assertion still closes the tunnel.
                t.close();
            }
        }
    }

    @Test
    public void unprotectedTunnelWritesNothingManagerRestartsAndIdsParse() throws Exception {
        // Protecting the socket failed: no connection, so a whole request is kept, not written.
        vpn.protect = false;
        // Port 9 on loopback has no listener here; with protect false the tunnel is not expected
        // to reach it.
        PZTunnel t = PZTunnelManager.getInstance().getTunnel(LOCAL, (short) 40002, LOOP, (short) 9);
        feed(t, tcp(40002, 9, 1000, 0, 2, 0, ""));
        feed(t, tcp(40002, 9, 1001, 2001, 0x10, 0, ""));
        // An empty list means the data segment got not even a bare ACK back.
        assertTrue(feed(t, tcp(40002, 9, 1001, 2001, 0x18, 0, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n")).isEmpty());

        // A stopped manager runs again after start.
        PZTunnelManager manager = PZTunnelManager.getInstance();
        // stop then start first, so the loop is shown to run again after a stop. Run as a Runnable
        // on a plain thread, it must still be alive after 700 ms and end within 2 s of the next
        // stop.
        manager.stop();
        manager.start();
        Thread loop = new Thread(manager);
        loop.start();
        loop.join(700);
        assertTrue(loop.isAlive());
        manager.stop();
        loop.join(2000);
        assertFalse(loop.isAlive());

        // Identifiers give back what they hold: destination IP, source port, destination port.
        int remote = 0x5DB8D822;
        // The remote port is passed as an int, not a short. Only entries 1 to 3 of the parsed
        // array are checked.
        int[] ids = PZTunnel.parseUniqueIdentifier(PZTunnel.generateUniqueIdentifier(LOCAL, (short) 40000, remote, 443));
        assertArrayEquals(new int[]{40000, remote, 443}, Arrays.copyOfRange(ids, 1, 4));
    }

    // ---- helpers ----

    private interface Remote {
        void run(Socket socket) throws Exception;
    }

    /** Accepts one connection on its own thread; closes it when done or after 5 s idle. */
    private void serve(ServerSocket remote, Remote body) {
        // Any exception, including a read timing out after 5 s, is kept in serverError.
        // Try-with-resources closes the socket once body returns, and the tunnels see that as the
        // remote's close.
        Thread thread = new Thread(() -> {
            try (Socket s = remote.accept()) {
                s.setSoTimeout(5000);
                body.run(s);
            } catch (Throwable e) {
                serverError = e;
            }
        });
        thread.start();
    }

    /** Hands a packet to the tunnel as processTCPPacket does; returns what went to the TUN. */
    private List<byte[]> feed(PZTunnel tunnel, byte[] packet) throws Exception {
        // Clears tun first and copies it afterwards, so the list holds only replies made during
        // this call. A reply sent after the call returns would not be in it.
        vpn.tun.clear();
        tunnel.receiveClientData(packet, packet.length);
        return new ArrayList<>(vpn.tun);
    }

    private static void assertReply(List<byte[]> out, int flags, int seq, int ack, String payload) {
        // Exactly one reply packet for the fed packet.
        assertEquals(1, out.size());
        assertReply(out.get(0), flags, seq, ack, payload);
    }

    /** An IPv4/TCP packet from the remote to the client with these fields. */
    private static void assertReply(byte[] p, int flags, int seq, int ack, String payload) {
        ByteBuffer b = ByteBuffer.wrap(p);
        // IHL times 4 gives the IP header length, 20 for 0x45. The TCP data offset sits in the
        // high nibble of byte 12, and (b & 0xF0) >> 2 is that nibble times 4, so 0x50 gives 20
        // bytes.
        int hl = (p[0] & 0x0F) * 4;
        int data = hl + ((p[hl + 12] & 0xF0) >> 2);
        assertEquals(p.length, b.getShort(2) & 0xFFFF);
        assertEquals(LOOP, b.getInt(12));
        assertEquals(LOCAL, b.getInt(16));
        // Compared as a signed byte, which equals the int for every flag value used here because
        // each is below 0x80.
        assertEquals(flags, p[hl + 13]);
        assertEquals(seq, b.getInt(hl + 4));
        assertEquals(ack, b.getInt(hl + 8));
        assertEquals(payload, new String(p, data, p.length - data));
    }

    /** A client packet, 10.0.0.2 to 127.0.0.1, with a TCP header of 20 + options bytes. */
    private static byte[] tcp(int sport, int dport, int seq, int ack, int flags, int options, String payload) throws Exception {
        // ISO-8859-1 maps each char to one byte, so the payload length equals data.length.
        byte[] data = payload.getBytes("ISO-8859-1");
        int length = 40 + options + data.length;
        // Fields in order: version 4 with IHL 5, TOS, total length, identification and fragment
        // word 0, TTL 64, protocol 6 (TCP), IP checksum 0, the two addresses, ports, seq, ack,
        // data offset, flags, window 65535, then TCP checksum and urgent pointer 0. (20 + options)
        // << 2 puts the header length in 32-bit words in the high nibble: 12 option bytes give 32
        // << 2 = 0x80, which is 8 words.
        ByteBuffer b = ByteBuffer.allocate(length).put((byte) 0x45).put((byte) 0).putShort((short) length).putInt(0)
                .put((byte) 64).put((byte) 6).putShort((short) 0).putInt(LOCAL).putInt(LOOP)
                .putShort((short) sport).putShort((short) dport).putInt(seq).putInt(ack)
                .put((byte) ((20 + options) << 2)).put((byte) flags).putShort((short) 65535).putInt(0);
        for (int i = 0; i < options; i++) {
            b.put((byte) 1); // NOP
        }
        return b.put(data).array();
    }
}
