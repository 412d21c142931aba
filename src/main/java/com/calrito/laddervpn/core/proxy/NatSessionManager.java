package com.calrito.laddervpn.core.proxy;

import com.calrito.laddervpn.core.ipstack.header.CommonMethods;

import java.util.concurrent.ConcurrentHashMap;

/**
 * NAT sessions keyed by the app's local port. The VPN thread creates them and the TCP proxy
 * thread reads them. A port holds one session, replaced when the port is used again.
 */
public class NatSessionManager {
    private static final ConcurrentHashMap<Short, NatSession> Sessions = new ConcurrentHashMap<>();

    public static NatSession getSession(short portKey) {
        return Sessions.get(portKey);
    }

    public static int getSessionCount() {
        return Sessions.size();
    }

    /**
     * RemoteHost starts as the name the DNS proxy gave this address out for (a fake-network
     * address), else as the address itself; the first HTTP or TLS packet may set a better name.
     */
    public static NatSession createSession(short portKey, int remoteIP, short remotePort) {
        NatSession session = new NatSession();
        session.LastNanoTime = System.nanoTime();
        session.RemoteIP = remoteIP;
        session.RemotePort = remotePort;
        session.RemoteHost = PZDNSProxyServer.reverseLookup(remoteIP);
        if (session.RemoteHost == null) {
            session.RemoteHost = CommonMethods.ipIntToString(remoteIP);
        }
        Sessions.put(portKey, session);
        return session;
    }
}
