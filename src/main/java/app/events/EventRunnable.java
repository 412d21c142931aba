/*
 * Hands an event to the shared Events instance when run: type 0 calls dispatch, and every other
 * type calls deliver, both on the object returned by Events.get().
 */
package app.events;

import com.calrito.lib.framework.event.Events;

public final class EventRunnable implements Runnable {
    public final Object event;
    public final int type;

    public EventRunnable(int type, Object event) {
        this.type = type;
        this.event = event;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                Events.get().dispatch(this.event);
                return;
            default:
                Events.get().deliver(this.event);
                return;
        }
    }
}
