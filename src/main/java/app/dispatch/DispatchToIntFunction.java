package app.dispatch;

import com.calrito.laddervpn.core.tunnel.learn.TCPPayloadAssembler;

import java.util.function.ToIntFunction;

public final class DispatchToIntFunction implements ToIntFunction {
    public final int type;

    public DispatchToIntFunction(int type) {
        this.type = type;
    }

    @Override
    public final int applyAsInt(Object fragment) {
        // Every type expects a byte array fragment and returns its length.
        return TCPPayloadAssembler.fragmentLength((byte[]) fragment);
    }
}
