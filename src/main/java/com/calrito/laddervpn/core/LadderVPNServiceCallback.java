/*
 * Receives VPN service status changes as PZKey.VPNStatus values.
 */
package com.calrito.laddervpn.core;

import com.calrito.laddervpn.constant.PZKey;

public interface LadderVPNServiceCallback {
    void onServiceStatusChanged(PZKey.VPNStatus status);
}
