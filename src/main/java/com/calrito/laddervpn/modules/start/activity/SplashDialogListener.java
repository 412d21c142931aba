/*
 * Handles the splash network dialog. Retry runs app initialization again, check opens the system
 * wireless settings screen, and cancel pops every activity off the app's activity stack.
 */
package com.calrito.laddervpn.modules.start.activity;

import android.content.Intent;
import android.provider.Settings;

import com.calrito.laddervpn.application.LadderApplication;
import com.calrito.laddervpn.ui.view.dialog.CheckRetryCancelDialog;
import com.calrito.lib.framework.manage.ActivityStackMgr;

public final class SplashDialogListener implements CheckRetryCancelDialog.ClickListener {

    public final PZSplashActivity splashActivity;

    public SplashDialogListener(PZSplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public final void onRetry() {
        LadderApplication.appInit();
    }

    @Override
    public final void onCheck() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // The settings screen is started from the context field that the splash instance holds.
        splashActivity.context.startActivity(intent);
    }

    @Override
    public final void onCancel() {
        ActivityStackMgr.getInstance().popAllActivity();
    }
}
