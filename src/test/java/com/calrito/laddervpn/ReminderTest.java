/*
 * Checks the plan-expiry reminders by handing a made-up sign-in answer to the login callback, then
 * reading the alarms that Robolectric's AlarmManager records. The signIn helper stores the user,
 * and armed keys each scheduled alarm by its action suffix. The tests fire those alarms by hand,
 * idle the main looper so the broadcast reaches PZDataReceiver, and read what the shadow
 * NotificationManager and the application recorded. Both tests rely on signIn running
 * synchronously before any alarm is inspected.
 */
package com.calrito.laddervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.PuzzDataCallback;
import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.service.PZDataReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import apistub.ApiServer;
import callbacks.DataMgrJsonCallback;

/**
 * Plan-expiry reminders: a stored user with a plan arms three alarms; each one, when
 * Android delivers it, makes PZDataReceiver post its notification; vpncheck goes on to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Every alarm and receiver action starts with this; armed strips it, so map keys are names
     * like "last2Day".
     */
    private static final String PREFIX = "com.calrito.laddervpn.notify.";
    private ApiServer server;
    private Application app;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void tearDown() {
        TestApp.stop(server);
    }

    @Test
    public void storedPlanArmsRemindersThatNotify() throws Exception {
        // The plan end is in seconds, three days from now, so all three reminder times fall in the
        // future.
        long end = LadderDataMgr.getCurrentTime() + 3 * 86400;
        signIn(end);
        Map<String, ScheduledAlarm> armed = armed();
        assertEquals(3, armed.size());
        // The plan times are in seconds and the alarm times in milliseconds, hence the factor
        // 1000; for example, last2Day fires 36 h (129600 s) before the end, which is 1.5 days from
        // now.
        assertEquals((end - 14 * 3600) * 1000, armed.get("lastDayTen").triggerAtTime);
        assertEquals((end - 6 * 3600) * 1000, armed.get("lastDay18").triggerAtTime);
        assertEquals((end - 36 * 3600) * 1000, armed.get("last2Day").triggerAtTime);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[][] texts = {{"last2Day", "NOTI_LAST2DAY"}, {"lastDay18", "NOTI_LASTDAY18"}, {"lastDayTen", "NOTI_LASTDAY"}};
        for (String[] pair : texts) {
            // Clearing first lets each pass see only the notification from its own alarm, so the
            // count of 1 holds.
            notifications.cancelAll();
            armed.get(pair[0]).operation.send();
            // Delivery of the sent PendingIntent happens only when the main looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            // The expected text is looked up by resource name, so it follows whatever the string
            // resources hold.
            String expected = app.getString(app.getResources().getIdentifier(pair[1], "string", app.getPackageName()));
            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            assertEquals(1, posted.size());
            Notification last = posted.get(0);
            assertEquals(expected, String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TEXT)));
            assertEquals("LadderVPN", String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        // Reminder broadcasts end in a notification and start no service.
        assertNull(shadowOf(app).getNextStartedService());

        // The service's periodic check comes through the same receiver and goes on to the service.
        app.sendBroadcast(new Intent(app, PZDataReceiver.class).setAction(PREFIX + "vpncheck"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Only vpncheck is passed on, to LadderVPNService, with its action unchanged.
        assertEquals(LadderVPNService.class.getName(), started.getComponent().getClassName());
        assertEquals(PREFIX + "vpncheck", started.getAction());
    }

    @Test
    public void alarmsFollowTheStoredPlan() throws Exception {
        // A user without a plan end arms nothing; a renewed plan moves the three alarms, not adds.
        signIn(null);
        assertTrue(armed().isEmpty());
        long end = LadderDataMgr.getCurrentTime() + 3 * 86400;
        signIn(end);
        // The renewed end is 30 days later, so last2Day should move to (end + 2592000 - 129600) *
        // 1000 ms.
        signIn(end + 30 * 86400);
        Map<String, ScheduledAlarm> armed = armed();
        assertEquals(3, armed.size());
        assertEquals((end + 30 * 86400 - 36 * 3600) * 1000, armed.get("last2Day").triggerAtTime);

        // An intent without an action is dropped.
        int before = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
        // Calls the receiver directly, outside the broadcast system, with a null action.
        new PZDataReceiver().onReceive(app, new Intent());
        assertEquals(before, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * The sign-in answer as the API sends it, through the login callback that stores the user.
     */
    private void signIn(Long end) throws Exception {
        // isactive is true only when an end is given; left_days_desc is fixed and does not follow
        // the end.
        JSONObject plan = new JSONObject().put("isactive", end != null).put("left_days_desc", "3 days left");
        if (end != null) {
            plan.put("end_time", end);
        }
        JSONObject user = new JSONObject().put("email", "reminded@example.com").put("userplan", plan);
        JSONObject answer = new JSONObject().put("currentuser", user);
        boolean[] done = {false};
        // onSuccess is called directly, so the user is stored before done is checked below.
        new DataMgrJsonCallback(LadderDataMgr.instance(app), 2, new PuzzDataCallback<String>() {
            @Override
            public void onSuccess(String data) {
                done[0] = true;
            }

            @Override
            public void onFailure(String message, Object response) {
            }
        }).onSuccess("", answer);
        assertTrue(done[0]);
        // With a null end, this checks that the stored plan has no end time at all.
        assertEquals(end, LadderDataMgr.getCurrentUser().getUserplan().getEnd_time());
    }

    /**
     * The scheduled alarms by the last part of their action; each reaches PZDataReceiver.
     */
    private Map<String, ScheduledAlarm> armed() {
        // A second alarm with the same action suffix would replace the first, so the size counts
        // distinct actions.
        Map<String, ScheduledAlarm> byAction = new TreeMap<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(PZDataReceiver.class.getName(), intent.getComponent().getClassName());
            // RTC means wall-clock time that does not wake the device.
            assertEquals(AlarmManager.RTC, alarm.type);
            byAction.put(intent.getAction().substring(PREFIX.length()), alarm);
        }
        return byAction;
    }
}
