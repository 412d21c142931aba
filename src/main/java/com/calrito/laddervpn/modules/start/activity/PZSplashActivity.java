/*
 * Start screen. On create it requests the forced permissions, then checks the network. If the
 * network is down on a first launch whose initialization has not yet succeeded, it shows a dialog
 * with retry, check and cancel actions, handled by SplashDialogListener. initapp asks the shared
 * data manager for the version through a DispatchDataCallback holding this activity. The two goto
 * methods start the welcome or connect screen from the inherited context and finish this one, so
 * going back does not return here.
 */
package com.calrito.laddervpn.modules.start.activity;

import callbacks.PermissionRequestCallback;

import android.content.Intent;
import android.os.Bundle;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.LadderApplication;
import com.calrito.laddervpn.modules.connect.activity.PZConnectActivity;
import com.calrito.laddervpn.modules.plans.activity.DispatchDataCallback;
import com.calrito.laddervpn.ui.view.dialog.CheckRetryCancelDialog;
import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;

/**
 * 欢迎页面
 *
 */
@ContentView(id = R.layout.splashactivity)
public class PZSplashActivity extends PuzzActivity {

    public final void gotoLeadActivity() {
        Intent intent = new Intent(context, PZWelcomeActivity.class);
        context.startActivity(intent);
        context.finish();
    }

    public final void gotoMainActivity() {
        Intent intent = new Intent(context, PZConnectActivity.class);
        context.startActivity(intent);
        context.finish();
    }

    @Override
    public void initapp() {
        LadderApplication.getDataManager().getVersion(new DispatchDataCallback(4,this));
    }

    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {
        // The permission request is issued before the network check, on every create.
        requestPermission(FORCE_REQUIRE_PERMISSIONS, true, new PermissionRequestCallback(3));

        boolean networkAvailable = LadderApplication.checkNetWork();
        // The dialog appears only when both conditions hold: no network and no successful first
        // init. In every other case this method shows nothing.
        if (!networkAvailable) {
            boolean isFirstInitSuccess = LadderApplication.isFirstInitSuccess();
            if (!isFirstInitSuccess) {//首次启动app连接网络失败
                CheckRetryCancelDialog dialog = new CheckRetryCancelDialog(this, new SplashDialogListener(this));
                dialog.show();
            }
        }
    }
}
