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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.laddervpn.application.LadderApplication;
import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.constant.PZApi;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.dto.ConnectDto;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.laddervpn.modules.servers.activity.PZServerActivity;
import com.calrito.laddervpn.modules.start.activity.PZLoginActivity;
import com.calrito.laddervpn.modules.start.activity.PZWelcomeActivity;
import com.calrito.lib.framework.manage.ActivityStackMgr;
import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.data.Convert;
import com.calrito.lib.ui.dialog.LoadingDialog;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;

import apistub.ApiServer;

/**
 * The framework rules that the jobs rest on: the permission gate of the start, the activity base
 * (stack, bound views, loading wheel), the paged pull-to-refresh list on the real server list, and
 * the stored user and connection.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkRulesTest {

    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestApp.stop(server);
    }

    /**
     * PuzzActivity.requestPermission: the splash asks for the storage permission it lacks;
     * refused, it closes without the version check; granted, the check runs and leads to welcome.
     */
    @Test
    public void splashWaitsForItsPermission() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            Activity splash = TestApp.launch();
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
            ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
            splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer});
            if (answer == PackageManager.PERMISSION_DENIED) {
                assertTrue(splash.isFinishing());
                settle();
                assertNull(shadowOf(splash).getNextStartedActivity());
                assertEquals("", PZKey.valueForKey("md5_urls"));
            } else {
                assertEquals(PZWelcomeActivity.class, TestApp.next(splash).getClass());
            }
        }
    }

    /**
     * PuzzActivity: a screen joins the stack on create, its @FindView fields are bound (the link
     * text set through one), the loading wheel shows and hides; destroyed, it leaves the stack and
     * takes its wheel down.
     */
    @Test
    public void activityBase() {
        ActivityController<PZLoginActivity> controller = Robolectric.buildActivity(PZLoginActivity.class).setup();
        PZLoginActivity login = controller.get();
        assertSame(login, ActivityStackMgr.getInstance().currentActivity());
        assertEquals(PZLang.forKey("FORGOT_PASSWD"), ((TextView) login.findViewById(R.id.forget_password)).getText().toString());
        login.showLoaddingWheel();
        Dialog wheel = ShadowDialog.getLatestDialog();
        assertTrue(wheel instanceof LoadingDialog && wheel.isShowing());
        login.hideLoaddingWheel();
        assertFalse(wheel.isShowing());
        login.showLoaddingWheel();
        controller.pause().stop().destroy();
        assertFalse(wheel.isShowing());
        assertNull(ActivityStackMgr.getInstance().currentActivity());
    }

    /**
     * PuzzPTRListActivity on the server list (12 servers, 10 a page): page 1 on create, the next
     * page at the end of the list, an empty page ends the paging; a pull reloads page 1 in place of
     * the rows; a failed load ends the refresh.
     */
    @Test
    public void pagingAndPullToRefresh() throws Exception {
        LadderDataMgr.setCurrentUser(Convert.toDto(new JSONObject("{\"email\":\"reader@example.com\"}"), UserDto.class));
        PZApi.setUrlForKey("api_server", server.baseUrl() + "/api_server");
        Activity servers = TestApp.open(new Intent(app, PZServerActivity.class));
        ListView list = servers.findViewById(R.id.puzz_ptr_listview);
        SwipeRefreshLayout refresh = servers.findViewById(R.id.puzz_ptr_refresh);
        int[] pages = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                pages[0]++;
            }
        });
        TestApp.waitFor(() -> list.getCount() >= 10);
        list.setSelection(list.getCount() - 1);
        TestApp.waitFor(() -> list.getCount() == 12);
        int loaded = pages[0];
        list.setSelection(list.getCount() - 1);
        TestApp.waitFor(() -> pages[0] == loaded + 1);
        assertEquals(12, list.getCount());
        list.setSelection(list.getCount() - 1);
        settle();
        assertEquals(loaded + 1, pages[0]);

        list.setSelection(0);
        settle();
        pull(refresh);
        TestApp.waitFor(() -> list.getCount() == 10 && !refresh.isRefreshing());

        server.stop();
        pull(refresh);
        TestApp.waitFor(() -> !refresh.isRefreshing());
        assertEquals(10, list.getCount());
    }

    /**
     * PuzzApplication's stored objects: a user without a plan stores no connection; one with an
     * active plan and a server is read back whole, with its connection; removal takes both away.
     */
    @Test
    public void storedUserAndConnection() throws Exception {
        LadderDataMgr.setCurrentUser(Convert.toDto(new JSONObject("{\"email\":\"a@example.com\",\"userplan\":{\"isactive\":false}}"), UserDto.class));
        assertTrue(LadderApplication.isLogin());
        assertNull(PuzzApplication.getPrefObject("com.calrito.connection", ConnectDto.class));
        String user = "{\"email\":\"b@example.com\",\"userplan\":{\"isactive\":true,\"end_time\":" + (System.currentTimeMillis() / 1000 + 86400)
                + ",\"left_days_desc\":\"1 days left\"},\"docker_1\":{\"docker_id\":7,\"server_id\":3,\"ip\":\"i\",\"password\":\"w\","
                + "\"method\":\"m\",\"port\":\"p\",\"protocol_type\":\"t\",\"stream_type\":\"s\",\"redir\":\"r\",\"location_icon\":\"u\"}}";
        LadderDataMgr.setCurrentUser(Convert.toDto(new JSONObject(user), UserDto.class));
        assertEquals(JsonParser.parseString(user), JsonParser.parseString(new Gson().toJson(LadderDataMgr.getCurrentUser())));
        ConnectDto c = PuzzApplication.getPrefObject("com.calrito.connection", ConnectDto.class);
        assertEquals("7 i w m p t s r", c.dockerId + " " + c.host + " " + c.password + " " + c.method + " " + c.remotePort
                + " " + c.protocol_type + " " + c.stream_type + " " + c.obfs_param);

        LadderDataMgr.removeCurrentUser();
        assertNull(LadderDataMgr.getCurrentUser());
        assertNull(PuzzApplication.getPrefObject("com.calrito.connection", ConnectDto.class));
        assertFalse(LadderApplication.isLogin());
    }

    /**
     * Gives a request that should not have gone out the time to come back.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A finger pulling the list down far enough to refresh.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 70; y <= 650; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 650, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The spinner reports a refresh from its view's own animation-end hook, which Android's
        // drawing calls and Robolectric's animations do not: called here as Android would.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (!(layout.getChildAt(i) instanceof ListView)) {
                animationEnd.invoke(layout.getChildAt(i));
            }
        }
    }
}
