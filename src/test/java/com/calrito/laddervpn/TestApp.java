package com.calrito.laddervpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.PuzzDataCallback;
import com.calrito.laddervpn.constant.PZApi;
import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.lib.framework.manage.ActivityStackMgr;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import apistub.ApiServer;

/**
 * What Android and the test host do around the app: the API replacement on a free loopback port
 * that the app's own URL setting points at, the manifest's permissions granted, the app's own task
 * for getRunningTasks, and the main looper run until the network answers arrive.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * Prepares a fresh app and starts the API replacement; the version check hands out the other
     * endpoints of the same server.
     */
    public static ApiServer start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // LadderDataMgr is a JVM-wide singleton: give it the app of this test.
        Field context = LadderDataMgr.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(LadderDataMgr.instance(app), app);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, "Top");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ApiServer server = ApiServer.start(0);
        PZApi.setUrlForKey("api_version", server.baseUrl() + "/api_version");
        return server;
    }

    /**
     * Ends the screens still open and the server.
     */
    public static void stop(ApiServer server) {
        ActivityStackMgr.getInstance().finishAllActivity();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs the main looper until the condition holds; answers come from the network threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the launcher activity from the launcher intent, as the home screen does.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(intent);
    }

    /**
     * Creates, starts and shows the activity that the intent names.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /**
     * Waits until the activity starts the next screen, then opens that one.
     */
    public static <T extends Activity> T next(Activity from) throws Exception {
        return open(started(from));
    }

    /**
     * Waits until the activity starts another screen; its intent.
     */
    public static Intent started(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * What Android does when a screen binds the VPN service: it creates the service (which reads
     * the rules that the version check stored) and hands back the service's own binder.
     */
    public static LadderVPNService bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, LadderVPNService.class).setAction("com.calrito.laddervpn.service.BIND");
        LadderVPNService service = Robolectric.buildService(LadderVPNService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LadderVPNService.class), service.onBind(bind));
        return service;
    }

    /**
     * Runs one LadderDataMgr call against the API replacement; its success data (a failure fails).
     */
    public static <T> T await(Consumer<PuzzDataCallback<T>> call) {
        Object[] result = {null, null};
        call.accept(new PuzzDataCallback<T>() {
            @Override
            public void onSuccess(T data) {
                result[0] = data;
                result[1] = true;
            }

            @Override
            public void onFailure(String message, Object response) {
                throw new AssertionError(message);
            }
        });
        waitFor(() -> result[1] != null);
        @SuppressWarnings("unchecked") T data = (T) result[0];
        return data;
    }

    /**
     * The screen as a user sees it: the activity, then each shown text, one a line.
     */
    public static String describe(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('\n').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
