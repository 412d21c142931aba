package com.calrito.lib.framework.event;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.events.EventRunnable;

/**
 * The app's event bus. A subscriber registers itself and receives, on the main thread, each
 * dispatched event that one of its public onEvent(EventType) methods accepts. Delivery is queued, so
 * an event dispatched in onCreate reaches a screen that subscribes in onStart.
 */
public final class Events {

    private static final Events INSTANCE = new Events();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> subscribers = new ArrayList<Object>();

    private Events() {
    }

    public static Events get() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * Queues the event for delivery on the main thread; callable from any thread.
     */
    public void dispatch(Object event) {
        handler.post(new EventRunnable(1, event));
    }

    /**
     * Hands the event to the subscribers now (main thread).
     */
    public void deliver(Object event) {
        for (Object subscriber : new ArrayList<Object>(subscribers)) {
            for (Method method : subscriber.getClass().getMethods()) {
                if (method.getName().equals("onEvent") && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(subscriber, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    }
                }
            }
        }
    }
}
