package app.dispatch;

import com.calrito.laddervpn.core.tunnel.learn.PZTunnel;
import com.calrito.laddervpn.core.tunnel.learn.PZTunnelManager;

import java.util.function.BiConsumer;

/**
 * Type 0 treats the arguments as a tunnel id and its tunnel to close; any other type appends the
 * second to a StringBuilder.
 */
public final class DispatchBiConsumer implements BiConsumer {
    public final int type;

    public DispatchBiConsumer(int i) {
        this.type = i;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        switch (this.type) {
            case 0:
                PZTunnelManager.closeTunnel((Long) obj, (PZTunnel) obj2);
                return;
            default:
                ((StringBuilder) obj).append(obj2);
                return;
        }
    }
}
