package com.calrito.laddervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.LadderServiceMgr;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.core.pac.RuleManager;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.laddervpn.modules.connect.activity.PZConnectActivity;
import com.calrito.laddervpn.modules.connect.activity.PZPHPWebActivity;
import com.calrito.laddervpn.modules.start.model.RegisterDto;
import com.calrito.laddervpn.service.PZDataReceiver;
import com.calrito.laddervpn.ui.view.dialog.SystemDialog;
import com.calrito.lib.kit.data.Convert;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import apistub.ApiServer;

/**
 * The connect screen with the VPN service bound to it, as Android binds it, against the API
 * replacement: connect, mode switch, the vpncheck alarm and the local PHP help screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
    private static final String VPNCHECK = "com.calrito.laddervpn.notify.vpncheck";

    private ApiServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private LadderVPNService service;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() {
        TestApp.stop(server);
        PayTask.answerPaidForTest(false);
        ShadowVpnService.setPrepareResult(new Intent());
        RuleManager.getInstance().setALL(false);
    }

    @Test
    public void connectNeedsPlanAndFollowsServiceStatus() throws Exception {
        PZConnectActivity screen = openConnect("ann@example.com", false);
        assertEquals("ann@example.com", text(screen, R.id.user_email));
        assertEquals("No active plan", text(screen, R.id.left_days));
        assertEquals("Welcome! 12 server locations are online.", text(screen, R.id.announce));
        assertEquals("Smart mode", text(screen, R.id.mode_btn_txt));
        ImageView flag = screen.findViewById(R.id.current_location);
        TestApp.waitFor(() -> flag.getDrawable() != null);

        // No plan: the user consents to the VPN, then the plan check refuses and starts nothing.
        consentAndConnect(screen);
        SystemDialog dialog = (SystemDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.PLAN_OUT_DATE), ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        assertNull(nextVpnStart());

        // A paid plan passes the check and the service is started.
        pay();
        consentAndConnect(screen);
        assertKnownStop(nextVpnStart());

        // The bound service reports its status; the button follows, and a tap stops the VPN.
        service.changeState(PZKey.VPNStatus.RUNNING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.connected);
        assertEquals(R.drawable.calrito_round_btn_connected, shadowOf(screen.connectBtn.getDrawable()).getCreatedFromResId());
        screen.connectBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PZKey.VPNStatus.STOPPED, service.state);
        assertFalse(screen.connected);
        assertEquals(R.drawable.calrito_round_btn, shadowOf(screen.connectBtn.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void switchModeStoresFlagAndRestartsVpn() throws Exception {
        PZConnectActivity screen = openConnect("bob@example.com", true);
        ShadowVpnService.setPrepareResult(null); // consent given before: prepare answers null
        service.changeState(PZKey.VPNStatus.RUNNING);
        shadowOf(Looper.getMainLooper()).idle();
        String[][] steps = {{"Switch to global mode?", "0", "Global mode"}, {"Switch to smart mode?", "1", "Smart mode"}};
        for (String[] step : steps) {
            screen.findViewById(R.id.mode_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            SystemDialog dialog = (SystemDialog) ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString().startsWith(step[0]));
            assertFalse(screen.connected);
            dialog.findViewById(R.id.dialog_button).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(step[1], PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND"));
            assertEquals(step[2], text(screen, R.id.mode_btn_txt));
            // The VPN is started again, and the service applies the mode before its known stop.
            assertKnownStop(nextVpnStart());
            assertEquals(step[1].equals("0"), RuleManager.getInstance().needProxy("www.baidu.com", (String) null));
        }
    }

    @Test
    @Config(shadows = Tun.class)
    public void vpnCheckRearmsAndDisconnectsExpiredPlan() throws Exception {
        UserDto user = signUp("cy@example.com", true);
        service = Robolectric.buildService(PacketPathTest.Vpn.class).create().get();
        // The service thread runs its packet loop, as startService starts it.
        LadderVPNService.IsRunning = true;
        Thread loop = new Thread(service);
        loop.start();
        TestApp.waitFor(() -> service.state == PZKey.VPNStatus.RUNNING);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        app.sendBroadcast(new Intent(app, PZDataReceiver.class).setAction(VPNCHECK));
        shadowOf(Looper.getMainLooper()).idle();
        Intent check = nextVpnStart();
        assertEquals(VPNCHECK, check.getAction());
        long now = LadderDataMgr.getCurrentTime();
        service.onStartCommand(check, 0, 2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream()
                .filter(a -> VPNCHECK.equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 600) * 1000) <= 2000);
        assertEquals(PZKey.VPNStatus.RUNNING, service.state);

        // The plan runs out (the clock here can't be moved: the stored plan's end is made past).
        JSONObject plan = new JSONObject().put("isactive", true).put("end_time", LadderDataMgr.getCurrentTime() - 1);
        LadderDataMgr.setCurrentUser(Convert.toDto(new JSONObject().put("email", user.getEmail()).put("userplan", plan), UserDto.class));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The check does not wait for the loop (a guard ends the loop after 3 s if it does), and
        // the closed interface ends the loop.
        CompletableFuture.runAsync(() -> LadderVPNService.IsRunning = false, CompletableFuture.delayedExecutor(3, TimeUnit.SECONDS));
        long start = System.currentTimeMillis();
        service.onStartCommand(nextVpnStart(), 0, 3);
        assertTrue(System.currentTimeMillis() - start < 2000);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertEquals(PZKey.VPNStatus.STOPPED, service.state);
        assertTrue(alarms.getScheduledAlarms().stream().noneMatch(a -> VPNCHECK.equals(shadowOf(a.operation).getSavedIntent().getAction())));
    }

    @Test
    public void phpHelpScreenRunsInitPhpEnv() throws Exception {
        PZConnectActivity screen = openConnect("dee@example.com", false);
        Navigator.INSTANCE.toPHPWeb(screen);
        PZPHPWebActivity web = TestApp.next(screen);
        assertTrue(screen.isFinishing());
        assertEquals("Help", text(web, R.id.ab_title));
        assertTrue(Arrays.asList(app.getAssets().list("php/bin")).containsAll(Arrays.asList("start.sh", "stop.sh")));
        // On this machine there is no /data/data to copy the scripts into and no /system/bin/sh to
        // run them: initPHPEnv reads no port, and the page asks for port "null".
        assertFalse(new File("/data/data/" + app.getPackageName() + "/php").exists());
        assertNull(LadderServiceMgr.instance(app).getPort());
        assertEquals("http://127.0.0.2:null", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Signs up through the API, picks server 1 and, when asked, buys the monthly plan (the payment
     * SDK stand-in answering paid).
     */
    private UserDto signUp(String email, boolean plan) {
        LadderDataMgr data = LadderDataMgr.instance(app);
        TestApp.await(data::getVersion);
        RegisterDto form = new RegisterDto();
        form.setEmail(email);
        form.setPassword("secret1");
        TestApp.<String>await(cb -> data.register(form, cb));
        TestApp.<String>await(cb -> data.fetchServer(1L, cb));
        if (plan) {
            pay();
        }
        return LadderDataMgr.getCurrentUser();
    }

    private void pay() {
        LadderDataMgr data = LadderDataMgr.instance(app);
        String order = TestApp.<String>await(cb -> data.createOrder("pz.plan.month", cb));
        PayTask.answerPaidForTest(true);
        String result = new PayTask(null).payV2(order, true).get("result");
        TestApp.<String>await(cb -> data.verifyAliOrder(result, cb));
    }

    /**
     * The signed-up user starts the app; the service is bound to the connect screen.
     */
    private PZConnectActivity openConnect(String email, boolean plan) throws Exception {
        signUp(email, plan);
        service = TestApp.bindVpnService();
        PZConnectActivity screen = TestApp.next(TestApp.launch());
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Known stop: with a valid plan the service decodes the stored connection with a hidden
     * digest name.
     */
    private void assertKnownStop(Intent start) {
        assertEquals(LadderVPNService.class.getName(), start.getComponent().getClassName());
        RuntimeException stop = assertThrows(RuntimeException.class, () -> service.onStartCommand(start, 0, 1));
        assertTrue(stop.getCause() instanceof NoSuchAlgorithmException);
    }

    private void consentAndConnect(PZConnectActivity screen) {
        screen.connectBtn.performClick();
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next service start that is not the screen's bind, or null.
     */
    private Intent nextVpnStart() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null && "com.calrito.laddervpn.service.BIND".equals(intent.getAction())) {
            // skip the binds
        }
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The TUN interface here: the Builder's address checks are Android's own, and /dev/zero reads
     * as endless traffic.
     */
    @Implements(VpnService.Builder.class)
    public static class Tun {
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            return ParcelFileDescriptor.open(new File("/dev/zero"), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

}
