/*
 * Central data layer: one process-wide instance, created through instance(Context), keeps the
 * Context it needs for network, alarm and intent calls. Static helpers store and read the current
 * user and connection in preferences, and getConnectDto decodes the stored connection fields with
 * pd/pdk before returning them. Each request method logs, builds a parameter map, and sends it
 * through PuzzNetworkService with the shared headers from createHttpHeader, handing the JSON reply
 * to a callback object. Other helpers schedule plan-expiry alarms, compare version strings and
 * launch the APK installer.
 */
package com.calrito.laddervpn.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.constant.PZApi;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.dto.ConnectDto;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.laddervpn.modules.plans.model.PZPlanDto;
import com.calrito.laddervpn.modules.servers.model.PZServerDto;
import com.calrito.laddervpn.modules.settings.model.PZSettingDto;
import com.calrito.laddervpn.modules.settings.model.PZSettingTypeEnum;
import com.calrito.laddervpn.modules.start.model.LoginDto;
import com.calrito.laddervpn.modules.start.model.RegisterDto;
import com.calrito.laddervpn.service.PZDataReceiver;
import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.data.Convert;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.util.PZRes;

import callbacks.DataMgrJsonCallback;
import callbacks.OperationJsonCallback;
import callbacks.ServerFallbackCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LadderDataMgr {
    private Context context;

    private static LadderDataMgr singleton = null;
    private static final Logger log = Logger.getLogger(LadderDataMgr.class.getName());


    /**
     * The class lock makes the check-and-create step run once even under concurrent calls; the
     * first caller's Context is kept and Contexts passed later are ignored, and a failure is
     * rethrown unchecked.
     */
    public static LadderDataMgr instance(Context context) {
        synchronized (LadderDataMgr.class) {
            if (singleton == null) {
                try {
                    singleton = new LadderDataMgr();
                    singleton.init(context);

                } catch (Exception e) {
                    log.log(Level.WARNING, "exception in test case", e);
                    throw new RuntimeException(e);
                }
            }
            return singleton;
        }
    }

    private LadderDataMgr(){}

    private void init(Context context) {
        this.context = context;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis()/1000;
    }

    public static void setCurrentUser(UserDto user) {

        PuzzApplication.setPrefObject("com.calrito.user", user);
        // The connection is stored only for a user whose plan is active, whose end_time is still
        // in the future (in seconds) and who has a docker_1 entry; otherwise any connection stored
        // earlier is left as it was.
        if (user != null && user.getUserplan() != null && user.getUserplan().getIsactive() && user.getUserplan().getEnd_time() > getCurrentTime() && user.getDocker_1() != null) {
            ConnectDto connectDto = new ConnectDto(user.getDocker_1().getDocker_id().intValue(), "",
                    user.getDocker_1().getIp(),
                    user.getDocker_1().getPassword(), user.getDocker_1().getMethod(),
                    user.getDocker_1().getPort(), user.getDocker_1().getProtocol_type(),
                    user.getDocker_1().getStream_type(), user.getDocker_1().getRedir());
            // The docker values are copied as received, so they stay in encoded form until
            // getConnectDto passes them through pd.
            PuzzApplication.setPrefObject("com.calrito.connection", connectDto);
        }
    }

    public static void removeCurrentUser() {

        // The user and the connection are removed together, so getConnectDto returns null after
        // logout.
        PuzzApplication.removePref("com.calrito.user");
        PuzzApplication.removePref("com.calrito.connection");
    }

    public static UserDto getCurrentUser() {

        UserDto userDto =  PuzzApplication.getPrefObject("com.calrito.user", UserDto.class);

        return userDto;
    }

    public static ConnectDto getConnectDto() {
        ConnectDto connectDto = PuzzApplication.getPrefObject("com.calrito.connection",
                ConnectDto.class);

        if (connectDto != null) {
            // Each stored string is decoded with the pz_key preference; a field whose check value
            // does not match comes back null.
            connectDto.host = LadderDataMgr.pd(connectDto.host);
            connectDto.password = LadderDataMgr.pd(connectDto.password);
            connectDto.method = LadderDataMgr.pd(connectDto.method);
            connectDto.remotePort = LadderDataMgr.pd(connectDto.remotePort);
            connectDto.protocol_type = LadderDataMgr.pd(connectDto.protocol_type);
            connectDto.stream_type = LadderDataMgr.pd(connectDto.stream_type);
            connectDto.obfs_param = LadderDataMgr.pd(connectDto.obfs_param);
            // udpdns is not part of the stored connection; it is read from the local switch
            // preference every time, so a toggle in settings takes effect on the next read.
            connectDto.udpdns = PZKey.boolForKey("KEY_LOCAL_UDPFORWARD");
        }

        return connectDto;
    }

    public final void setupNotifi(UserDto currentUser) {
        if (currentUser.getUserplan() != null &&
                currentUser.getUserplan().getEnd_time() != null) {
            Long currentTime = currentUser.getUserplan().getEnd_time();
            // Alarms fire 14h, 6h and 36h before end_time; for example, end_time 200000 gives
            // 149600, 178400 and 70400 seconds. A time already in the past makes the AlarmManager
            // deliver at once.
            Long lastDayTenTime = currentTime - 14*3600;
            Long lastDay18Time = currentTime - 6*3600;
            Long last2DayTime = currentTime - 36*3600;
            createNotifi(lastDayTenTime, "com.calrito.laddervpn.notify.lastDayTen", 999);
            createNotifi(lastDay18Time, "com.calrito.laddervpn.notify.lastDay18", 998);
            createNotifi(last2DayTime, "com.calrito.laddervpn.notify.last2Day", 997);
        }
    }

    private void createNotifi(long time, String action, int sourceId) {

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PZDataReceiver.class);
        intent.setAction(action);
        // Each of the three alarms uses its own request code (999, 998, 997) and action, so they
        // stay separate PendingIntents and do not overwrite each other.
        PendingIntent pi = PendingIntent.getBroadcast(context, sourceId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Cancelling first means that calling setupNotifi again with a new end_time replaces the
        // alarm instead of stacking two.
        alarmManager.cancel(pi);
        // time is in seconds and is multiplied by 1000 for the millisecond trigger; RTC does not
        // wake the device, so delivery can wait until it is awake.
        alarmManager.set(AlarmManager.RTC, time*1000, pi);

        PZLogger.info("LadderDataMgr createNotifi action=" + action + " triggerAtMillis=" + time);
    }

    public final void fserver(final int index, final PuzzDataCallback<Object> cb){

        String[] ndms = {

                "",
                "",
                "",
                "",

                "",
                "",
                ""
        };

        PZLogger.info("LadderDataMgr going to fserver");

        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "1");

        // index must lie within the seven-entry array, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        String surl = ndms[index];
        String url = ("" + pdk(surl, "") + "");

        PZLogger.info("LadderDataMgr NDM URL:" + url);
        // The callback receives this manager, the index and the whole array, so it can move on to
        // another entry when the request fails.
        PuzzNetworkService.instance(context).post(url, params, LadderDataMgr.createHttpHeader(), null).json(new ServerFallbackCallback(LadderDataMgr.this, cb, index, ndms));

    }

    public void logout(final PuzzDataCallback<String> callBack) {

        PZLogger.info("LadderDataMgr going to logout");

        PuzzNetworkService.instance(context).get(PZApi.urlForKey("api_logout"), null
                ,createHttpHeader())
                .json(new OperationJsonCallback(1, callBack));
    }

    public void login(LoginDto loginDto, final PuzzDataCallback<String> callBack) {

        PZLogger.info("LadderDataMgr going to login");

        // The DTO's fields are turned into the form parameters; DataMgrJsonCallback gets this
        // manager, unlike the OperationJsonCallback calls.
        PuzzNetworkService.instance(context).post(PZApi.urlForKey("api_login"), Convert.toMapFromObject(loginDto)
                ,createHttpHeader(), null)
                .json(new DataMgrJsonCallback(LadderDataMgr.this, 2, callBack));
    }

    public void register(RegisterDto registerDto, final PuzzDataCallback<String> callBack) {

        PZLogger.info("LadderDataMgr going to register");

        PuzzNetworkService.instance(context).post(PZApi.urlForKey("api_signup"), Convert.toMapFromObject(registerDto)
                ,createHttpHeader(), null)
                .json(new DataMgrJsonCallback(LadderDataMgr.this, 3, callBack));
    }

    public void getVersion(final PuzzDataCallback<Object> callBack) {

        PZLogger.info("LadderDataMgr getversion url=%s", PZApi.urlForKey("api_version"));

        PuzzNetworkService.instance(context).get(PZApi.urlForKey("api_version"), null
                ,createHttpHeader())
                .json(new DataMgrJsonCallback(LadderDataMgr.this, 1, callBack));
    }

    public void fetchServersByPage(final int page, final PuzzDataCallback<List<PZServerDto>> callBack) {

        PZLogger.info("LadderDataMgr going to fetchServersByPage");

        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(page));

        // The page number goes out as a query parameter on a GET; the callback passes the server
        // list to the caller.
        PuzzNetworkService.instance(context).get(PZApi.urlForKey("api_server"), params
                ,createHttpHeader())
                .json(new OperationJsonCallback(2, callBack));
    }

    public void fetchServer(final Long serverId, final PuzzDataCallback<String> callBack) {

        PZLogger.info("LadderDataMgr going to fetchServer");

        Map<String, String> params = new HashMap<String, String>();
        params.put("", String.valueOf(serverId));

        PuzzNetworkService.instance(context).post(PZApi.urlForKey("api_server_fetch"), params
                ,createHttpHeader(), null)
                .json(new DataMgrJsonCallback(LadderDataMgr.this, 4, callBack));
    }

    public void fetchPlansByPage(final int page, final PuzzDataCallback<List<PZPlanDto>> callBack) {

        PZLogger.info("LadderDataMgr going to fetchPlansByPage");

        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(page));

        PuzzNetworkService.instance(context).get(PZApi.urlForKey("api_plan"), params
                ,createHttpHeader())
                .json(new OperationJsonCallback(3, callBack));
    }

    public void fetchSettings(final int page, final PuzzDataCallback<List<PZSettingDto>> callBack) {

        PZLogger.info("LadderDataMgr going to getchsettings");

        final UserDto currentUser = getCurrentUser();
        if (currentUser != null) {

            // Settings are built locally with no request: page 1 returns every row, and any later
            // page returns an empty list, so paging stops after one page.
            if (page == 1) {
                List<PZSettingDto> dtos = new ArrayList<PZSettingDto>();
                PZSettingDto seprator = new PZSettingDto();
                seprator.setPZ_CLASSTYPE("PZSepratorCell");

                PZSettingDto emailSetting = new PZSettingDto();
                emailSetting.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
                emailSetting.setRightSettingType(PZSettingTypeEnum.RIGHT_LABEL);
                emailSetting.setTitle(PZLang.forKey("EMAIL"));
                emailSetting.setSubTitle(currentUser.getEmail());
                emailSetting.setLeftImageID(R.mipmap.my_settings_account);

                PZSettingDto settingFeedback = new PZSettingDto();
                settingFeedback.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
                settingFeedback.setRightSettingType(PZSettingTypeEnum.RIGHT_ARROW);
                settingFeedback.setTitle(PZLang.forKey("FEEDBACK"));
                settingFeedback.setLeftImageID(R.mipmap.my_settings_feedback);

                PZSettingDto settingHelp = new PZSettingDto();
                settingHelp.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
                settingHelp.setRightSettingType(PZSettingTypeEnum.RIGHT_ARROW);
                settingHelp.setTitle(PZLang.forKey("SETTING_HELP"));
                settingHelp.setLeftImageID(R.mipmap.faq);

                PZSettingDto settingPrivacy = new PZSettingDto();
                settingPrivacy.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
                settingPrivacy.setRightSettingType(PZSettingTypeEnum.RIGHT_ARROW);
                settingPrivacy.setTitle("Privacy Policy");
                settingPrivacy.setLeftImageID(R.mipmap._lock);

                PZSettingDto settingAbout = new PZSettingDto();
                settingAbout.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
                settingAbout.setRightSettingType(PZSettingTypeEnum.RIGHT_LABEL);
                settingAbout.setTitle(PZLang.forKey("ABOUT_US"));
                settingAbout.setSubTitle("");
                settingAbout.setLeftImageID(R.mipmap.my_settings_about);

                PZSettingDto settingVersion = new PZSettingDto();
                settingVersion.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
                settingVersion.setRightSettingType(PZSettingTypeEnum.RIGHT_LABEL);
                settingVersion.setTitle(PZLang.forKey("CURRENT_VERSION"));
                settingVersion.setSubTitle("");
                settingVersion.setLeftImageID(R.mipmap.my_settings_version);

                PZSettingDto logout = new PZSettingDto();
                logout.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
                logout.setRightSettingType(PZSettingTypeEnum.RIGHT_ARROW);
                logout.setTitle(PZLang.forKey("LOGOUT"));
                logout.setLeftImageID(R.mipmap.my_settings_logout);

                PZSettingDto udpSetting = new PZSettingDto();
                udpSetting.setLeftSettingType(PZSettingTypeEnum.LEFT_IMG_LABEL);
                udpSetting.setRightSettingType(PZSettingTypeEnum.RIGHT_SWITCH);
                udpSetting.setTitle(PZLang.forKey(""));
                udpSetting.setLeftImageID(R.mipmap.settings_tun);
                udpSetting.setWsDefault(PZKey.boolForKey("KEY_LOCAL_UDPFORWARD"));

                dtos.add(emailSetting);
                dtos.add(seprator);
                dtos.add(udpSetting);
                dtos.add(settingFeedback);
                dtos.add(settingHelp);
                dtos.add(settingPrivacy);
                dtos.add(settingAbout);
                dtos.add(settingVersion);

                String lastestVersionCodeStr = PZKey.valueForKey("lastest_version_code");
                String lastestVersionStr = PZKey.valueForKey("lastest_version");
                String curVersionCodeStr = "546";
                // Both version codes are parsed as integers, so "600" versus "546" compares
                // numerically; the warning row appears only when the stored latest code is higher
                // than the built-in one.
                if (Integer.parseInt(lastestVersionCodeStr) > Integer.parseInt(curVersionCodeStr)) {
                    PZSettingDto settingUpdate = new PZSettingDto();
                    settingUpdate.setPZ_CLASSTYPE("PZWarnCell");
                    settingUpdate.setPZ_MESSAGE(
                            PZLang.forKey("NEW_VERSION") + "" + lastestVersionStr
                                    + "(" + lastestVersionCodeStr + ")");
                    settingUpdate.setPZ_MESSAGE_URL(
                            PZLang.forKey("") +
                                    "android64");

                    dtos.add(settingUpdate);
                }

                // logout is added last, after the optional update warning, so it stays at the
                // bottom of the list.
                dtos.add(logout);

                callBack.onSuccess(dtos);
            } else {
                callBack.onSuccess(new ArrayList<PZSettingDto>());
            }

        } else {
            // Without a stored user the callback fails with a message and no list.
            callBack.onFailure("No user info!", null);
        }
    }

    public void createOrder(String plan_id, final PuzzDataCallback<String> callBack) {

        PZLogger.info("LadderDataMgr going to createOrder");

        Map<String, String> params = new HashMap<String, String>();
        params.put("", String.valueOf(plan_id));

        PuzzNetworkService.instance(context).post(PZApi.urlForKey("api_create_order"), params
                ,createHttpHeader(), null)
                .json(new OperationJsonCallback(0, callBack));
    }

    public void verifyAliOrder(String order, final PuzzDataCallback<String> callBack) {

        PZLogger.info("LadderDataMgr going to verifyAliOrder");

        Map<String, String> params = new HashMap<String, String>();
        params.put("apprs", order);

        PuzzNetworkService.instance(context).post(PZApi.urlForKey("api_verify_ali_order"), params
                ,createHttpHeader(), null)
                .json(new DataMgrJsonCallback(LadderDataMgr.this, 0, callBack));
    }

    public void sendFeedback(String feedback, final PuzzDataCallback<String> callBack) {

        PZLogger.info("LadderDataMgr going to sendFeedback");

        Map<String, String> params = new HashMap<String, String>();
        params.put("feedback_content", String.valueOf(feedback));

        PuzzNetworkService.instance(context).post(PZApi.urlForKey("api_feedback"), params
                ,createHttpHeader(), null)
                .json(new OperationJsonCallback(4, callBack));
    }

    public static Map<String, List<String>> createHttpHeader() {

        final Map<String, List<String>> mapHeader = new HashMap<>();
        // Each header maps to a single-value list, the form the network service expects for
        // headers with several possible values.
        mapHeader.put("PZLANG", Collections.singletonList(PZRes.stringValue(PuzzApplication.context(), "LANG")));
        mapHeader.put("PZVERSION", Collections.singletonList("1.6.0"));
        mapHeader.put("PZDEVICE", Collections.singletonList("ANDROID"));
        // This depends on LadderApplication having stored the device id first;
        // LadderApplication.init does that before creating this manager.
        mapHeader.put("PZDEVICETOKEN", Collections.singletonList(LadderApplication.getPZDeviceId()));
        mapHeader.put("PZUPDATELANGUAGE", Collections.singletonList(PZKey.valueForKey("md5_language")));
        mapHeader.put("", Collections.singletonList(PZKey.valueForKey("md5_urls")));
        mapHeader.put("PZUPDATERULE", Collections.singletonList(PZKey.valueForKey("md5_rule")));
        mapHeader.put("PZLCDEVICETOKEN", Collections.singletonList(PZKey.valueForKey("com.calrito.user.leancloud.install_id")));

        return mapHeader;
    }

    public static String pd(String data) {

        return pdk(data, PZKey.valueForKey("pz_key"));
    }

    /**
     * Decodes Base64 text with an RC4-style keystream keyed by the hex hash of key; the plaintext
     * starts with an 8-character check value, and the rest is returned only when that check
     * matches.
     */
    public static String pdk(String data, String key) {
        String mark = key;
        mark = LadderDataMgr.md5(mark);
        int mark_len = mark.length();
        // The keystream runs over the raw decoded bytes, so an input that is not Base64 fails
        // here, before any key work.
        byte[] dataBytes = Base64.decode(data, android.util.Base64.DEFAULT);
        int[] key_byte = new int[256];
        int[] box = new int[256];

        StringBuffer a = new StringBuffer();
        // The hashed key's characters repeat cyclically to fill 256 key slots, and the box starts
        // as the identity permutation 0..255.
        for(int i = 0; i <= 255; i++) {
            key_byte[i] = mark.charAt(i % mark_len);
            box[i] = i;
        }

        int j = 0;
        // Key scheduling shuffles the box with the key, so the same key always yields the same
        // keystream.
        for(int i = 0; i < 256; i++) {

            j = (j + box[i] + key_byte[i]) % 256;
            int tmp = box[i];
            box[i] = box[j];
            box[j] = tmp;
        }

        int i = 0;
        j = 0;
        // For each data byte, i and j move, two box entries are swapped, and the entry at
        // (box[i]+box[j]) mod 256 is XORed with the byte.
        for (int k = 0; k < dataBytes.length; k++) {
            i += 1;
            i %= 256;
            j += box[i];
            j %= 256;
            int tmp = box[i];
            box[i] = box[j];
            box[j] = tmp;
            // Java bytes are signed, so adding 256 maps -1 to 255 and keeps the XOR in the 0..255
            // range before the result becomes a char.
            int char_code_val = dataBytes[k];
            if (char_code_val < 0) {
                char_code_val += 256;
            }
            char c = (char) (char_code_val ^ box[(box[i] + box[j]) % 256]);
            a.append(c);
        }

        String str = a.toString();
        String result = null;
        // The first 8 characters must equal the first 8 hex characters of the hash of the
        // remaining text plus the hashed key; otherwise the result is null, which tells callers
        // that the key or data is wrong.
        if (str.substring(0, 8).equals(LadderDataMgr.md5(str.substring(8) + mark).substring(0,8))) {
            result = str.substring(8);
        }
        return result;
    }

    public static String md5(String string) {
        byte[] hash;
        try {
            // The algorithm named in this call decides the digest; the UTF-8 bytes of the input
            // are hashed.
            hash = MessageDigest.getInstance("").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // A zero is padded in front of bytes below 0x10, so each byte gives exactly two hex
            // characters and, for example, 0x0a becomes "0a" instead of "a".
            if (((int) b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString((int) b & 0xFF));
        }
        return hex.toString();
    }

    public static int compareVersion(String verowm, String verfirebase){

        // When either side is null, the large positive 9999 is returned instead of throwing.
        if (verowm == null || verfirebase == null) {
            return 9999;
        }

        String[] versionArray1 = verowm.split("\\.");//注意此处为正则匹配，不能用"."；

        String[] versionArray2 = verfirebase.split("\\.");

        int idx = 0;

        int minLength = Math.min(versionArray1.length, versionArray2.length);

        int diff = 0;

        // Numeric parts are compared by length first and then as text, so "10" ranks above "9"
        // without parsing, and the loop stops at the first part that differs.
        while (idx < minLength

                && (diff = versionArray1[idx].length() - versionArray2[idx].length()) == 0 //先比较长度

                && (diff = versionArray1[idx].compareTo(versionArray2[idx])) == 0) {//再比较字符

            ++idx;

        }

        //如果已经分出大小，则直接返回，如果未分出大小，则再比较位数，有子版本的为大；

        diff = (diff != 0) ? diff : versionArray1.length - versionArray2.length;

        // A positive value means the first version is newer; for example, "1.10" versus "1.9"
        // gives 1 from the length step, and "1.2" versus "1.2.1" gives 3 minus 2 parts, so -1.
        return diff;

    }

    public static void installApk(Context context, String filePath) {

        File file = new File(filePath);

        // Nothing happens for a missing, empty or non-regular file, so no error reaches the
        // caller.
        if (file.length() > 0 && file.exists() && file.isFile()){

            Intent i = new Intent();

            i.setAction(Intent.ACTION_VIEW);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.addCategory(Intent.CATEGORY_DEFAULT);

            // Android 7+ refuses file:// URIs in intents: the installer reads the file through
            // the app's FileProvider (res/xml/update_paths.xml) with a read grant.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file),
                    "application/vnd.android.package-archive");

            context.startActivity(i);
        }
    }

}
