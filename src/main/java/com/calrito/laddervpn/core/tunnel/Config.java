package com.calrito.laddervpn.core.tunnel;

/**
 * Base of the tunnel settings that PZKey.getDefaultTunnelConfig hands out (config.TunnelConfig).
 */
public class Config {
}
