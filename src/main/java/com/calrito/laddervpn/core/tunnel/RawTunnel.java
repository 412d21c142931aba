/*
 * Relays bytes between the app's socket and a direct connection without changing them. Because
 * isTunnelEstablished is always true, every read passes straight to the brother.
 */
package com.calrito.laddervpn.core.tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A tunnel that passes bytes unchanged: the app's side, and direct connections.
 */
public class RawTunnel extends Tunnel {

    public RawTunnel(InetSocketAddress serverAddress, Selector selector) throws IOException {
        super(serverAddress, selector);
    }

    public RawTunnel(SocketChannel innerChannel, Selector selector) throws IOException {
        super(innerChannel, selector);
    }

    /**
     * Reading starts on both sides only once this side has connected. The buffer goes unused
     * because there is no handshake to send.
     */
    @Override
    protected void onConnected(ByteBuffer buffer) throws IOException {
        beginReceive();
        beginReceiveBrother();
    }

    @Override
    protected void afterReceived(ByteBuffer buffer) {
    }

    @Override
    protected void beforeSend(ByteBuffer buffer) {
    }

    @Override
    protected boolean isTunnelEstablished() {
        return true;
    }

    @Override
    protected void onDispose() {
    }
}
