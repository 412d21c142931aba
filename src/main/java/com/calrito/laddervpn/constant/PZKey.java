package com.calrito.laddervpn.constant;

import com.calrito.laddervpn.core.ipstack.header.CommonMethods;
import com.calrito.laddervpn.core.tunnel.Config;
import com.calrito.lib.kit.application.PuzzApplication;

import config.TunnelConfig;

import java.io.Serializable;
import java.net.InetSocketAddress;

public final class PZKey implements Serializable {


    /**
     * When this preference is non-empty, PZApi substitutes its value as the host of the stored API
     * URLs.
     */
    public final static String KEY_PZ_NDM = "pz_ndm";
    public final static String KEY_PZ_NDM_KEY = "pz_ndm_key";
    public final static String KEY_PZ_KEY = "pz_key";
    public final static String KEY_LC_DEVICETOKEN = "PZLCDEVICETOKEN";

    public final static String KEY_UPLOAD_LOG = "upload_log";

    public final static String KEY_REQ_LANGUAGE = "language";
    public final static String KEY_REQ_URLS = "urls";
    public final static String KEY_REQ_RULE = "rules";
    /**
     * PZApi.urlKey joins this prefix, "_" and an api name, giving keys such as PZ_URL_api_login.
     */
    public final static String KEY_CACHE_URL_PRE = "PZ_URL";
    public final static String KEY_ANNOUNCEMENT = "announcement";
    public final static String KEY_GLOBAL_MODE_DEMAND  = "KEY_GLOBAL_MODE_DEMAND";
    public final static String KEY_GLOBAL_MODE_TXT   = "KEY_GLOBAL_MODE_TXT";
    public final static String KEY_GLOBAL_LOCATION_IMG = "KEY_GLOBAL_LOCATION_IMG";
    public final static String KEY_GLOBAL_LOCATION_TXT = "KEY_GLOBAL_LOCATION_TXT";
    public final static String KEY_TUN_DEFAULT = "tun_default";

    public final static String KEY_VERSION_TYPE = "version_type";
    public final static String KEY_VERSION_OPEN_SHARE = "version_openshare";
    public final static String KEY_VERSION_KEY = "version_key";
    public final static String KEY_VERSION_DEBUG = "version_debug";
    public final static String KEY_VERSION_CLOSE = "version_close";
    public final static String KEY_VERSION_DESC = "version_description";
    public final static String KEY_VERSION_CURRENTUSER = "currentuser";


    public final static String KEY_VERSION_LANGUAGE = "md5_language";
    public final static String KEY_VERSION_RULE = "md5_rule";
    public final static String KEY_VERSION_URLS = "md5_urls";
    public final static String CACHE_VERSION_TIMESTAMP = "com.calrito.version.timestamp";

    public final static String KEY_VERSION_WAP_TITLE = "share_wap_title";
    public final static String KEY_VERSION_WAP_DESC  = "share_wap_description";
    public final static String KEY_VERSION_WAP_ICON  = "share_wap_icon";
    public final static String KEY_VERSION_WAP_URL   = "share_wap_url";

    public final static String KEY_VERSION_LASTEST_VERSION_CODE = "lastest_version_code";
    public final static String KEY_VERSION_LASTEST_VERSION_DESC = "lastest_version_description";
    public final static String KEY_VERSION_LASTEST_VERSION_URL  = "lastest_version_url";
    public final static String KEY_VERSION_LASTEST_VERSION      = "lastest_version";
    public final static String KEY_VERSION_EXROUTES             = "version_exroutes";

    public final static String KEY_DNS_CN = "dns_cn";
    public final static String KEY_DNS_GLOBAL = "dns_global";
    public final static String KEY_DOCKER_USERPLAN = "docker_user_plan";

    public final static String KEY_LOCAL_INTENT_DATA = "KEY_LOCAL_INTENT_DATA";
    public final static String KEY_LOCAL_NOTIFI = "KEY_LOCAL_NOTIFI";

    /**
     * Four states; which transitions happen between them is decided wherever these values are set.
     */
    public enum VPNStatus {
        STOPPED,
        RUNNING,
        ERROR,
        CONNECTING
    }
    /**
     * Intent action strings are full dotted names, unlike the short preference keys above.
     */
    public final static String KEY_LOCAL_SERVICE_ACTION_BIND   = "com.calrito.laddervpn.service.BIND";
    public final static String KEY_LOCAL_SERVICE_ACTION_CLOSE  = "com.calrito.laddervpn.service.CLOSE";
    public final static String KEY_LOCAL_SERVICE_STATUS_UPDATE = "com.calrito.laddervpn.service.STATUS_UPDATE";
    public final static String KEY_LOCAL_SERVICE_EXTRA_STATUS  = "status";

    public final static String KEY_LOCAL_UDPFORWARD = "KEY_LOCAL_UDPFORWARD";

    public final static String CACHE_LEANCLOUD_INSTALL_ID = "com.calrito.user.leancloud.install_id";
    public final static String CACHE_USER_FIRSTIN = "com.calrito.user.isfirstin";
    public final static String CACHE_APP_FIRST_INSTALL = "com.calrito.user.firstinstall";

    public final static String CACHE_DEVICE_TOKEN = "com.calrito.user.device_token";
    public final static String CACHE_USER = "com.calrito.user";
    public final static String CACHE_UPGRADE_DOWNLOAD_ID = "com.calrito.upgrade.download_id";
    public final static String CACHE_CONNECTION = "com.calrito.connection";

    public final static String GLOBAL_MESSAGE_NEED_REFRESH ="com.calrito.global.message.refresh";
    public final static String KEY_INIT_SUCCESS = "KEY_INIT_SUCCESS";



    public final static String KEY_LOCAL_NOTIFICATION_lastDayTen = "com.calrito.laddervpn.notify.lastDayTen";
    public final static String KEY_LOCAL_NOTIFICATION_lastDay18 = "com.calrito.laddervpn.notify.lastDay18";
    public final static String KEY_LOCAL_NOTIFICATION_last2Day = "com.calrito.laddervpn.notify.last2Day";

    /**
     * Each of the three notification keys has its own distinct code, 999, 998 and 997, so the
     * three never share a code.
     */
    public final static int KEY_LOCAL_NOTIFICATION_lastDayTen_CODE = 999;
    public final static int KEY_LOCAL_NOTIFICATION_lastDay18_CODE = 998;
    public final static int KEY_LOCAL_NOTIFICATION_last2Day_CODE = 997;

    public final static String KEY_LOCAL_NOTIFICATION_VPNCHECK = "com.calrito.laddervpn.notify.vpncheck";

    public final static String KEY_REMOTE_MD5 = "KEY_REMOTE_MD5";
    public final static String KEY_REMOTE_MD5_LANG = "KEY_REMOTE_MD5_LANG";
    public final static String KEY_REMOTE_MD5_URL = "KEY_REMOTE_MD5_URL";


    /**
     * The default for a missing key is whatever the one-argument PuzzApplication.getPref returns.
     */
    public static boolean boolForKey(String key) {
        return PuzzApplication.getPref(key);
    }

    public static long longForKey(String key) {
        return PuzzApplication.getLongPref(key);
    }

    /**
     * Defaults to "" rather than null, so a missing key and an empty value look the same; callers
     * such as PZApi test the result with TextUtils.isEmpty.
     */
    public static String valueForKey(String key) {
        return PuzzApplication.getPref(key, "");
    }

    public static void setValueForKey(String key, String value) {
        PuzzApplication.setPrefValue(key, value);
    }

    /**
     * value must not be null, since booleanValue() on a null Boolean throws a
     * NullPointerException.
     */
    public static void setValueForKey(String key, Boolean value) {
        PuzzApplication.setPrefValue(key, value.booleanValue());
    }
    public static void setValueForKey(String key, Long value) {
        PuzzApplication.setPrefValue(key, value);
    }




    public final static int DNS_TTL = 50;
    public final static String VPN_LOCAL_IP = "10.0.0.2";
    public final static String SESSION_NAME = "LadderVPN";
    public final static String DOWNLOAD_APK_NAME = "ladder.apk";
    public final static boolean GOOGLEVERSION  = true;
    public static final boolean IS_IOSKATE_HTTP_HOST_HEADER = true;


    /**
     * Both values are computed once when the class loads, through the same ipStringToInt
     * conversion, so they are packed the same way as any address compared against them.
     */
    public final static int FAKE_NETWORK_MASK = CommonMethods.ipStringToInt("255.255.0.0");
    public final static int FAKE_NETWORK_IP   = CommonMethods.ipStringToInt("172.25.0.0");

    public static boolean isFakeIP(int ip) {

        return (ip & FAKE_NETWORK_MASK) == FAKE_NETWORK_IP;
    }


    /**
     * Returns a new TunnelConfig each call with only ServerAddress set; every other field keeps
     * the value TunnelConfig's constructor gives it.
     */
    public static Config getDefaultTunnelConfig(InetSocketAddress address) {

        Config config = new TunnelConfig();
        config.ServerAddress = address;

        return config;
    }

    /**
     * Returns null when the http.agent system property is not set.
     */
    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

}
