/*
 * Runs one of three actions picked by a type code fixed at construction, casting the stored target
 * to the kind of object that action needs.
 */
package app.dispatch;

import com.calrito.laddervpn.core.tunnel.learn.PZTunnelManager;

import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableRunnable;

public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object target;

    public DispatchRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target's runtime class must match the type: 0 a PZTunnelManager, 1 and default
        // failable runnables. A mismatch throws ClassCastException.
        switch (this.type) {
            case 0:
                PZTunnelManager.runCleanup((PZTunnelManager) this.target);
                return;
            case 1:
                // Functions.run and Failable.run both execute the failable runnable and rethrow
                // any checked exception it raises as an unchecked one.
                Functions.run((Functions.FailableRunnable) this.target);
                return;
            default:
                Failable.run((FailableRunnable) this.target);
                return;
        }
    }
}
