package com.calrito.laddervpn.core.tunnel;

import java.net.InetSocketAddress;

/**
 * Base of the tunnel settings that PZKey.getDefaultTunnelConfig hands out (config.TunnelConfig).
 */
public class Config {
    public InetSocketAddress ServerAddress;
}
