package callbacks;

import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.lib.framework.activity.PuzzActivity;

import java.util.List;

//Permission request Callback
public final class PermissionRequestCallback implements PuzzActivity.PermissionCallback {
    public final int op;

    /**
     * op 3: the splash's forced permissions; without them the app does not start, so the splash
     * closes. Any other op only logs the refusal.
     */
    public PermissionRequestCallback(int op) {
        this.op = op;
    }

    @Override
    public final void onDenied(PuzzActivity activity, List<String> denied) {
        switch (op) {
            case 3: {
                PZLogger.info("Required permissions refused, closing: %s", denied);
                activity.finish();
                break;
            }
            default: {
                PZLogger.info("Permissions refused: %s", denied);
            }
        }
    }
}
