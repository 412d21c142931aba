package com.calrito.laddervpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.core.ipstack.header.IPHeader;
import com.calrito.laddervpn.core.pac.RuleManager;
import com.calrito.laddervpn.core.pac.RuleManagerWithoutTrie;
import com.calrito.laddervpn.core.proxy.NatSession;
import com.calrito.laddervpn.core.proxy.NatSessionManager;
import com.calrito.laddervpn.core.proxy.PZDNSProxyServer;
import com.calrito.laddervpn.core.proxy.PZTCPProxyServer;
import com.calrito.laddervpn.core.tunnel.ss.crypt.CryptFactory;
import com.calrito.laddervpn.core.tunnel.ss.crypt.ICrypt;
import com.calrito.laddervpn.core.tunnel.ssr.SSRTunnel;
import com.calrito.laddervpn.core.utils.HttpHostHeaderParser;
import com.calrito.laddervpn.dto.ConnectDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import apistub.ApiServer;

/**
 * The packet path on loopback: the service's packet handling (TUN exists on Android only, so packets are
 * handed to it as its read loop would, and what it writes back is caught), NAT sessions, the DNS
 * proxy, the TCP proxy with a direct tunnel, the SSR handshake, and the rules as the version check
 * stores them from the API replacement, in on-demand mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketPathTest {
    private static final String LOCAL = "10.0.0.2";

    /** Robolectric does not shadow protect(DatagramSocket). */
    public static class Vpn extends LadderVPNService {
        @Override
        public boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    private ApiServer server;
    private Vpn service;
    private PZTCPProxyServer proxy;
    private final List<byte[]> tun = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        TestApp.next(TestApp.launch()); // the app's start: its version check stores the rules
        RuleManager.getInstance().setALL(false); // on-demand mode, as startService sets it
        service = Robolectric.buildService(Vpn.class).create().get();
        proxy = new PZTCPProxyServer(0);
        set(null, "LOCAL_IP", ip(LOCAL));
        set(service, "tcpProxyServer", proxy);
        set(service, "vpnOutputStream", new FileOutputStream(new FileDescriptor()) {
            @Override
            public void write(byte[] b, int off, int len) {
                tun.add(Arrays.copyOfRange(b, off, off + len));
            }
        });
    }

    @After
    public void tearDown() {
        proxy.stop();
        TestApp.stop(server);
    }

    @Test
    public void tcpPacketsAreRewrittenThroughTheProxyPort() throws Exception {
        int proxyPort = proxy.getPort() & 0xFFFF;
        byte[] http = "GET / HTTP/1.1\r\nHost: www.example.org:8080\r\nAccept: */*\r\n\r\n".getBytes();
        assertEquals(1, http.length % 2); // the odd byte of the checksum
        // SYN out: turned back to LOCAL as if the remote sent it, to the proxy port.
        assertPacket(feed(tcp(LOCAL, 20000, "93.184.216.34", 80, 2, new byte[0])), "93.184.216.34", 20000, LOCAL, proxyPort);
        NatSession session = NatSessionManager.getSession((short) 20000);
        assertEquals("93.184.216.34:80", session.RemoteHost + ":" + session.RemotePort);
        // The empty second packet is dropped; the first payload names the host.
        assertNull(feed(tcp(LOCAL, 20000, "93.184.216.34", 80, 0x10, new byte[0])));
        byte[] out = feed(tcp(LOCAL, 20000, "93.184.216.34", 80, 0x18, http));
        assertPacket(out, "93.184.216.34", 20000, LOCAL, proxyPort);
        assertArrayEquals(http, Arrays.copyOfRange(out, 40, out.length));
        assertEquals("www.example.org", session.RemoteHost);
        assertEquals(http.length, session.BytesSent);
        // The proxy's answer goes back to the app as coming from the remote.
        out = feed(tcp(LOCAL, proxyPort, "93.184.216.34", 20000, 0x18, "HTTP/1.1 200 OK\r\n\r\n".getBytes()));
        assertPacket(out, "93.184.216.34", 80, LOCAL, 20000);
        // A TLS ClientHello names its host by SNI; a rejected host is dropped.
        assertNotNull(open(20001, "142.250.1.1", 443, clientHello("www.youtube.com")));
        assertEquals("www.youtube.com", NatSessionManager.getSession((short) 20001).RemoteHost);
        assertNull(open(20002, "93.184.216.35", 80, "GET / HTTP/1.1\r\nHost: ads.doubleclick.net\r\n\r\n".getBytes()));
        assertNull(feed(tcp(LOCAL, 20003, "1.1.1.1", 853, 2, new byte[0]))); // DNS over TLS
        // A reused port to another remote gets a fresh session.
        feed(tcp(LOCAL, 20000, "93.184.216.36", 443, 2, new byte[0]));
        session = NatSessionManager.getSession((short) 20000);
        assertEquals("93.184.216.36:443", session.RemoteHost + ":" + session.RemotePort);
        // Packets not from LOCAL only get fresh checksums.
        assertPacket(feed(tcp("10.0.0.9", 1234, LOCAL, 5678, 0x10, new byte[]{1, 2, 3})), "10.0.0.9", 1234, LOCAL, 5678);
    }

    @Test
    public void hostParserReadsHttpAndTls() throws Exception {
        byte[] post = "POST /x HTTP/1.1\r\nhost: Example.NET\r\n\r\n".getBytes();
        assertEquals("Example.NET", HttpHostHeaderParser.parseHost(post, 0, post.length));
        byte[] body = "GET / HTTP/1.1\r\nAccept: */*\r\n\r\nHost: no.example\r\n".getBytes();
        assertNull(HttpHostHeaderParser.parseHost(body, 0, body.length));
        byte[] noName = clientHello((String) null);
        assertNull(HttpHostHeaderParser.parseHost(noName, 0, noName.length));
    }

    @Test
    public void storedRulesDecideProxyDirectAndReject() {
        RuleManager rules = RuleManager.getInstance();
        // Domains match their rules anywhere in the name: reject, then direct, then proxy.
        assertTrue(rules.needProxy("www.google.com", (String) null));      // section 4, k,google
        assertTrue(rules.needProxy("gist.github.com", "114.114.114.114")); // a domain rule beats a range
        assertFalse(rules.needProxy("www.baidu.com", "8.8.8.8"));           // section 5
        assertFalse(rules.needProxy("adservice.google.com", (String) null)); // section 3 before 4
        assertTrue(rules.isReject("adservice.google.com") && rules.isReject("ads.doubleclick.net"));
        assertFalse(rules.isReject("www.google.com"));
        assertFalse(rules.needProxy("example.com", (String) null));         // no rule: direct
        // Ranges: section 1 proxies, section 2 goes direct, both ends included.
        String[] proxied = {"8.8.4.4", "91.108.4.0", "91.108.7.255", "149.154.175.50"};
        String[] direct = {"91.108.8.0", "149.154.176.0", "114.114.114.114", "9.9.9.9"};
        for (int i = 0; i < proxied.length; i++) {
            assertTrue(proxied[i], rules.needProxy("unknown.example", proxied[i]));
            assertFalse(direct[i], rules.needProxy("unknown.example", direct[i]));
        }
        rules.setALL(true); // global mode
        assertTrue(rules.needProxy("www.baidu.com", "114.114.114.114"));
        rules.setALL(false);
        // CoreTest's probes, exact-name checks next to substring ones, in both managers.
        RuleManagerWithoutTrie sets = RuleManagerWithoutTrie.getInstance();
        assertTrue(rules.needProxy("google", 0) && sets.needProxy("google", 0L));
        assertFalse(rules.needProxy("apple.com", 0) || sets.needProxy("apple.com", 0L));
        assertTrue(rules.isDirect("apple.com") && sets.isDirect("apple.com"));
        assertFalse(rules.isDirect("www.apple.com") || sets.isDirect("www.apple.com"));
        assertTrue(rules.isProxy("github.com") && sets.isProxy("github.com"));
        assertTrue(rules.isRejected("doubleclick.net") && sets.isRejected("doubleclick.net"));
        assertFalse(rules.isRejected("blogspot.com") || sets.isRejected("blogspot.com"));
        // The set-based manager: "k," lines match as keywords, and a wide range covers the
        // addresses above a narrower one nested in it.
        assertTrue(sets.needProxy("www.google.com", (String) null) && sets.isProxy("m.youtube.com"));
        sets.addRule("ip-proxy", "100.64.0.0/10");
        sets.addRule("ip-proxy", "100.65.0.0/16");
        assertTrue(sets.needProxy("unknown.example", "100.66.0.1"));
        rules.importRules("100.64.0.0/10\n100.65.0.0/16***section*** ***section*** ***section*** ***section*** ");
        assertTrue(rules.needProxy("unknown.example", "100.66.0.1"));
    }

    @Test
    public void dnsAnswersProxiedNamesFromFakeNetworkAndForwardsOthers() throws Exception {
        PZKey.setValueForKey("KEY_GLOBAL_MODE_DEMAND", "1");
        // A local DNS server, which the dns_cn setting points at.
        try (DatagramSocket dns = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            PZKey.setValueForKey(PZKey.KEY_DNS_CN, "127.0.0.1:" + dns.getLocalPort());
            dns.setSoTimeout(5000);
            PZDNSProxyServer dnsProxy = new PZDNSProxyServer();
            set(service, "dnsProxyServer", dnsProxy);
            dnsProxy.start();
            try {
                // A proxied name gets a fake-network address, remembered for the TCP side.
                byte[] answer = feed(udp(LOCAL, 5353, "114.114.114.114", 53, dnsQuery(0x1234, "www.google.com")));
                assertPacket(answer, "114.114.114.114", 53, LOCAL, 5353);
                assertEquals(0x1234, ByteBuffer.wrap(answer).getShort(28) & 0xFFFF);
                assertEquals(1, ByteBuffer.wrap(answer).getShort(34)); // one answer
                int fake = ByteBuffer.wrap(answer, answer.length - 4, 4).getInt();
                assertTrue(PZKey.isFakeIP(fake));
                feed(tcp(LOCAL, 20100, InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(fake).array()).getHostAddress(), 443, 2, new byte[0]));
                assertEquals("www.google.com", NatSessionManager.getSession((short) 20100).RemoteHost);

                // A direct name goes to the DNS server; its answer comes back with the app's id.
                assertNull(feed(udp(LOCAL, 5354, "114.114.114.114", 53, dnsQuery(0x4321, "www.baidu.com"))));
                DatagramPacket query = new DatagramPacket(new byte[512], 512);
                dns.receive(query);
                ByteBuffer reply = ByteBuffer.allocate(512).put(query.getData(), 0, query.getLength());
                byte[] sent = dnsQuery(0x4321, "www.baidu.com");
                assertArrayEquals(Arrays.copyOfRange(sent, 2, sent.length), Arrays.copyOfRange(query.getData(), 2, query.getLength()));
                reply.putShort(2, (short) 0x8180).putShort(6, (short) 1)
                        .putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(new byte[]{1, 2, 3, 4});
                dns.send(new DatagramPacket(reply.array(), reply.position(), query.getSocketAddress()));
                TestApp.waitFor(() -> tun.size() == 1);
                answer = tun.get(0);
                assertPacket(answer, "114.114.114.114", 53, LOCAL, 5354);
                assertEquals(0x4321, ByteBuffer.wrap(answer).getShort(28) & 0xFFFF);
                assertArrayEquals(new byte[]{1, 2, 3, 4}, Arrays.copyOfRange(answer, answer.length - 4, answer.length));
            } finally {
                dnsProxy.stop();
            }
        }
    }

    @Test
    public void tcpProxyRelaysDirectConnection() throws Exception {
        proxy.start();
        try (ServerSocket remote = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread echo = new Thread(() -> {
                try (Socket s = remote.accept()) {
                    byte[] b = new byte[5];
                    new DataInputStream(s.getInputStream()).readFully(b);
                    s.getOutputStream().write(new String(b).toUpperCase().getBytes());
                } catch (Exception e) {
                    // the test fails on its own read
                }
            });
            echo.start();
            // Without a NAT session there is no target: the connection is dropped.
            try (Socket lost = new Socket("127.0.0.1", proxy.getPort() & 0xFFFF)) {
                lost.setSoTimeout(5000);
                assertEquals(-1, lost.getInputStream().read());
            }
            // The app's connection: its NAT session names a direct address (rule section 2).
            try (Socket app = new Socket()) {
                app.bind(new InetSocketAddress("127.0.0.1", 0));
                NatSessionManager.createSession((short) app.getLocalPort(), ip("114.114.114.114"), (short) remote.getLocalPort());
                app.connect(new InetSocketAddress("127.0.0.1", proxy.getPort() & 0xFFFF));
                app.setSoTimeout(5000);
                app.getOutputStream().write("hello".getBytes());
                byte[] b = new byte[5];
                new DataInputStream(app.getInputStream()).readFully(b);
                assertEquals("HELLO", new String(b));
            }
        }
    }

    @Test
    public void ssrTunnelWritesHandshakeAndTarget() throws Exception {
        try (ServerSocket ssr = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Selector selector = Selector.open()) {
            ConnectDto config = new ConnectDto(1, "", "127.0.0.1", "secret", "aes-256-cfb",
                    String.valueOf(ssr.getLocalPort()), "auth_aes128_md5", "tls1.2_ticket_auth", "");
            SSRTunnel tunnel = new SSRTunnel(config, selector);
            tunnel.connect(InetSocketAddress.createUnresolved("www.google.com", 443));
            Socket peer = ssr.accept();
            peer.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            pump(selector);
            // [total][payload length][auth: time, random, HMAC][32][client id]["0100"][data length][data]
            int total = in.readUnsignedShort();
            byte[] hello = new byte[total - 2];
            in.readFully(hello);
            ByteBuffer h = ByteBuffer.wrap(hello);
            assertEquals(total - 4, h.getShort() & 0xFFFF);
            assertTrue(Math.abs((h.getInt(2) & 0xFFFFFFFFL) - System.currentTimeMillis() / 1000) < 60);
            byte[] clientId = Arrays.copyOfRange(hello, 2 + 32 + 1, 2 + 32 + 1 + 32);
            byte[] key = evpKey("secret");
            byte[] hmacKey = ByteBuffer.allocate(64).put(key).put(clientId).array();
            assertArrayEquals(Arrays.copyOf(hmac(hmacKey, Arrays.copyOfRange(hello, 2, 24)), 10), Arrays.copyOfRange(hello, 24, 34));
            assertEquals(32, hello[34]);
            assertEquals("0100", new String(hello, 67, 4, StandardCharsets.US_ASCII));
            assertEquals(hello.length - 73, h.getShort(71));

            // The server's 129-byte answer: the tunnel sends the target, encrypted, in a frame.
            peer.getOutputStream().write(new byte[129]);
            pump(selector);
            byte[] frame = new byte[22 + 10 + 2];
            in.readFully(frame);
            assertArrayEquals(Arrays.copyOf(hmac(hmacKey, Arrays.copyOf(frame, 22)), 10), Arrays.copyOfRange(frame, 22, 32));
            byte[] data = new byte[ByteBuffer.wrap(frame).getShort(32)];
            in.readFully(data);
            Cipher aes = Cipher.getInstance("AES/CFB/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            // [3: host name][14]www.google.com[443]
            assertArrayEquals("\3\16www.google.com\1\273".getBytes(StandardCharsets.ISO_8859_1), aes.doFinal(data, 16, data.length - 16));
            // Data that fills the caller's buffer: its frames, larger than the buffer, still go out.
            byte[] plain = new byte[4000];
            Arrays.fill(plain, (byte) 'x');
            ByteBuffer full = ByteBuffer.wrap(plain.clone());
            tunnel.beforeSend(full);
            assertFalse(full.hasRemaining());
            ByteBuffer stream = ByteBuffer.allocate(data.length + plain.length).put(data);
            while (stream.hasRemaining()) {
                byte[] part = new byte[in.readUnsignedShort()];
                in.readFully(part);
                stream.put(part);
            }
            byte[] clear = aes.doFinal(stream.array(), 16, stream.capacity() - 16);
            assertArrayEquals(plain, Arrays.copyOfRange(clear, 18, clear.length));
            peer.close();
            tunnel.dispose();
        }
        // Its cipher passes every byte on at once, both ways, as a stream cipher must.
        ICrypt local = CryptFactory.get("aes-256-cfb", "secret");
        ICrypt remote = CryptFactory.get("aes-256-cfb", "secret");
        byte[] first = local.encrypt("GET ".getBytes());
        assertEquals(16 + 4, first.length);
        assertEquals("GET ", new String(remote.decrypt(first)));
        assertEquals("/ HTTP/1.1", new String(remote.decrypt(local.encrypt("/ HTTP/1.1".getBytes()))));
        // A first chunk shorter than the IV is kept until the rest of the IV and data follow.
        ICrypt split = CryptFactory.get("aes-256-cfb", "secret");
        assertEquals(0, split.decrypt(Arrays.copyOf(first, 10)).length);
        assertEquals("GET ", new String(split.decrypt(Arrays.copyOfRange(first, 10, first.length))));
    }

    // ---- helpers ----

    /** Hands the packet to the service as its TUN read loop does; returns what it wrote back. */
    private byte[] feed(byte[] packet) throws Exception {
        tun.clear();
        System.arraycopy(packet, 0, (byte[]) get("packetBuffer"), 0, packet.length);
        Method process = LadderVPNService.class.getDeclaredMethod("processPacket", IPHeader.class, int.class);
        process.setAccessible(true);
        process.invoke(service, get("ipHeader"), packet.length);
        return tun.isEmpty() ? null : tun.get(0);
    }

    /** A session's SYN, ACK and first data packet; returns what the data packet became. */
    private byte[] open(int port, String remote, int remotePort, byte[] data) throws Exception {
        feed(tcp(LOCAL, port, remote, remotePort, 2, new byte[0]));
        feed(tcp(LOCAL, port, remote, remotePort, 0x10, new byte[0]));
        return feed(tcp(LOCAL, port, remote, remotePort, 0x18, data));
    }

    /** Addresses, ports, lengths and both checksums, summed here independently (RFC 1071). */
    private static void assertPacket(byte[] p, String src, int sport, String dst, int dport) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(p);
        int hl = (p[0] & 0x0F) * 4;
        assertEquals(p.length, b.getShort(2) & 0xFFFF);
        assertEquals(ip(src), b.getInt(12));
        assertEquals(ip(dst), b.getInt(16));
        assertEquals(sport, b.getShort(hl) & 0xFFFF);
        assertEquals(dport, b.getShort(hl + 2) & 0xFFFF);
        assertEquals(0xFFFF, sum(p, 0, hl, 0));
        assertEquals(0xFFFF, sum(p, hl, p.length - hl, sum(p, 12, 8, 0) + p[9] + p.length - hl));
        if (p[9] == 17) {
            assertEquals(p.length - hl, b.getShort(hl + 4));
        }
    }

    private static int sum(byte[] data, int offset, int length, long sum) {
        for (int i = 0; i < length; i++) {
            sum += (data[offset + i] & 0xFF) << (i % 2 == 0 ? 8 : 0);
        }
        while (sum > 0xFFFF) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) sum;
    }

    private static byte[] tcp(String src, int sport, String dst, int dport, int flags, byte[] payload) throws Exception {
        return header(6, src, sport, dst, dport, 20 + payload.length)
                .putInt(1000).putInt(2000).put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).put(payload).array();
    }

    private static byte[] udp(String src, int sport, String dst, int dport, byte[] payload) throws Exception {
        return header(17, src, sport, dst, dport, 8 + payload.length).putShort((short) (8 + payload.length)).putShort((short) 0).put(payload).array();
    }

    /** IPv4 header (checksum left 0) and the two ports. */
    private static ByteBuffer header(int protocol, String src, int sport, String dst, int dport, int length) throws Exception {
        return ByteBuffer.allocate(20 + length).put((byte) 0x45).put((byte) 0).putShort((short) (20 + length)).putInt(0).put((byte) 64)
                .put((byte) protocol).putShort((short) 0).putInt(ip(src)).putInt(ip(dst)).putShort((short) sport).putShort((short) dport);
    }

    private static int ip(String address) throws Exception {
        return ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).getInt();
    }

    private static byte[] dnsQuery(int id, String name) {
        ByteBuffer b = ByteBuffer.allocate(512).putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            b.put((byte) label.length()).put(label.getBytes(StandardCharsets.US_ASCII));
        }
        b.put((byte) 0).putShort((short) 1).putShort((short) 1);
        return Arrays.copyOf(b.array(), b.position());
    }

    /** The first record a real TLS client sends; a null host sends no server name. */
    private static byte[] clientHello(String host) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        SSLEngine engine = host == null ? context.createSSLEngine() : context.createSSLEngine(host, 443);
        engine.setUseClientMode(true);
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        engine.beginHandshake();
        engine.wrap(ByteBuffer.allocate(0), out);
        return Arrays.copyOf(out.array(), out.position());
    }

    /** Runs the selector's events the way PZTCPProxyServer does, until it is quiet. */
    private static void pump(Selector selector) throws Exception {
        while (selector.select(300) > 0) {
            for (SelectionKey key : selector.selectedKeys()) {
                SSRTunnel tunnel = (SSRTunnel) key.attachment();
                if (key.isReadable()) {
                    tunnel.onReadable(key);
                } else if (key.isWritable()) {
                    tunnel.onWritable(key);
                } else if (key.isConnectable()) {
                    tunnel.onConnectable();
                }
            }
            selector.selectedKeys().clear();
        }
    }

    /** Shadowsocks' 32-byte key from a password (OpenSSL EVP_BytesToKey with MD5). */
    private static byte[] evpKey(String password) throws Exception {
        byte[] first = MessageDigest.getInstance("MD5").digest(password.getBytes());
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(first);
        return ByteBuffer.allocate(32).put(first).put(md5.digest(password.getBytes())).array();
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }

    private Object get(String name) throws Exception {
        Field field = LadderVPNService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = LadderVPNService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
