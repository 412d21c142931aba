package com.calrito.laddervpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.laddervpn.application.LadderApplication;
import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.laddervpn.modules.connect.activity.PZConnectActivity;
import com.calrito.laddervpn.modules.start.activity.PZLoginActivity;
import com.calrito.laddervpn.modules.start.activity.PZRegisterActivity;
import com.calrito.laddervpn.modules.start.activity.PZWelcomeActivity;
import com.calrito.laddervpn.ui.animate.AnimationUtil;
import com.calrito.laddervpn.ui.view.dialog.CheckRetryCancelDialog;
import com.calrito.laddervpn.ui.view.dialog.SystemDialog;
import com.calrito.laddervpn.ui.view.dialog.UpdateVersionDialog;
import com.calrito.lib.framework.event.Events;
import com.calrito.lib.framework.manage.ActivityStackMgr;
import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.data.Convert;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import apistub.ApiServer;

/**
 * At the screens: the start with a stored user and offline, the update dialog on
 * the connect screen, the welcome pager, and the rules of the sign-in and sign-up screens (their
 * server flows are the network tests' part).
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private ApiServer server;
    private Application app;
    private Activity splash;
    private Activity subscriber;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Events.get().unregister(subscriber);
        TestApp.stop(server);
    }

    /**
     * With a user stored as the server hands it out, the version check leads to the connect
     * screen, which shows that user.
     */
    @Test
    public void storedUserStartsAtConnect() throws Exception {
        storeUser();
        Activity connect = openConnect(splashNext());
        assertEquals(PZConnectActivity.class, connect.getClass());
        assertTrue(splash.isFinishing());
        String screen = TestApp.describe(connect);
        assertTrue(screen, screen.contains("kept@example.com") && screen.contains("No active plan"));
    }

    /**
     * When the version check offers a newer version, the connect screen posts
     * UpdateVersionEvent, which reaches it once it subscribes and opens UpdateVersionDialog; its
     * update button downloads the file into external storage, and the install check refuses it
     * (it is not an app signed like this one), so nothing is installed.
     */
    @Test
    public void versionCheckOffersUpdate() throws Exception {
        byte[] file = "not an app".getBytes(StandardCharsets.UTF_8);
        server.offerUpdate("1.7.0", "547", file);
        storeUser();
        Activity connect = openConnect(splashNext());
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof UpdateVersionDialog && update.isShowing());
        assertEquals(PZLang.forKey("NEW_VERSION"), ((TextView) update.findViewById(R.id.dialog_content)).getText().toString());
        update.findViewById(R.id.quit_event).performClick();
        assertFalse(update.isShowing());
        Dialog loading = ((UpdateVersionDialog) update).friendlyDialog;
        assertTrue(loading.isShowing());
        TestApp.waitFor(() -> !loading.isShowing());
        File apk = new File(Environment.getExternalStorageDirectory(), "1.6.0/ladder.apk");
        assertArrayEquals(file, Files.readAllBytes(apk.toPath()));
        assertNull(shadowOf(connect).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The install hands the downloaded file to the installer as a content URI that it may
     * read (Android 7+ refuses file URIs); without external storage there is no SD path.
     */
    @Test
    public void installGivesTheInstallerAReadableUri() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "1.6.0/ladder.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1, 2});
        LadderDataMgr.installApk(app, apk.getPath());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor file = app.getContentResolver().query(install.getData(), new String[]{OpenableColumns.SIZE}, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(2, file.getLong(0));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(LadderApplication.getSDPath());
    }

    /**
     * Offline, the splash offers check / retry / cancel only when no first init is stored;
     * retry re-inits the app, check opens the wireless settings, cancel leaves the app.
     */
    @Test
    public void offlineStartOffersRetryDialog() throws Exception {
        // The storage permission still being asked holds the version check back.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PZKey.setValueForKey("md5_urls", "0123456789abcdef0123456789abcdef");
        TestApp.launch();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        PuzzApplication.removePref("md5_urls");
        Activity splash = TestApp.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CheckRetryCancelDialog && dialog.isShowing());
        PuzzApplication.removePref("KEY_GLOBAL_MODE_DEMAND");
        dialog.findViewById(R.id.tv_retry).performClick();
        assertEquals(PZLang.forKey("MODE_PROXY"), PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND"));
        dialog.findViewById(R.id.tv_check).performClick();
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(splash).getNextStartedActivity().getAction());
        dialog.findViewById(R.id.tv_cancle).performClick();
        assertTrue(splash.isFinishing());
        assertNull(ActivityStackMgr.getInstance().currentActivity());
    }

    /**
     * One slide per WELCOME_KEYWORD part with its styled title, one dot per slide with the
     * big dot on the selected page, the selected slide's text shown after its title animation, and
     * the sign-up and sign-in buttons.
     */
    @Test
    public void welcomePagerDotsAndButtons() throws Exception {
        Activity welcome = TestApp.open(new Intent(app, PZWelcomeActivity.class));
        String[] parts = PZLang.forKey("WELCOME_KEYWORD").split("\\|");
        ViewPager pager = welcome.findViewById(R.id.viewpager);
        ViewGroup dots = welcome.findViewById(R.id.points_view);
        assertEquals(4, parts.length);
        assertEquals(parts.length, pager.getAdapter().getCount());
        assertEquals(parts.length, dots.getChildCount());
        TestApp.describe(welcome);
        assertEquals(0, bigDot(dots));
        assertEquals("Browse freely/and safely [freely][safely] shown", slide(pager, parts[0]));
        assertTrue(slide(pager, parts[1]).endsWith(" hidden"));

        pager.setCurrentItem(3);
        TestApp.describe(welcome);
        assertEquals(3, bigDot(dots));
        assertEquals("Simple plans/Start today [Simple][Start] shown", slide(pager, parts[3]));
        assertTrue(slide(pager, parts[2]).endsWith(" hidden"));

        // A title slides in from 200 px above its place.
        Animation slideIn = AnimationUtil.getTransLateAlphaAnim();
        Transformation start = new Transformation();
        slideIn.initialize(10, 10, 10, 10);
        slideIn.getTransformation(0, start);
        float[] values = new float[9];
        start.getMatrix().getValues(values);
        assertEquals(-200f, values[Matrix.MTRANS_Y], 0.01f);

        welcome.findViewById(R.id.register_btn).performClick();
        assertEquals(PZRegisterActivity.class.getName(), started(welcome));
        welcome.findViewById(R.id.login_btn).performClick();
        assertEquals(PZLoginActivity.class.getName(), started(welcome));
        assertTrue(welcome.isFinishing());
    }

    /**
     * Sign-up and sign-in: an invalid e-mail shows the EMAIL_NOLEGAL dialog, a valid e-mail with an empty
     * password is ignored; neither puts up the loading wheel that comes with a request; close
     * goes back to the welcome screen.
     */
    @Test
    public void signInAndUpRules() throws Exception {
        for (Object[] screen : new Object[][]{{PZLoginActivity.class, R.id.login_btn}, {PZRegisterActivity.class, R.id.register_btn}}) {
            Activity activity = TestApp.open(new Intent(app, (Class<?>) screen[0]));
            EditText email = activity.findViewById(R.id.input_email);
            EditText password = activity.findViewById(R.id.input_password);
            View send = activity.findViewById((Integer) screen[1]);
            email.setText("reader@example");
            password.setText("secret");
            send.performClick();
            Dialog error = ShadowDialog.getLatestDialog();
            assertTrue(error instanceof SystemDialog && error.isShowing());
            assertEquals(PZLang.forKey("EMAIL_NOLEGAL"), ((TextView) error.findViewById(R.id.dialog_content)).getText().toString());
            error.findViewById(R.id.dialog_button).performClick();
            assertFalse(error.isShowing());

            email.setText("reader@example.com");
            password.setText("");
            send.performClick();
            TestApp.describe(activity);
            assertSame(error, ShadowDialog.getLatestDialog());
            assertNull(shadowOf(activity).getNextStartedActivity());

            activity.findViewById(R.id.close).performClick();
            assertEquals(PZWelcomeActivity.class.getName(), started(activity));
            assertTrue(activity.isFinishing());
        }
    }

    private static void storeUser() throws Exception {
        LadderDataMgr.setCurrentUser(Convert.toDto(new JSONObject(
                "{\"email\":\"kept@example.com\",\"userplan\":{\"isactive\":false,\"left_days_desc\":\"No active plan\"}}"), UserDto.class));
    }

    /**
     * Launches the splash and waits for the screen that it starts after the version check.
     */
    private Intent splashNext() throws Exception {
        return TestApp.started(splash = TestApp.launch());
    }

    /**
     * Opens the connect screen as Android would: binding creates the VPN service (which reads the
     * rules that the version check stored) and hands its binder back.
     */
    private Activity openConnect(Intent intent) throws Exception {
        TestApp.bindVpnService();
        return subscriber = TestApp.open(intent);
    }

    /**
     * The page of that content text: its title (line break as "/"), each part in the accent colour,
     * and whether the content text shows.
     */
    private static String slide(ViewPager pager, String content) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView text = pager.getChildAt(i).findViewById(R.id.slide_content);
            if (text.getText().toString().equals(content)) {
                Spanned title = (Spanned) ((TextView) pager.getChildAt(i).findViewById(R.id.slide_title)).getText();
                StringBuilder out = new StringBuilder(title.toString().replace('\n', '/')).append(' ');
                for (ForegroundColorSpan span : title.getSpans(0, title.length(), ForegroundColorSpan.class)) {
                    assertEquals(0xFFCC7130, span.getForegroundColor());
                    out.append('[').append(title.subSequence(title.getSpanStart(span), title.getSpanEnd(span))).append(']');
                }
                return out.append(text.getVisibility() == View.VISIBLE ? " shown" : " hidden").toString();
            }
        }
        throw new AssertionError("no page " + content);
    }

    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The index of the one big dot; all others are small.
     */
    private static int bigDot(ViewGroup dots) {
        int big = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            int image = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            if (image == R.mipmap.sliderpage_bigdot) {
                assertEquals(-1, big);
                big = i;
            } else {
                assertEquals(R.mipmap.sliderpage_smalldot, image);
            }
        }
        return big;
    }
}
