/*
 * Handles confirmation of the UDP change dialog by stopping the VPN service through the settings
 * activity and then dismissing the dialog.
 */
package com.calrito.laddervpn.modules.settings.activity;

import com.calrito.laddervpn.ui.view.dialog.SystemDialog;

public final class StopServiceClickListener implements SystemDialog.OnClickListener {
    public final PZSettingActivity activity;

    public StopServiceClickListener(PZSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(SystemDialog dialog) {
        activity.stopSvc();
        dialog.dismiss();
    }
}
