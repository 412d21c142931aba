/*
 * Payload-free event; PZConnectActivity opens the update dialog whenever it receives one.
 */
package com.calrito.laddervpn.event;

public class UpdateVersionEvent {
    public UpdateVersionEvent() {
    }
}
