/*
 * Resolves user-facing text by key, preferring values stored from a JSON object over the app's
 * bundled string resources. setLangs copies every entry of the object into preferences under its
 * own key, and forKey reads that same key back, falling back to PZRes.stringValue with the key as
 * the resource name when nothing non-empty is cached. The constants are the keys handed to forKey,
 * so each value must match both a JSON key and a resource name for the lookup and its fallback to
 * find text.
 */
package com.calrito.laddervpn.constant;

import android.text.TextUtils;

import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.data.PuzzEditor;
import com.calrito.lib.util.PZRes;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class PZLang {


    /**
     * Each value is the bare text key, such as "SIGN_IN", used unchanged as both the preference
     * key and the resource name.
     */
    public final static String LANG_TIP_LOGOUT_CONFIRM = "TIP_LOGOUT_CONFIRM";
    public final static String LANG_WELCOME_TITLE      = "WELCOME_TITLE";
    public final static String LANG_WELCOME_KEYWORD    = "WELCOME_KEYWORD";
    public final static String LANG_NO_DATA            = "NO_DATA";
    public final static String LANG_CURRENT_SERVER     = "CURRENT_SERVER";
    public final static String LANG_CURRENT_VERSION    = "CURRENT_VERSION";

    public final static String LANG_SIGN_UP_TITLE = "SIGN_UP_TITLE";
    public final static String LANG_SIGN_IN_TITLE = "SIGN_IN_TITLE";
    public final static String LANG_EMAIL_NOLEGAL = "EMAIL_NOLEGAL";

    public final static String LANG_SETTING        = "SETTING";
    public final static String LANG_SETTING_HELP   = "SETTING_HELP";
    public final static String LANG_SETTING_TUN    = "SETTING_TUN";
    public final static String LANG_SETTING_TUN_TIP    = "SETTING_TUN_TIP";
    public final static String LANG_MODE_PROXY    = "MODE_PROXY";

    public final static String LANG_LEFT_DAYS      = "LEFT_DAYS";
    public final static String LANG_INPUT_CAN_NOT_NULL   = "INPUT_CAN_NOT_NULL";
    public final static String LANG_REFRESH_TIP          = "REFRESH_TIP";
    public final static String LANG_REFRESH_KEYWORD          = "REFRESH_KEYWORD";
    public final static String LANG_PAY_CONFIRM          = "PAY_CONFIRM";
    public final static String LANG_LOGOUT          = "LOGOUT";
    public final static String LANG_DOWNLOAD_UPGRADE          = "DOWNLOAD_UPGRADE";
    public final static String LANG_DOWNLOAD_COMPLETE_CLICK_UPGRADE          = "DOWNLOAD_COMPLETE_CLICK_UPGRADE";
    public final static String LANG_DOWNLOAD_COMPLETE_CLICK_BUTTON          = "DOWNLOAD_COMPLETE_CLICK_BUTTON";
    public final static String LANG_LOADING          = "LOADING";
    public final static String LANG_NAV_SETTING   = "NAV_SETTING";
    public final static String LANG_CHANGED_TO_ONDEMAND_MODE   = "CHANGED_TO_ONDEMAND_MODE";
    public final static String LANG_CHANGED_TO_GLOBAL_MODE   = "CHANGED_TO_GLOBAL_MODE";
    public final static String LANG_NEED_RECONNECT   = "NEED_RECONNECT";
    public final static String LANG_PASSWORD_PLACE_HOLDER   = "PASSWORD_PLACE_HOLDER";
    public final static String LANG_EMAIL_PLACE_HOLDER   = "EMAIL_PLACE_HOLDER";
    public final static String LANG_FEEDBACK_PLACE_HOLDER   = "FEEDBACK_PLACE_HOLDER";
    public final static String LANG_SUBMIT   = "SUBMIT";
    public final static String LANG_FEEDBACK= "FEEDBACK";

    public final static String LANG_ABOUT_US = "ABOUT_US";
    public final static String LANG_URL_FAQ = "URL_FAQ";
    public final static String LANG_ABOUT_TWITTER = "ABOUT_TWITTER";
    public final static String LANG_NEW_VERSION = "NEW_VERSION";
    public final static String LANG_GO_INSIDE = "GO_INSIDE";
    public final static String LANG_SWITCH_SERVER_TITLE = "SWITCH_SERVER_TITLE";
    public final static String LANG_SWITCH_SERVER = "SWITCH_SERVER";
    public final static String LANG_GOT_THAT = "GOT_THAT";
    public final static String LANG_SHARE_TO_FRIENDS = "SHARE_TO_FRIENDS";

    public final static String LANG_CONNECT_ONDEMAND = "CONNECT_ONDEMAND";
    public final static String LANG_CONNECT_GLOBAL = "CONNECT_GLOBAL";

    public final static String LANG_PLANS = "PLANS";
    public final static String LANG_GUEST_LOGIN = "GUEST_LOGIN";
    public final static String LANG_GUEST_LOGIN_TIP = "GUEST_LOGIN_TIP";
    public final static String LANG_PLAN_OUT_DATE = "PLAN_OUT_DATE";
    public final static String LANG_BUY_MOREL = "BUY_MORE";
    public final static String LANG_PAGE_PRE = "PAGE_PRE";
    public final static String LANG_FORGOT_PASSWD = "FORGOT_PASSWD";
    public final static String LANG_EMAIL    = "EMAIL";
    public final static String LANG_PASSWORD = "PASSWORD";

    public final static String LANG_SIGN_UP     = "SIGN_UP";
    public final static String LANG_SIGN_IN     = "SIGN_IN";
    public final static String LANG_SIGN_UP_TIP = "SIGN_UP_TIP";
    public final static String LANG_SIGN_IN_TIP = "SIGN_IN_TIP";
    public final static String LANG_VERIFY_SUCCESS = "VERIFY_SUCCESS";

    public final static String LANG_UDP_TIP        = "UDP_TIP";
    public final static String LANG_UDP_CHANGE_MSG = "UDP_CHANGE_MSG";

    public final static String LANG_NOTI_LASTDAY18 = "NOTI_LASTDAY18";
    public final static String LANG_NOTI_LASTDAY = "NOTI_LASTDAY";
    public final static String LANG_NOTI_LAST2DAY = "NOTI_LAST2DAY";
    public final static String LANG_NOTI_TRY_NOW = "NOTI_TRY_NOW";


    /**
     * These carry no LANG_ prefix in their names but are keys of the same kind, resolved through
     * forKey.
     */
    public final static String CHECK = "CHECK";
    public final static String INIT_FAILD= "INIT_FAILD";
    public final static String INIT_FAILD_CHECK_NETWORK= "INIT_FAILD_CHECK_NETWORK";
    public final static String INIT_FAILD_CHECK_NETWORK_TIMEOUT= "INIT_FAILD_CHECK_NETWORK_TIMEOUT";
    /**
     * Looks up key in preferences first; only when that gives null or "" does it go to the
     * resource, so a stored empty string can never override the bundled text.
     */
    public static String forKey(String key) {

        String cacheValue   = PuzzApplication.getPref(key, null);

        if (TextUtils.isEmpty(cacheValue)) {

            // Logs every fallback, so each lookup of an uncached key writes one info line.
            PZLogger.info("PZLang Get lang from string = " + key);

            return PZRes.stringValue(PuzzApplication.context(), key);
        }

        return cacheValue;
    }

    /**
     * Unlike PZApi.setUrls, no prefix is added: the JSON key itself becomes the preference key
     * that forKey later reads. Keys absent from data are left untouched, and an empty object
     * commits an empty batch.
     */
    public static void setLangs(JSONObject data) {

        PuzzEditor langEditor = PuzzApplication.getPreferences().edit();
        Iterator<String> dataItr = data.keys();

        try {
            while (dataItr.hasNext()) {

                String key = dataItr.next();

                // getString is called only with a key the iterator just returned, so the key
                // always exists in data.
                langEditor.putString(key, data.getString(key));
            }
        }
        catch (JSONException e) {

            e.printStackTrace();
        }

        // All entries put in this call are written together in this one commit rather than one
        // preference write per key.
        langEditor.commit();
    }

}
