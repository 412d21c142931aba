/*
 * Event object carrying a single integer state to its subscribers.
 */
package com.calrito.laddervpn.event;

public class MainLDEvent {
    public int state;
    public MainLDEvent(int state) {
        this.state = state;
    }
}
