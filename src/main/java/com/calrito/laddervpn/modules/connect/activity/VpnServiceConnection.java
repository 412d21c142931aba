/*
 * Binding callback for PZConnectActivity. On connect it stores the service instance from the local
 * binder, syncs the screen with the service's current state, and registers the activity for later
 * status changes; on disconnect it undoes both.
 */
package com.calrito.laddervpn.modules.connect.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.core.log.PZLogger;

public final class VpnServiceConnection implements ServiceConnection {
	public final PZConnectActivity activity;
	
	public VpnServiceConnection(PZConnectActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only for LadderVPNService's in-process LocalBinder.
		activity.vpnService = ((LadderVPNService.LocalBinder) service).getService();
		activity.isServiceBound = true;
		PZLogger.info("ServiceConnection VPNService onServiceConnected");
		// The current state is applied before the callback is set, so the button is correct even
		// if no further status change arrives.
		activity.updateUI(activity.vpnService.state);
		activity.vpnService.setCallback(activity);
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		if (activity.vpnService != null) {
			activity.vpnService.setCallback(null);
		}
		activity.vpnService = null;
		activity.isServiceBound = false;
	}
}
