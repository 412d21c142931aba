package com.calrito.laddervpn.modules.connect.activity;

import android.webkit.JavascriptInterface;

/**
 * Reached by the local help page as window.android.
 */
public class AndroidJsInterface {
    private final PZPHPWebActivity activity;

    public AndroidJsInterface(PZPHPWebActivity activity) {
        this.activity = activity;
    }

    /**
     * Leaves the help page as its back button does. Page calls arrive on a WebView thread.
     */
    @JavascriptInterface
    public void back() {
        activity.runOnUiThread(() -> activity.clickBack(null));
    }
}
