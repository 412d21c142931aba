/*
 * Handles confirmation of the logout dialog: it shows the activity's loading wheel and then starts
 * the logout request, passing this listener and the dialog to a PlanOrderCallback so the response
 * handler receives both.
 */
package com.calrito.laddervpn.modules.settings.activity;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.modules.plans.activity.PlanOrderCallback;
import com.calrito.laddervpn.ui.view.dialog.SystemDialog;

public final class LogoutClickListener implements SystemDialog.OnClickListener {
    public final PZSettingActivity activity;

    public LogoutClickListener(PZSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final SystemDialog dialog) {
        activity.showLoaddingWheel();
        LadderDataMgr.instance(activity).logout(new PlanOrderCallback(1, this, dialog));
    }
}
