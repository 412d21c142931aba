package com.calrito.laddervpn.core.proxy;

import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.core.ipstack.dns.DnsPacket;
import com.calrito.laddervpn.core.ipstack.dns.Question;
import com.calrito.laddervpn.core.ipstack.header.IPHeader;
import com.calrito.laddervpn.core.ipstack.header.UDPHeader;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.core.pac.RuleManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the DNS queries read from the tunnel. A name that the rules send through the proxy gets
 * an address of the fake network, remembered so that the TCP side can tell the host; other
 * queries go to the DNS server of the current mode through a protected socket, and each reply is
 * written back into the tunnel as coming from the server the app asked.
 */
public class PZDNSProxyServer implements Runnable {
    private static final HashMap<Integer, String> FakeHosts = new HashMap<>();
    private static final HashMap<String, Integer> FakeIPs = new HashMap<>();
    private static int lastFakeHostID;

    /**
     * Forwarded queries by the ID they were sent with, holding the app's own ID and a copy of
     * the request's IP and UDP headers.
     */
    private final ConcurrentHashMap<Short, QueryState> queries = new ConcurrentHashMap<>();
    private final DatagramSocket client;
    private final InetSocketAddress dnsServer;
    private volatile boolean stopped;
    private short lastQueryID;

    private static class QueryState {
        short clientQueryID;
        byte[] headers;
    }

    /**
     * On-demand mode ("1") asks the dns_cn server, global mode the dns_global one (host or
     * host:port); an unset one falls back to the server that the VPN interface announces.
     */
    public PZDNSProxyServer() throws IOException {
        boolean onDemand = "1".equalsIgnoreCase(PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND"));
        String server = PZKey.valueForKey(onDemand ? PZKey.KEY_DNS_CN : PZKey.KEY_DNS_GLOBAL).trim();
        if (server.isEmpty()) {
            server = onDemand ? "114.114.114.114" : "8.8.8.8";
        }
        // "host" asks port 53; "host:port" another port
        int colon = server.indexOf(':');
        dnsServer = colon < 0 ? new InetSocketAddress(InetAddress.getByName(server), 53)
                : new InetSocketAddress(InetAddress.getByName(server.substring(0, colon)), Integer.parseInt(server.substring(colon + 1)));
        client = new DatagramSocket(0);
        // the socket's traffic must leave outside the VPN, or the queries would loop back here
        if (LadderVPNService.Instance != null && !LadderVPNService.Instance.protect(client)) {
            PZLogger.error("PZDNSProxyServer could not protect its socket.");
        }
    }

    public void start() {
        new Thread(this, "PZDNSProxyServerThread").start();
    }

    public void stop() {
        stopped = true;
        client.close();
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * The name a fake-network address was given out for, or null.
     */
    static synchronized String reverseLookup(int ip) {
        return PZKey.isFakeIP(ip) ? FakeHosts.get(ip) : null;
    }

    /**
     * One address per name, counting up through the /16 and reusing the oldest after 65534.
     */
    private static synchronized int fakeIPForDomain(String domain) {
        Integer ip = FakeIPs.get(domain);
        if (ip == null) {
            lastFakeHostID = lastFakeHostID % 0xFFFE + 1;
            ip = PZKey.FAKE_NETWORK_IP | lastFakeHostID;
            String old = FakeHosts.put(ip, domain);
            if (old != null) {
                FakeIPs.remove(old);
            }
            FakeIPs.put(domain, ip);
        }
        return ip;
    }

    /**
     * Runs on the VPN thread with the packet in the service's shared buffer.
     */
    public void onDnsRequestReceived(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket) {
        Question question = dnsPacket.Questions[0];
        int dnsOffset = udpHeader.m_Offset + 8;
        if (RuleManager.getInstance().needProxy(question.Domain, null)) {
            // An A question gets the fake address; other types an empty answer, so that the app
            // uses the IPv4 one.
            if (question.Type == 1) {
                DnsPacket.Resource answer = new DnsPacket.Resource();
                answer.Domain = question.Domain;
                answer.Type = 1;
                answer.Class = 1;
                answer.TTL = PZKey.DNS_TTL;
                answer.Data = ByteBuffer.allocate(4).putInt(fakeIPForDomain(question.Domain)).array();
                dnsPacket.Resources = new DnsPacket.Resource[]{answer};
            }
            dnsPacket.Questions = new Question[]{question};
            dnsPacket.Header.Flags = (short) 0x8180; // response, recursion desired and available
            dnsPacket.ToBytes(ByteBuffer.wrap(ipHeader.m_Data, dnsOffset, ipHeader.m_Data.length - dnsOffset));
            PZLogger.debug("PZDNSProxyServer fake answer: %s", question.Domain);
            reply(ipHeader, udpHeader, dnsPacket.Size);
            return;
        }

        QueryState state = new QueryState();
        state.clientQueryID = dnsPacket.Header.ID;
        state.headers = Arrays.copyOfRange(ipHeader.m_Data, ipHeader.m_Offset, dnsOffset);
        short queryID;
        synchronized (this) {
            queryID = ++lastQueryID;
        }
        queries.put(queryID, state);
        ByteBuffer.wrap(ipHeader.m_Data).putShort(dnsOffset, queryID);
        try {
            client.send(new DatagramPacket(ipHeader.m_Data, dnsOffset, ipHeader.getDataLength() - 8, dnsServer));
        } catch (IOException e) {
            queries.remove(queryID);
            PZLogger.error("PZDNSProxyServer send %s failed: %s", question.Domain, e.getMessage());
        }
    }

    /**
     * Turns the request in ip into its reply: addresses and ports swapped, lengths set for a
     * DNS message of dnsSize bytes, checksums computed by the service's send method.
     */
    private static void reply(IPHeader ip, UDPHeader udp, int dnsSize) {
        int sourceIP = ip.getSourceIP();
        ip.setSourceIP(ip.getDestinationIP());
        ip.setDestinationIP(sourceIP);
        short sourcePort = udp.getSourcePort();
        udp.setSourcePort(udp.getDestinationPort());
        udp.setDestinationPort(sourcePort);
        udp.setTotalLength(8 + dnsSize);
        ip.setTotalLength(ip.getHeaderLength() + 8 + dnsSize);
        LadderVPNService.Instance.sendUDPPacket(ip, udp);
    }

    /**
     * Receives the server's replies until stop closes the socket.
     */
    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (!stopped) {
                packet.setLength(buffer.length);
                client.receive(packet);
                try {
                    QueryState state = packet.getLength() < 12 ? null : queries.remove(ByteBuffer.wrap(buffer).getShort(0));
                    if (state != null) {
                        byte[] data = Arrays.copyOf(state.headers, state.headers.length + packet.getLength());
                        System.arraycopy(buffer, 0, data, state.headers.length, packet.getLength());
                        ByteBuffer.wrap(data).putShort(state.headers.length, state.clientQueryID);
                        IPHeader ip = new IPHeader(data, 0);
                        reply(ip, new UDPHeader(data, ip.getHeaderLength()), packet.getLength());
                    }
                } catch (Exception e) {
                    PZLogger.error("PZDNSProxyServer reply failed: %s", e.getMessage());
                }
            }
        } catch (Exception e) {
            if (!stopped) {
                PZLogger.error("Exception in PZDNSProxyServer run loop", e);
            }
        } finally {
            stop();
        }
    }
}
