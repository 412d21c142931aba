/*
 * Routes a two-argument callback by a type code fixed at construction: type 0 closes a tunnel
 * keyed by its Long id.
 */
package app.dispatch;

import com.calrito.laddervpn.core.tunnel.learn.PZTunnel;
import com.calrito.laddervpn.core.tunnel.learn.PZTunnelManager;

import java.util.function.BiConsumer;

public final class DispatchBiConsumer implements BiConsumer {
    public final int type;

    public DispatchBiConsumer(int type) {
        this.type = type;
    }

    @Override
    public final void accept(Object first, Object second) {
        switch (this.type) {
            case 0:
                PZTunnelManager.closeTunnel((Long) first, (PZTunnel) second);
                return;
            // Any type other than 0 lands here, and first must be a StringBuilder or the cast
            // throws.
            default:
                ((StringBuilder) first).append(second);
                return;
        }
    }
}
