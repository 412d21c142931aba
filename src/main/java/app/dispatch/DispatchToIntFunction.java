package app.dispatch;

import com.calrito.laddervpn.core.tunnel.learn.TCPPayloadAssembler;

import java.util.function.ToIntFunction;

import org.apache.commons.lang3.concurrent.BackgroundInitializer;

public final class DispatchToIntFunction implements ToIntFunction {
    public final int type;

    public DispatchToIntFunction(int i) {
        this.type = i;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        // Type 0 expects a byte array fragment; every other type expects a BackgroundInitializer
        // and returns its task count.
        switch (this.type) {
            case 0:
                return TCPPayloadAssembler.fragmentLength((byte[]) obj);
            default:
                return ((BackgroundInitializer) obj).getTaskCount();
        }
    }
}
