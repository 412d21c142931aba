package com.calrito.laddervpn.core.tunnel;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.core.tunnel.ssr.SSRTunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TunnelFactory {

    /**
     * The app's side of a connection accepted by the proxy server.
     */
    public static Tunnel wrap(SocketChannel channel, Selector selector) throws IOException {
        return new RawTunnel(channel, selector);
    }

    /**
     * A resolved address is reached directly; an unresolved host name goes through the stored
     * proxy connection.
     */
    public static Tunnel createTunnelByConfig(InetSocketAddress destAddress, Selector selector) throws IOException {
        if (destAddress.isUnresolved()) {
            return new SSRTunnel(LadderDataMgr.getConnectDto(), selector);
        }
        return new RawTunnel(destAddress, selector);
    }
}
