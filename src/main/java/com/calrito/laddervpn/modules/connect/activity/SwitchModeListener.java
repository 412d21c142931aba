/*
 * Confirmation handler for the mode dialog: it flips the activity's mode between on-demand and
 * global, saves it and updates the label. It then shows the loading wheel and restarts the
 * connection, and the wheel is hidden once the service reports RUNNING.
 */
package com.calrito.laddervpn.modules.connect.activity;

import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.ui.view.dialog.SystemDialog;

public final class SwitchModeListener implements SystemDialog.OnClickListener {
	public final PZConnectActivity activity;
	
	public SwitchModeListener(PZConnectActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final SystemDialog dialog) {
    	// Both the activity field and the stored key are written, so the value reread in onStart
    	// matches.
    	if ("1".equalsIgnoreCase(activity.ondemand)) {
    		activity.ondemand = "0";
    		PZKey.setValueForKey("KEY_GLOBAL_MODE_DEMAND", "0");
    		activity.mode_btn_txt.setText(PZLang.forKey("CONNECT_GLOBAL"));
        } else {
        	activity.ondemand = "1";
        	PZKey.setValueForKey("KEY_GLOBAL_MODE_DEMAND", "1");
        	activity.mode_btn_txt.setText(PZLang.forKey("CONNECT_ONDEMAND"));
        }
    	dialog.dismiss();
    	activity.showLoaddingWheel();
    	// startSvc repeats the consent and plan checks before starting the service.
    	activity.startSvc();
	}
	
	
}
