/*
 * Adapts replies for operations such as order creation, logout and server and plan listing to a
 * PuzzDataCallback, selecting behavior by op. JSON replies for ops 2 and 3 become typed lists via
 * Convert, and op 0 yields the order info string. For op 1, the JSON handler does nothing, while a
 * string reply clears the current user. All failures are forwarded unchanged, and only the log
 * line varies.
 */
package callbacks;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.PuzzDataCallback;
import com.calrito.laddervpn.application.PuzzJsonCallback;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.modules.plans.model.PZPlanDto;
import com.calrito.laddervpn.modules.servers.model.PZServerDto;
import com.calrito.lib.kit.data.Convert;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//Operations Callback
public final class OperationJsonCallback extends PuzzJsonCallback {
    public final PuzzDataCallback callback;
    /**
     * Read by all three handlers. The logs tie 0 to createOrder, 1 to logout and unmatched
     * failures to sendFeedback.
     */
    public final int op;

    public OperationJsonCallback(int op, PuzzDataCallback callback) {
        this.op = op;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(String message, JSONObject res) {
        switch (op) {
            case 1: {
                // A JSON reply for op 1 sends nothing to the callback.
                break;
            }
            case 2: {
                // If servers is absent or not an array, the callback is never called for this
                // reply.
                if (res.has("servers")) {
                    try {
                        List<PZServerDto> list = Convert.toListRs(res.getJSONArray("servers"), PZServerDto.class);
                        callback.onSuccess(list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 3: {
                // Same silent outcome as op 2 when plans is missing or malformed.
                if (res.has("plans")) {
                    try {
                        List<PZPlanDto> list = Convert.toListRs(res.getJSONArray("plans"), PZPlanDto.class);
                        callback.onSuccess(list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 0: {
                // A missing or unreadable orderinfo likewise leaves the callback uncalled.
                if (res.has("orderinfo")) {
                    try {
                        callback.onSuccess(res.getString("orderinfo"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Op 4 and unlisted ops pass on only the message text.
            default: callback.onSuccess(message);
        }
    }

    @Override
    public void onSuccess(String message, String res) {
        switch (op) {
            case 1: {
                PZLogger.info("LadderDataMgr logout success:" + res);
                // The stored user is removed before the caller hears of success.
                LadderDataMgr.removeCurrentUser();
                callback.onSuccess(message);
                break;
            }
            case 4: {
                callback.onSuccess(message);
                break;
            }
            case 0: {
                PZLogger.info("LadderDataMgr createOrder success:" + message);
                callback.onSuccess(message);
                break;
            }
            // Ops without a case here use the parent class's string handling.
            default: super.onSuccess(message, res);
        }
    }

    @Override
    public final void onFailure(String msg, JSONObject res) {
        // Every op forwards msg and res as given, and op 0 logs msg instead of res.
        switch (op) {
            case 3: {
                callback.onFailure(msg, res);
                break;
            }
            case 2: {
                callback.onFailure(msg, res);
                break;
            }
            case 1: {
                PZLogger.info("LadderDataMgr logout faild %s", res);
                callback.onFailure(msg, res);
                break;
            }
            case 0: {
                PZLogger.info("LadderDataMgr createOrder faild %s", msg);
                callback.onFailure(msg, res);
                break;
            }
            default: {
                PZLogger.info("LadderDataMgr sendFeedback faild %s", res);
                callback.onFailure(msg, res);
            }
        }
    }
}
