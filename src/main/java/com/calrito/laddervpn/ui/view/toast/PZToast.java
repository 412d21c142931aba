package com.calrito.laddervpn.ui.view.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Short message toast. type is "YES" for a success and "NO" for a failure, which stays longer.
 */
public final class PZToast {

    private PZToast() {
    }

    public static void show(Context context, String message, String type) {
        Toast.makeText(context, message, "NO".equals(type) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
