/*
 * Unpacks JSON responses built as an envelope with success, message and data fields, and routes
 * them to typed callbacks. The network layer calls onSuccess(JSONObject, LoadedFrom). When success
 * is "true", the JSON type of data picks which onSuccess overload gets it; otherwise message is
 * shown in a dialog and onFailure(String, JSONObject) is called. A NEED_LOGIN marker, found as
 * data.url on success or data.code on failure, clears the activity stack and opens the welcome
 * screen with the login flag set. Subclasses must implement the JSONObject success and failure
 * callbacks, while the array and string overloads do nothing unless overridden.
 */
package com.calrito.laddervpn.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calrito.laddervpn.Constant;
import com.calrito.laddervpn.modules.start.activity.PZWelcomeActivity;
import com.calrito.laddervpn.ui.view.dialog.SystemDialog;
import com.calrito.lib.framework.manage.ActivityStackMgr;
import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.action.JsonRequestCallback;
import com.calrito.lib.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json Http Request Callback.
 */
public abstract class PuzzJsonCallback extends JsonRequestCallback {

    /**
     * Bare top-level arrays from the network layer are dropped; only the envelope object path
     * below reaches subclasses.
     */
    @Override
    public void onSuccess(JSONArray result, PuzzNetworkService.LoadedFrom from) {
    }

    public void onSuccess(String message, JSONArray result) {

    }

    public void onSuccess(String message, String data) {

    }

    public abstract void onSuccess(String message, JSONObject result);

    /**
     * Runs when the network layer could not decode a response; the subclass gets a fixed message
     * and a null response.
     */
    @Override
    public void onFailure() {
        Activity activity = ActivityStackMgr.getInstance().currentActivity();
        if (activity != null) {
            isRunningForeground(PuzzApplication.context(), activity);
        }
        onFailure("Decode Response Error!", null);
    }

    public abstract void onFailure(String message, JSONObject response);

    @Override
    public void onSuccess(String result, PuzzNetworkService.LoadedFrom from) {

    }

    @Override
    public void onSuccess(JSONObject result, PuzzNetworkService.LoadedFrom from) {
        try {
            // A missing success, message or data key makes getString throw JSONException, which
            // sends the whole response to the catch block below. On Android, getString turns a
            // nested object or array into its JSON text, so getJSONType can classify data.
            String success = result.getString("success");
            String message = result.getString("message");
            String data = result.getString("data");
            // Only the text "true", in any letter case, counts as success, and a JSON boolean true
            // reads as that text.
            if (success.equalsIgnoreCase("true")) {
                StringUtil.JsonType type = StringUtil.getJSONType(data);
                if (type == StringUtil.JsonType.OBJECT) {
                    JSONObject jObject = result.getJSONObject("data");
                    if (jObject.has("url")) {
                        String url = jObject.getString("url");
                        // With data such as {"url":"NEED_LOGIN"}, the subclass gets no callback at
                        // all: every activity is finished and the welcome screen opens with
                        // INTENT_OUTAPP_TOLOGIN set. Any other url value passes the object through
                        // to onSuccess.
                        if (!StringUtil.isNullOrEmpty(url) && "NEED_LOGIN".equals(url)) {
                            Activity activity = ActivityStackMgr.getInstance().currentActivity();
                            if (activity != null) {
                                Intent intent = new Intent(activity, PZWelcomeActivity.class);
                                intent.putExtra(Constant.INTENT_OUTAPP_TOLOGIN, true);
                                ActivityStackMgr.getInstance().finishAllActivity();
                                activity.startActivity(intent);
                            }
                        } else {
                            onSuccess(message, jObject);
                        }
                    } else {
                        onSuccess(message, jObject);
                    }
                } else if (type == StringUtil.JsonType.ARRAY) {
                    JSONArray jArray = result.getJSONArray("data");
                    onSuccess(message, jArray);
                } else if (type == StringUtil.JsonType.STRING) {
                    onSuccess(message, data);
                } else {
                    // Any other type, such as a number or boolean, also reaches the String
                    // overload with its raw text.
                    onSuccess(message, data);
                }
            } else {
                // data is parsed as an object only when it is non-empty; text that is not an
                // object makes getJSONObject throw, which ends in the catch block.
                if (!StringUtil.isNullOrEmpty(data)) {
                    JSONObject jObject = result.getJSONObject("data");
                    if (jObject.has("code")) {
                        String code = jObject.getString("code");
                        checkRedirect(code);
                    }
                }
                // The dialog is already on screen when the subclass's onFailure runs.
                if (!StringUtil.isNullOrEmpty(message)) {
                    Activity activity = ActivityStackMgr.getInstance().currentActivity();
                    if (activity != null) {
                        SystemDialog systemDialog = new SystemDialog(activity, message);
                        systemDialog.show();
                    }
                }
                onFailure(message, result);
            }

        } catch (JSONException e) {
            // Every parse error ends here. If message can be read, it is shown and passed on;
            // without it the user sees "Timeout!" and the subclass gets the generic decode error.
            // In every case the raw result is passed along too.
            Activity activity = ActivityStackMgr.getInstance().currentActivity();
            if (result.has("message")) {
                try {
                    String message = result.getString("message");
                    if (activity != null) new SystemDialog(activity, message).show();
                    onFailure(message, result);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    onFailure("Decode Response Error!", result);
                }
            } else {
                if (activity != null) new SystemDialog(activity, "Timeout!").show();
                onFailure("Decode Response Error!", result);
            }

        }
    }

    /**
     * Same redirect as the url case on the success path, used for data.code on failure; the intent
     * is started from the activity taken before finishAllActivity.
     */
    private void checkRedirect(String code) {
        if (!StringUtil.isNullOrEmpty(code) && "NEED_LOGIN".equals(code)) {
            Activity activity = ActivityStackMgr.getInstance().currentActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, PZWelcomeActivity.class);
                intent.putExtra(Constant.INTENT_OUTAPP_TOLOGIN, true);
                ActivityStackMgr.getInstance().finishAllActivity();
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Compares the package of the top task's top activity with the activity's own package; get(0)
     * throws when getRunningTasks returns an empty list.
     */
    private boolean isRunningForeground(Context context, Activity activity) {
        @SuppressWarnings("deprecation") String currentPackageName = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName();
        return !TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(activity.getPackageName());
    }
}
