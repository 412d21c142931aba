package com.calrito.laddervpn.core.utils;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps whose traffic goes through the VPN. An empty list means every app; nothing in the app
 * fills the list yet, so all apps are proxied.
 */
public class AppProxyManager {
    /**
     * Per-app routing (VpnService.Builder.addAllowedApplication) exists from Android 5.0.
     */
    public static boolean isLollipopOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private static AppProxyManager instance;

    public final List<AppInfo> proxyAppInfo = new ArrayList<>();

    private AppProxyManager() {
    }

    public static synchronized AppProxyManager instance(Context context) {
        if (instance == null) {
            instance = new AppProxyManager();
        }
        return instance;
    }
}
