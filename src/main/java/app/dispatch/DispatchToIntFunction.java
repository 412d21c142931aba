package app.dispatch;

import com.calrito.laddervpn.core.tunnel.learn.TCPPayloadAssembler;

import java.util.function.ToIntFunction;

public final class DispatchToIntFunction implements ToIntFunction {
    public final int type;

    public DispatchToIntFunction(int i) {
        this.type = i;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        // Every type expects a byte array fragment and returns its length.
        return TCPPayloadAssembler.fragmentLength((byte[]) obj);
    }
}
