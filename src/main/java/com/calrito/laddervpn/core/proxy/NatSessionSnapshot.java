package com.calrito.laddervpn.core.proxy;

/**
 * Holds only primitive values, no object references.
 */
public final class NatSessionSnapshot {
    public int remoteIP;
    /**
     * Ports are signed shorts; read them with & 0xFFFF, as the proxy server does.
     */
    public short remotePort;
    public short localPort;
    public int bytesSent;
    public long lastNanoTime;
    public short sessionState;
}
