/*
 * Receives an update download's outcome for a version dialog: a loaded file is installed as an
 * APK, and a failure is logged and toasted.
 */
package app.ui.update;

import android.app.Activity;

import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.ui.view.dialog.UpdateVersionDialog;
import com.calrito.laddervpn.ui.view.toast.PZToast;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.action.FileCallback;

import java.io.File;

public final class UpdateFileCallback implements FileCallback {
    public final UpdateVersionDialog dialog;

    public UpdateFileCallback(UpdateVersionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onFileLoaded(File file, PuzzNetworkService.LoadedFrom from) {
        dialog.friendlyDialog.dismiss();
        // The friendlyDialog is dismissed before this check, so it closes even when no file exists
        // to install.
        if (file.exists()) {
            dialog.installApk(file);
        }
    }

    @Override
    public final void onFileFailed() {
        PZLogger.info("Download apk failed");
        PZToast.show((Activity) dialog.context, "Update failed!", "NO");
    }
}
