/*
 * Runs user jobs end to end under Robolectric. Each test opens real screens through TestApp, types
 * or clicks as a user would, and checks the next started screen, the shown dialog or toast, the
 * stored user and what the ApiServer stub received. A fresh stub is started before each test and
 * stopped after it. Each test begins with versionCheck, directly or through signUp, because that
 * check stores the stub's API URLs in PZApi. Answers from the stub are awaited with
 * TestApp.waitFor or TestApp.started, and pause covers answers that must not come.
 */
package com.calrito.laddervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.constant.PZApi;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.dto.ParamDto;
import com.calrito.laddervpn.modules.connect.activity.PZConnectActivity;
import com.calrito.laddervpn.modules.plans.activity.PZPayConfirmActivity;
import com.calrito.laddervpn.modules.plans.activity.PZPlanActivity;
import com.calrito.laddervpn.modules.plans.model.PZPlanDto;
import com.calrito.laddervpn.modules.servers.activity.PZServerActivity;
import com.calrito.laddervpn.modules.settings.activity.PZFeedbackActivity;
import com.calrito.laddervpn.modules.settings.activity.PZSettingActivity;
import com.calrito.laddervpn.modules.settings.model.PZSettingDto;
import com.calrito.laddervpn.modules.start.activity.PZLoginActivity;
import com.calrito.laddervpn.modules.start.activity.PZRegisterActivity;
import com.calrito.laddervpn.modules.start.activity.PZWelcomeActivity;
import com.calrito.laddervpn.ui.view.dialog.SystemDialog;
import com.calrito.lib.ui.dialog.LoadingDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import apistub.ApiServer;

/**
 * The version check, sign-up, sign-in, servers, plans up to the pay confirm screen, feedback,
 * logout and session expiry, each from its screen against the API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    /**
     * Robolectric's application, used as the context for every intent that open builds.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() {
        TestApp.stop(server);
    }

    /**
     * The first check stores a URL under the stub's base URL for each of the nine API keys. It
     * also stores the language texts, the rules block and a 32-character md5 for the language
     * block.
     */
    @Test
    public void versionCheckStoresUrlsLanguageRulesAndSkipsUnchangedBlocks() throws Exception {
        assertEquals(PZWelcomeActivity.class.getName(), versionCheck().getComponent().getClassName());
        for (String api : new String[]{"api_login", "api_signup", "api_logout", "api_server", "api_server_fetch",
                "api_plan", "api_create_order", "api_verify_ali_order", "api_feedback"}) {
            assertEquals(server.baseUrl() + "/" + api, PZApi.urlForKey(api));
        }
        assertEquals("Nothing here yet", PZLang.forKey("NO_DATA"));
        assertTrue(PZKey.valueForKey("rules").contains("s,github.com"));
        String md5Language = PZKey.valueForKey("md5_language");
        assertEquals(32, md5Language.length());

        // Same md5s: the blocks are not reloaded, so the texts changed here stay.
        PZLang.setLangs(new JSONObject().put("NO_DATA", "mine"));
        // These texts are changed locally after the first check. Because the stored md5s still
        // match, the second check leaves both untouched.
        PZKey.setValueForKey("rules", "mine");
        versionCheck();
        assertEquals("mine", PZLang.forKey("NO_DATA"));
        assertEquals("mine", PZKey.valueForKey("rules"));

        // Other stored md5s: both blocks come again.
        PZKey.setValueForKey("md5_language", "old");
        PZKey.setValueForKey("md5_rule", "old");
        versionCheck();
        assertEquals("Nothing here yet", PZLang.forKey("NO_DATA"));
        assertTrue(PZKey.valueForKey("rules").contains("s,github.com"));
        assertEquals(md5Language, PZKey.valueForKey("md5_language"));
    }

    @Test
    public void registerStoresUserAndOpensConnectATakenEmailShowsServerMessage() throws Exception {
        versionCheck();
        Activity bad = form(PZRegisterActivity.class, R.id.register_btn, "not-an-email", "secret");
        // Checked right after the click, with no wait for the stub.
        assertEquals(PZLang.forKey("EMAIL_NOLEGAL"), dialogText());

        Activity register = form(PZRegisterActivity.class, R.id.register_btn, "ann@example.com", "secret");
        assertEquals(PZConnectActivity.class.getName(), TestApp.started(register).getComponent().getClassName());
        assertEquals("ann@example.com", LadderDataMgr.getCurrentUser().getEmail());

        Activity again = form(PZRegisterActivity.class, R.id.register_btn, "ann@example.com", "other");
        // The second sign-up with the same e-mail gets its message from the stub, so the test
        // waits for it. The screen stays open and starts nothing.
        TestApp.waitFor(() -> dialogText().equals("This e-mail is already registered"));
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
        // Checked last, after the other sign-ups have had time to answer, so a late start from the
        // invalid form would show here.
        assertNull(shadowOf(bad).getNextStartedActivity());
    }

    @Test
    public void loginOpensConnectAWrongPasswordShowsServerMessage() throws Exception {
        // Signs up first, then drops the stored user, so the login starts signed out and a failed
        // login can be seen to store nothing.
        signUp("bob@example.com");
        LadderDataMgr.removeCurrentUser();

        Activity wrong = form(PZLoginActivity.class, R.id.login_btn, "bob@example.com", "wrong");
        TestApp.waitFor(() -> dialogText().equals("Wrong password"));
        assertFalse(wrong.isFinishing());
        assertNull(LadderDataMgr.getCurrentUser());

        Activity login = form(PZLoginActivity.class, R.id.login_btn, "bob@example.com", "secret");
        assertEquals(PZConnectActivity.class.getName(), TestApp.started(login).getComponent().getClassName());
        assertEquals("bob@example.com", LadderDataMgr.getCurrentUser().getEmail());
    }

    @Test
    public void serverListPagesMarksCurrentServerAndPickReturnsToConnect() throws Exception {
        signUp("cy@example.com");
        // 12 servers come in pages of 10: the first page on open, the last 2 when the list reaches
        // its end.
        PZServerActivity servers = open(PZServerActivity.class);
        ListView list = servers.findViewById(R.id.puzz_ptr_listview);
        TestApp.waitFor(() -> list.getCount() == 10);
        scrollToEnd(list);
        TestApp.waitFor(() -> list.getCount() == 12);
        // Registered after both loads, so pages counts only later adapter changes. The next load
        // at the end changes the adapter once and adds no rows. After that, reaching the end again
        // brings no change within the pause.
        int[] pages = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                pages[0]++;
            }
        });
        scrollToEnd(list);
        TestApp.waitFor(() -> pages[0] == 1);
        scrollToEnd(list);
        pause();
        assertEquals(1, pages[0]);
        assertEquals(12, list.getCount());

        // Picking row 2, the third server, stores server id 3 in the user's docker_1. It also
        // starts the connect screen with a ParamDto whose doit is true.
        list.performItemClick(null, 2, 2);
        Intent connect = TestApp.started(servers);
        assertEquals(3L, LadderDataMgr.getCurrentUser().getDocker_1().getServer_id());
        assertTrue(((ParamDto) connect.getSerializableExtra("KEY_LOCAL_INTENT_DATA")).getDoit());
        // The connect screen takes the pick's doit (created only: starting it binds the VPN service).
        assertTrue(Robolectric.buildActivity(PZConnectActivity.class, connect).create().get().needstop);

        // In a fresh list only the picked row is marked: its status view shows CURRENT_SERVER, and
        // row 1's is GONE.
        ListView again = open(PZServerActivity.class).findViewById(R.id.puzz_ptr_listview);
        TestApp.waitFor(() -> again.getCount() == 10);
        View picked = again.getAdapter().getView(2, null, again);
        assertEquals(View.VISIBLE, picked.findViewById(R.id.server_status).getVisibility());
        assertEquals(PZLang.forKey("CURRENT_SERVER"), ((TextView) picked.findViewById(R.id.server_status)).getText().toString());
        assertEquals(View.GONE, again.getAdapter().getView(1, null, again).findViewById(R.id.server_status).getVisibility());
    }

    /**
     * Of the 4 plans, row 3 opens its page in a view intent to /plan_page?plan_id=4 on the stub.
     * Row 0 instead creates an order, so the pay confirm screen gets a PZPlanDto whose order_info
     * starts with out_trade_no=.
     */
    @Test
    public void planWithUrlOpensItOtherPlanCreatesOrderAndShowsPayConfirm() throws Exception {
        signUp("dee@example.com");
        PZPlanActivity plans = open(PZPlanActivity.class);
        ListView list = plans.findViewById(R.id.puzz_ptr_listview);
        TestApp.waitFor(() -> list.getCount() == 4);
        list.performItemClick(null, 3, 3);
        Intent web = TestApp.started(plans);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.baseUrl() + "/plan_page?plan_id=4", web.getDataString());

        plans = open(PZPlanActivity.class);
        ListView list2 = plans.findViewById(R.id.puzz_ptr_listview);
        TestApp.waitFor(() -> list2.getCount() == 4);
        list2.performItemClick(null, 0, 0);
        Intent confirm = TestApp.started(plans);
        assertTrue(((PZPlanDto) confirm.getSerializableExtra("KEY_LOCAL_INTENT_DATA")).getOrder_info().startsWith("out_trade_no="));
        // The description must start with the class's simple name and contain the plan's name,
        // details and price.
        String screen = TestApp.describe(TestApp.open(confirm));
        assertTrue(screen, screen.startsWith(PZPayConfirmActivity.class.getSimpleName())
                && screen.contains("Monthly") && screen.contains("30 days, all servers") && screen.contains("4.99 USD / 30 days"));
    }

    @Test
    public void feedbackEmptyShowsErrorTextIsStoredThenSettings() throws Exception {
        // An empty submit shows INPUT_CAN_NOT_NULL. pause leaves time for a request that must not
        // arrive, and the stub's feedback list stays empty.
        signUp("eve@example.com");
        PZFeedbackActivity feedback = open(PZFeedbackActivity.class);
        feedback.findViewById(R.id.submit_btn).performClick();
        pause();
        assertEquals(PZLang.forKey("INPUT_CAN_NOT_NULL"), dialogText());
        assertTrue(server.feedback().isEmpty());

        ((EditText) feedback.findViewById(R.id.feedback_textarea)).setText("Fast and simple");
        // With text entered, the stub stores it, the screen opens settings and a thank-you toast
        // shows.
        feedback.findViewById(R.id.submit_btn).performClick();
        assertEquals(PZSettingActivity.class.getName(), TestApp.started(feedback).getComponent().getClassName());
        assertEquals("[Fast and simple]", server.feedback().toString());
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutConfirmedRemovesUserStopsServiceAndOpensWelcome() throws Exception {
        signUp("fay@example.com");
        PZSettingActivity settings = open(PZSettingActivity.class);
        ListView list = settings.findViewById(R.id.puzz_ptr_listview);
        // Finds the logout row by its title, not by a fixed position.
        int row = 0;
        while (!PZLang.forKey("LOGOUT").equals(((PZSettingDto) list.getItemAtPosition(row)).getTitle())) {
            row++;
        }
        // A failed logout shows its error and takes the loading wheel away.
        PZApi.setUrlForKey("api_logout", server.baseUrl() + "/none");
        // The /none URL gives an answer that cannot be decoded. After confirming, the error toast
        // must show and no LoadingDialog may still be showing.
        list.performItemClick(null, row, row);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
        TestApp.waitFor(() -> "Decode Response Error!".equals(ShadowToast.getTextOfLatestToast()));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof LoadingDialog && shown.isShowing());
        }
        // With the working logout URL, confirming removes the user, starts welcome and stops
        // LadderVPNService.
        PZApi.setUrlForKey("api_logout", server.baseUrl() + "/api_logout");
        list.performItemClick(null, row, row);
        assertEquals(PZLang.forKey("TIP_LOGOUT_CONFIRM"), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
        assertEquals(PZWelcomeActivity.class.getName(), TestApp.started(settings).getComponent().getClassName());
        assertNull(LadderDataMgr.getCurrentUser());
        assertEquals(LadderVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * With no user signed in, submitting feedback sends the user to welcome with
     * INTENT_OUTAPP_TOLOGIN set and finishes both open screens. The stub stores no feedback.
     */
    @Test
    public void needLoginAnswerSendsUserToWelcomeAndFinishesTheStack() throws Exception {
        versionCheck();
        PZPlanActivity plans = open(PZPlanActivity.class);
        PZFeedbackActivity feedback = open(PZFeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.feedback_textarea)).setText("Hello");
        feedback.findViewById(R.id.submit_btn).performClick();
        Intent welcome = TestApp.started(feedback);
        assertEquals(PZWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getBooleanExtra(Constant.INTENT_OUTAPP_TOLOGIN, false));
        assertTrue(plans.isFinishing() && feedback.isFinishing());
        assertTrue(server.feedback().isEmpty());
    }

    /**
     * The splash screen's version check; returns the screen it opens next.
     */
    private Intent versionCheck() throws Exception {
        // launch starts the splash screen, whose check ends in the intent returned here; the first
        // test shows that intent is for the welcome screen.
        return TestApp.started(TestApp.launch());
    }

    private void signUp(String email) throws Exception {
        versionCheck();
        // Waits for the register screen's next start, so the user is stored before the caller goes
        // on.
        TestApp.started(form(PZRegisterActivity.class, R.id.register_btn, email, "secret"));
    }

    private <T extends Activity> T open(Class<T> type) throws Exception {
        return TestApp.open(new Intent(app, type));
    }

    /**
     * Types the e-mail and password into the screen's fields and clicks its button.
     */
    private Activity form(Class<? extends Activity> type, int button, String email, String password) throws Exception {
        Activity activity = open(type);
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        // Returns right after the click; callers wait for the outcome themselves.
        activity.findViewById(button).performClick();
        return activity;
    }


    private static String dialogText() {
        // Gives an empty string unless the latest dialog is a showing SystemDialog. waitFor
        // conditions can then compare it without null checks, and a LoadingDialog on top reads as
        // no message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof SystemDialog && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString() : "";
    }

    /**
     * Lets 300 ms pass for answers that should not come.
     */
    private static void pause() {
        // Passes a clock condition to TestApp.waitFor that becomes true 300 ms after the call.
        long end = System.currentTimeMillis() + 300;
        TestApp.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void scrollToEnd(ListView list) {
        // Selects the last row, then idles the main looper 100 ms so the list's scroll handling
        // runs; in these tests that leads to the next page load.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
