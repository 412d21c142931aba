/*
 * Handles the server's JSON replies for several user and configuration requests, choosing behavior
 * by the op code fixed at construction. On success, ops 0, 2 and 3 store any current user and set
 * the first-in flag. Op 1 saves version data and reloads URL, language and rule data only when
 * their digests change. Other ops read a user from a different key. Every branch ends by passing
 * the result or error to the wrapped PuzzDataCallback, and an op 1 failure first starts
 * dataMgr.fserver at index 0.
 */
package callbacks;

import com.calrito.laddervpn.application.LadderApplication;
import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.PuzzDataCallback;
import com.calrito.laddervpn.application.PuzzJsonCallback;
import com.calrito.laddervpn.constant.PZApi;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.lib.kit.data.Convert;

import org.json.JSONException;
import org.json.JSONObject;

//LadderDataMgr Json Callback
public final class DataMgrJsonCallback extends PuzzJsonCallback {
    /**
     * Its setupNotifi is called whenever a user record is stored, and its fserver is called when
     * op 1 fails.
     */
    public final LadderDataMgr dataMgr;
    public final PuzzDataCallback callback;
    /**
     * Selects the branch in both onSuccess and onFailure. The log texts tie 0 to verifyAliOrder, 1
     * to getversion, 2 to login, 3 to register and any other value to fetchServer.
     */
    public final int op;

    public DataMgrJsonCallback(LadderDataMgr dataMgr, int op, PuzzDataCallback callback) {
        this.op = op;
        this.dataMgr = dataMgr;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(String message, JSONObject res) {
        try {
            switch (op) {
                case 0: {
                    // A missing currentuser key or a null conversion leaves the stored user
                    // untouched, but the first-in flag is still set and the reply is still
                    // reported.
                    if (res.has("currentuser")) {
                        UserDto user = Convert.toDto(res.getJSONObject("currentuser"), UserDto.class);
                        if (user != null) {
                            LadderDataMgr.setCurrentUser(user);
                            dataMgr.setupNotifi(user);
                        }
                    }
                    PZKey.setValueForKey("com.calrito.user.isfirstin", true);
                    // Passes the whole reply as text, not the parsed object.
                    callback.onSuccess(res.toString());
                    break;
                }
                case 1: {
                    // The check timestamp and the cleared URL are written before any parsing, so
                    // they stay saved even if a required field below is missing.
                    PZKey.setValueForKey("com.calrito.version.timestamp", LadderApplication.getCurrentTime());
                    // Cleared here; the keys loop below refills it only when the reply carries
                    // lastest_version_url.
                    PZKey.setValueForKey("lastest_version_url", "");
                    String version;
                    String code;
                    String[] keys;
                    try {
                        // Both version fields are required: if either is absent, getString throws,
                        // the inner catch reports failure, and nothing after this point is saved.
                        version = res.getString("lastest_version");
                        code = res.getString("lastest_version_code");
                        PZKey.setValueForKey("lastest_version", version);
                        PZKey.setValueForKey("lastest_version_code", code);
                        if (res.has("urls")) {
                            // Each block reloads only when the stored digest differs from the
                            // reply's. If stored md5_urls equals the reply's, PZApi.setUrls is
                            // skipped. A reply with urls but no md5_urls throws here and lands in
                            // the inner catch.
                            if (!PZKey.valueForKey("md5_urls").equals(res.getString("md5_urls"))) {
                                PZKey.setValueForKey("md5_urls", res.getString("md5_urls"));
                                PZApi.setUrls(res.getJSONObject("urls"));
                            }
                        }
                        if (res.has("language")) {
                            if (!PZKey.valueForKey("md5_language").equals(res.getString("md5_language"))) {
                                PZKey.setValueForKey("md5_language", res.getString("md5_language"));
                                PZLang.setLangs(res.getJSONObject("language"));
                            }
                        }
                        if (res.has("rules")) {
                            if (!PZKey.valueForKey("md5_rule").equals(res.getString("md5_rule"))) {
                                PZKey.setValueForKey("md5_rule", res.getString("md5_rule"));
                                PZKey.setValueForKey("rules", res.getString("rules"));
                            }
                        }
                        if (res.has("currentuser")) {
                            UserDto user = Convert.toDto(res.getJSONObject("currentuser"), UserDto.class);
                            if (user != null) {
                                PZLogger.info("LadderDataMgr version has user, put into pref");
                                LadderDataMgr.setCurrentUser(user);
                                dataMgr.setupNotifi(user);
                            }
                        }
                        // Optional string settings are copied as-is when present, and absent keys
                        // keep their earlier stored values.
                        keys = new String[] {"pz_key","dns_cn","dns_global","lastest_version_description",
                                "lastest_version_url",
                                "share_wap_url","share_wap_icon","share_wap_title","share_wap_description",
                                "version_close","version_openshare","version_debug","announcement","tun_default",
                                "version_exroutes","upload_log"};
                        for (String key:keys) {
                            if (res.has(key)) PZKey.setValueForKey(key, res.getString(key));
                        }
                        // Success is signalled with null, unlike the other ops, which pass the
                        // reply text.
                        callback.onSuccess(null);
                    } catch (JSONException e) {
                        callback.onFailure(e.getMessage(), e);
                        PZLogger.error("LadderDataMgr getversion error:%s", e);
                    }
                    break;
                }
                case 2: {
                    // Same as op 0: store any current user, set the first-in flag and report the
                    // reply text.
                    if (res.has("currentuser")) {
                        UserDto user = Convert.toDto(res.getJSONObject("currentuser"), UserDto.class);
                        if (user != null) {
                            LadderDataMgr.setCurrentUser(user);
                            dataMgr.setupNotifi(user);
                        }
                    }
                    PZKey.setValueForKey("com.calrito.user.isfirstin", true);
                    callback.onSuccess(res.toString());
                    break;
                }
                case 3: {
                    if (res.has("currentuser")) {
                        UserDto user = Convert.toDto(res.getJSONObject("currentuser"), UserDto.class);
                        if (user != null) {
                            LadderDataMgr.setCurrentUser(user);
                            dataMgr.setupNotifi(user);
                        }
                    }
                    PZKey.setValueForKey("com.calrito.user.isfirstin", true);
                    callback.onSuccess(res.toString());
                    break;
                }
                default: {
                    // Other ops read the user from docker_user_plan and leave the first-in flag
                    // alone.
                    if (res.has("docker_user_plan")) {
                        UserDto user = Convert.toDto(res.getJSONObject("docker_user_plan"), UserDto.class);
                        if (user != null) {
                            LadderDataMgr.setCurrentUser(user);
                            dataMgr.setupNotifi(user);
                        }
                    }
                    callback.onSuccess(res.toString());
                }
            }
        } catch (JSONException e) {
            // Reached when a present key holds the wrong type, for example a currentuser value
            // that is not an object.
            callback.onFailure(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    @Override
    public final void onFailure(String msg, JSONObject res) {
        // Each failure is forwarded unchanged, and the ops differ only in logging, except op 1.
        switch (op) {
            case 0: {
                PZLogger.info("LadderDataMgr verifyAliOrder faild %s", res);
                callback.onFailure(msg, res);
                break;
            }
            case 1: {
                // Starts the fserver chain at index 0 with the same callback, then reports this
                // failure to that callback right away.
                dataMgr.fserver(0, callback);
                PZLogger.error("LadderDataMgr getversion onFailure:%s", res);
                callback.onFailure(msg, res);
                break;
            }
            case 2: {
                PZLogger.info("LadderDataMgr login faild %s", res);
                callback.onFailure(msg, res);
                break;
            }
            case 3: {
                PZLogger.info("LadderDataMgr register faild %s", res);
                callback.onFailure(msg, res);
                break;
            }
            default: {
                PZLogger.info("LadderDataMgr fetchServer faild %s", res);
                callback.onFailure(msg, res);
            }
        }
    }
}
