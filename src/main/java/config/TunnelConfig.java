/*
 * Subclasses the tunnel Config and keeps its inherited hash code.
 */
package config;

import com.calrito.laddervpn.core.tunnel.Config;

public final class TunnelConfig extends Config {
    @Override
    public final int hashCode() {
        return super.hashCode();
    }
}
