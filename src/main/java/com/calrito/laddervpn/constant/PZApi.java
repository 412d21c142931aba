/*
 * Resolves and stores the endpoint URLs the app calls, keyed by the api_* names declared here.
 * Each URL is kept in preferences under a key built by urlKey, and urlForKey falls back to a
 * string resource of that same name when nothing non-empty is stored. When the pz_ndm preference
 * holds a host, setUrls and refreshNDM pass each URL through ndmUrl, which keeps the scheme and
 * path but swaps in that host.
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

public final class PZApi {

    public static final String PZ_API_SERVER_FETCH = "api_server_fetch";
    public static final String PZ_API_VERSION = "api_version";
    public static final String PZ_API_SERVER   = "api_server";
    public static final String PZ_API_LOGIN    = "api_login";
    public static final String PZ_API_SIGNUP   = "api_signup";
    public static final String PZ_API_LOGOUT   = "api_logout";
    public static final String PZ_API_PLAN     = "api_plan";
    public static final String PZ_API_PLAN_BUY = "api_plan_buy";
    public static final String PZ_API_FEEDBACK = "api_feedback";
    public static final String PZ_API_VERIFY_ALI_ORDER = "api_verify_ali_order";
    public static final String PZ_API_CREATE_ORDER     = "api_create_order";
    public static final String PZ_API_STATIC           = "api_static";

    public static final String PZ_API_PAY_IAPVERIFY = "api_payment_iapverify";


    public static String ndmUrl(String ndm, String url) {

        String result = "";

        // A url without "//" yields the empty string.
        if (url.indexOf("//") != -1) {

            String[] scheme = url.split("//");
            result = scheme[0] + "//" + ndm;

            if (scheme.length >= 1) {

                // With no "/" after the host there is no path, so the result is just scheme plus
                // the new host.
                String[] domains = scheme[1].indexOf("/") != -1 ? scheme[1].split("/") : new String[0];
                int len = domains.length;

                if (len > 1) {
                    // Starts at 1 because domains[0] is the old host being replaced.
                    for (int i = 1; i < len; i ++) {
                        result = result.concat("/").concat(domains[i]);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only the ten keys listed here are rewritten; PZ_API_PLAN_BUY, PZ_API_STATIC and
     * PZ_API_PAY_IAPVERIFY keep whatever URL they already have.
     */
    public static void refreshNDM() {

        String ndm = PZKey.valueForKey(PZKey.KEY_PZ_NDM);

        if (!TextUtils.isEmpty(ndm)) {

            for (String api: new String[]{PZ_API_VERSION, PZ_API_LOGIN, PZ_API_SIGNUP, PZ_API_LOGOUT,
                    PZ_API_PLAN, PZ_API_SERVER, PZ_API_SERVER_FETCH, PZ_API_FEEDBACK, PZ_API_CREATE_ORDER, PZ_API_VERIFY_ALI_ORDER}) {

                // If the current URL has no "//", ndmUrl returns "" and that is stored, so the
                // next urlForKey for this key falls back to the string resource.
                setUrlForKey(api, ndmUrl(ndm, urlForKey(api)));
            }
        }
    }

    public static void setUrlForKey(String pz_key, String url) {
        PuzzApplication.setPrefValue(urlKey(pz_key), url);
    }

    /**
     * Writes every entry of data in one editor batch, each under urlKey(name) and rewritten with
     * ndmUrl when pz_ndm is set.
     */
    public static void setUrls(JSONObject data) {

        PuzzEditor urlEditor = PuzzApplication.getPreferences().edit();
        Iterator<String> urlKeys = data.keys();

        try {
            while (urlKeys.hasNext()) {

                String key = urlKeys.next();
                String urlKey = urlKey(key);
                String ndm = PZKey.valueForKey(PZKey.KEY_PZ_NDM);

                if (!TextUtils.isEmpty(ndm)) {
                    urlEditor.putString(urlKey, ndmUrl(ndm, data.getString(key)));
                }
                else {
                    urlEditor.putString(urlKey, data.getString(key));
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        urlEditor.commit();
    }

    public static String urlForKey(String pz_key) {

        String cacheKey   = urlKey(pz_key);
        String cacheUrl   = PuzzApplication.getPref(cacheKey, null);

        // Null and empty both count as not cached.
        if (TextUtils.isEmpty(cacheUrl)) {

            PZLogger.info("PZApi Get url from string = " + cacheKey);

            return PZRes.stringValue(PuzzApplication.context(), cacheKey);
        }

        return cacheUrl;
    }

    /**
     * For example "api_login" becomes "PZ_URL_api_login".
     */
    public static String urlKey(String pz_key) {

        return PZKey.KEY_CACHE_URL_PRE + "_" + pz_key;
    }

}
