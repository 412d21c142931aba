/*
 * Moves between the app's screens: each to... method picks a target activity class and passes it
 * to one of the two toAct overloads, which start it and then finish the calling activity, so the
 * caller does not stay on the back stack. The overload taking a BaseDto puts it into the intent
 * under KEY_LOCAL_INTENT_DATA for the target screen to read. showError shows a SystemDialog over
 * whichever activity ActivityStackMgr reports as current, and toUrl passes a link to whatever app
 * can view it. INSTANCE is the only instance.
 */
package com.calrito.laddervpn.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.dto.BaseDto;
import com.calrito.laddervpn.dto.ParamDto;
import com.calrito.laddervpn.modules.connect.activity.PZConnectActivity;
import com.calrito.laddervpn.modules.connect.activity.PZPHPWebActivity;
import com.calrito.laddervpn.modules.plans.activity.PZPayConfirmActivity;
import com.calrito.laddervpn.modules.plans.activity.PZPlanActivity;
import com.calrito.laddervpn.modules.plans.model.PZPlanDto;
import com.calrito.laddervpn.modules.servers.activity.PZServerActivity;
import com.calrito.laddervpn.modules.settings.activity.PZFaqActivity;
import com.calrito.laddervpn.modules.settings.activity.PZFeedbackActivity;
import com.calrito.laddervpn.modules.settings.activity.PZSettingActivity;
import com.calrito.laddervpn.modules.start.activity.PZLoginActivity;
import com.calrito.laddervpn.modules.start.activity.PZRegisterActivity;
import com.calrito.laddervpn.modules.start.activity.PZWelcomeActivity;
import com.calrito.laddervpn.ui.view.dialog.SystemDialog;
import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.manage.ActivityStackMgr;

/**
 * <h1>Navigator</h1>
 * View Navigator(Activity jump)
 */

public enum Navigator {
    INSTANCE;

    /**
     * The context must be a PuzzActivity because it is cast to one so it can be finished after the
     * target starts; a null context makes the call do nothing except log the target.
     */
    public void toAct(Context context, Class<?> target) {
        PZLogger.info("Navigator Going to " + target.getName());
        if (context != null) {
            Intent intent = new Intent(context, target);
            context.startActivity(intent);
            ((PuzzActivity) context).finish();
        }
    }

    /**
     * Same flow as the overload above, but the data travels as an intent extra, and nothing is
     * logged here.
     */
    public void toAct(Context context, Class<?> target, BaseDto data) {
        if (context != null) {
            Intent intent = new Intent(context, target);
            intent.putExtra("KEY_LOCAL_INTENT_DATA", data);
            context.startActivity(intent);
            ((PuzzActivity) context).finish();
        }
    }

    /**
     * Needs no Context from the caller, because the dialog attaches to the activity at the top of
     * ActivityStackMgr's stack.
     */
    public void showError(String message) {
        Activity activity = ActivityStackMgr.getInstance().currentActivity();
        SystemDialog systemDialog = new SystemDialog(activity, message);
        systemDialog.show();
    }

    public void toWelcome(Context context) {
        toAct(context, PZWelcomeActivity.class);
    }

    public void toRegister(Context context) {
        toAct(context, PZRegisterActivity.class);
    }

    public void toLogin(Context context) {
        toAct(context, PZLoginActivity.class);
    }

    public void toPlan(Context context) {
        toAct(context, PZPlanActivity.class);
    }

    /**
     * The chosen plan reaches PZPayConfirmActivity only through the intent extra set by toAct.
     */
    public void toPayConfirm(Context context, PZPlanDto dto) {
        toAct(context, PZPayConfirmActivity.class, dto);
    }

    public void toConnect(Context context) {
        toAct(context, PZConnectActivity.class);
    }

    public void toPHPWeb(Context context) {
        toAct(context, PZPHPWebActivity.class);
    }

    /**
     * Same screen as the other toConnect, but the ParamDto travels with it as the intent extra.
     */
    public void toConnect(Context context, ParamDto data) {
        toAct(context, PZConnectActivity.class, data);
    }

    public void toSetting(Context context) {
        toAct(context, PZSettingActivity.class);
    }

    public void toServer(Context context) {
        toAct(context, PZServerActivity.class);
    }

    public void toFeedback(Context context) {
        toAct(context, PZFeedbackActivity.class);
    }

    public void toFaq(Context context) {
        toAct(context, PZFaqActivity.class);
    }

    /**
     * Here context is used with no null check and then cast to PuzzActivity, so it must be a
     * non-null PuzzActivity. startActivity throws ActivityNotFoundException when no installed app
     * handles the URI.
     */
    public void toUrl(Context context, String url) {
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        context.startActivity(browserIntent);
        ((PuzzActivity) context).finish();
    }
}
