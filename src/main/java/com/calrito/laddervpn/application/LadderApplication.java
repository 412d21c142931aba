/*
 * Sets up process-wide state when the app starts and offers static helpers that the rest of the
 * app calls. init() first makes sure a device id is stored, then installs a persistent cookie
 * store as the JVM-wide cookie handler, creates the LadderDataMgr singleton and seeds the default
 * mode preference. The static helpers read shared preferences through PZKey and PuzzApplication to
 * answer questions such as whether a user is logged in or first-run data has arrived. The device
 * id is generated once from the Android ID and Build fields, then cached in a static field.
 */
package com.calrito.laddervpn.application;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.network.http.PuzzCookieStore;
import com.calrito.lib.util.StringUtil;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.UUID;

public class LadderApplication extends PuzzApplication {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    public static PuzzCookieStore cookieStore;
    private static LadderDataMgr dataManager;
    private static String deviceId = "";
    private static String[] PERMISSIONS_STORAGE = {"android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.SYSTEM_ALERT_WINDOW"};

    @Override
    public void init() {
        PZLogger.info("LadderApplication init");

        // The device id must be stored before any request is built, because
        // LadderDataMgr.createHttpHeader reads it into the PZDEVICETOKEN header.
        setPZDeviceId();
        cookieStore = new PuzzCookieStore(PuzzApplication.context);
        // Installing the store as the default CookieHandler with ACCEPT_ALL makes java.net URL
        // connections in the process send and persist every cookie through cookieStore.
        CookieHandler.setDefault(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
        dataManager = LadderDataMgr.instance(PuzzApplication.context);

        appInit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static boolean checkNetWork() {
        Context context = PuzzApplication.context;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // Returns false when there is no context or no active network, and otherwise
                // reports whether the active network is available.
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    public static long getCurrentTime() {
        // Unix time in whole seconds, the same unit as the plan end times compared in
        // LadderDataMgr.
        return System.currentTimeMillis()/1000;
    }

    public static boolean isFirstInitSuccess() {
        // True only once a non-empty md5_urls value has been stored, which createHttpHeader also
        // sends back to the server.
        return !StringUtil.isNullOrEmpty(PZKey.valueForKey("md5_urls"));
    }

    public static boolean isFirstIn() {
        return PuzzApplication.getPref("com.calrito.user.isfirstin");
    }

    /**
     * Writes the localized MODE_PROXY value only when no mode is stored, so a mode the user has
     * already chosen survives later calls.
     */
    public static void appInit() {
        // 用户自定义模式
        if (StringUtil.isNullOrEmpty(PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND")))
        PZKey.setValueForKey("KEY_GLOBAL_MODE_DEMAND", PZLang.forKey("MODE_PROXY"));
    }

    public static LadderDataMgr getDataManager() {
        return dataManager;
    }

    public static boolean isLogin() {

        UserDto userDto = PuzzApplication.getPrefObject("com.calrito.user", UserDto.class);

        // Login state means only that a UserDto object can be read from preferences; the plan and
        // its expiry are not checked.
        if (userDto == null) {
            return false;
        } else {
            return true;
        }
    }

    public static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取跟目录
        }
        // Returns null when external storage is not mounted, so callers must handle null.
        return sdDir == null ? null : sdDir.toString();
    }

    /**
     * 生成唯一的设备ID：
     * 如果尚未保存设备ID，使用Android ID和设备的硬件信息生成一个UUID并保存
     */
    public static void setPZDeviceId() {
        try {
            // Returns early if an id is already stored, so the id stays stable across launches
            // instead of being regenerated.
            if (!TextUtils.isEmpty(getPZDeviceId())) return;
            String uniqueId = getPseudoUniqueID();
            PZKey.setValueForKey("com.calrito.user.device_token", uniqueId);
        } catch (Exception e) {
            PZLogger.error("LadderApplication setPZDeviceId error: %s", e);
        }
    }
    
    public static String getPseudoUniqueID() {
        // Try to retrieve the Android ID
        String androidID;
        // A null ANDROID_ID falls back to a fixed text, so the UUID still comes from the Build
        // fields alone.
        androidID = Settings.Secure.getString(PuzzApplication.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidID == null) { // if ANDROID_ID is null
            androidID = "unknown";
        }
        // Get information about the Build
        String devIDShort = Build.BOARD +
                            Build.BRAND +
                            Build.DEVICE +
                            Build.DISPLAY +
                            Build.HOST +
                            Build.ID +
                            Build.MANUFACTURER +
                            Build.MODEL +
                            Build.PRODUCT;
        // Concatenate the Android ID with the Build details
        String uniqueID = androidID + devIDShort;
        // nameUUIDFromBytes gives a name-based (type 3) UUID, so the same Android ID and Build
        // values always give the same id; getBytes uses the platform default charset.
        return UUID.nameUUIDFromBytes(uniqueID.getBytes()).toString();
    }

    public static String getPZDeviceId(){
        // Once a non-empty id has been loaded, the static cache is returned and the preference is
        // not read again in this process.
        if (deviceId.equals("")) {
            deviceId = PZKey.valueForKey("com.calrito.user.device_token");
        }
        return deviceId;
    }
}
