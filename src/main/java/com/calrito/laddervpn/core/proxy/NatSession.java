/*
 * Mutable per-connection NAT record: remote address, host name, traffic counters and last activity
 * time.
 */
package com.calrito.laddervpn.core.proxy;

/**
 * NAT Session
 */
public class NatSession {
    public int RemoteIP;
    public short RemotePort;
    public String RemoteHost;
    public int BytesSent;
    public int PacketSent;
    public long LastNanoTime;
}
