package com.calrito.laddervpn.core.utils;

/**
 * An app in the per-app proxy list: its label and package name.
 */
public class AppInfo {
    private final String appLabel;
    private final String pkgName;

    public AppInfo(String appLabel, String pkgName) {
        this.appLabel = appLabel;
        this.pkgName = pkgName;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getPkgName() {
        return pkgName;
    }
}
