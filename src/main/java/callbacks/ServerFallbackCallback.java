/*
 * Tries servers in order until one returns both pz_ndm and pz_ndm_key. These are combined with
 * LadderDataMgr.pdk, stored, applied through PZApi.refreshNDM and followed by dataMgr.getVersion.
 * A failure, a missing key or a malformed value moves on to dataMgr.fserver at index + 1. The
 * callback receives the failure only after the last index.
 */
package callbacks;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.PuzzDataCallback;
import com.calrito.laddervpn.application.PuzzJsonCallback;
import com.calrito.laddervpn.constant.PZApi;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.core.log.PZLogger;

import org.json.JSONException;
import org.json.JSONObject;

// On failure or missing data, moves on to the next server index
public final class ServerFallbackCallback extends PuzzJsonCallback {
    public final int index;
    public final PuzzDataCallback callback;
    public final LadderDataMgr dataMgr;
    public final String[] servers;

    public ServerFallbackCallback(LadderDataMgr dataMgr, PuzzDataCallback callback, int index, String[] servers) {
        this.dataMgr = dataMgr;
        this.callback = callback;
        this.index = index;
        this.servers = servers;
    }

    @Override
    public final void onFailure(String msg, JSONObject res) {
        PZLogger.info("LadderDataMgr ndm faild %s", res);
        // With three servers, indices 0 and 1 advance, and index 2 reports failure.
        if (index < servers.length - 1) {
            dataMgr.fserver(index + 1, callback);
        } else {
            callback.onFailure(msg, res);
        }
    }

    @Override
    public final void onSuccess(String msg, JSONObject res) {
        try {
            if (res.has("pz_ndm") && res.has("pz_ndm_key")) {
                String ndm = LadderDataMgr.pdk(res.getString("pz_ndm"), res.getString("pz_ndm_key"));
                PZKey.setValueForKey("pz_ndm", ndm);
                PZApi.refreshNDM();
                dataMgr.getVersion(callback);
                // Returning here keeps the fallback below from also starting.
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (index < servers.length - 1) {
            dataMgr.fserver(index + 1, callback);
        } else {
            callback.onFailure(msg, res);
        }
    }
}
