package com.calrito.laddervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.laddervpn.modules.connect.activity.PZConnectActivity;
import com.calrito.laddervpn.modules.settings.activity.PZFaqActivity;
import com.calrito.laddervpn.modules.settings.activity.PZFeedbackActivity;
import com.calrito.laddervpn.modules.settings.activity.PZSettingActivity;
import com.calrito.lib.kit.data.Convert;
import com.calrito.lib.kit.network.PuzzNetworkService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import apistub.ApiServer;

/**
 * The settings screen of a stored user, its rows (the separator and update-warning cells of
 * PuzzPTRListAdapter included) and where they lead.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        app = RuntimeEnvironment.getApplication();
        LadderDataMgr.setCurrentUser(Convert.toDto(new JSONObject("{\"email\":\"reader@example.com\"}"), UserDto.class));
        // The version check stores the current version and the page links of the API replacement.
        TestApp.await(LadderDataMgr.instance(app)::getVersion);
    }

    @After
    public void tearDown() {
        TestApp.stop(server);
    }

    /**
     * The rows that fetchSettings builds (the UDP row shows its switch; its title is hidden), each
     * row's route, back to the connect screen, and the help page.
     */
    @Test
    public void rowsAndRoutes() throws Exception {
        Activity settings = TestApp.open(new Intent(app, PZSettingActivity.class));
        ListView list = settings.findViewById(R.id.puzz_ptr_listview);
        assertEquals("Settings", ((TextView) settings.findViewById(R.id.ab_title)).getText().toString());
        assertEquals("E-mail=reader@example.com|----|=[switch]|Feedback=|Help=|Privacy Policy=|About us=|Version 1.6.0=|Log out=",
                rows(list));
        // The switch row's view, recycled for the Feedback row, shows no switch.
        View recycled = list.getAdapter().getView(3, list.getAdapter().getView(2, null, list), list);
        assertEquals(View.GONE, recycled.findViewById(R.id.right_sw).getVisibility());
        // Rows 3 to 5: Feedback, Help, Privacy Policy.
        String[] routes = {PZFeedbackActivity.class.getName(), PZFaqActivity.class.getName(), server.baseUrl() + "/privacy"};
        for (int row = 3; row <= 5; row++) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            assertEquals(routes[row - 3], target(settings));
        }
        settings.findViewById(R.id.ab_left_btn).performClick();
        assertEquals(PZConnectActivity.class.getName(), target(settings));
        // The help screen shows the FAQ page in its web view; back returns to settings.
        Activity faq = TestApp.open(new Intent(app, PZFaqActivity.class));
        assertEquals(server.baseUrl() + "/faq", shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());
        // Both pages are served as HTML.
        for (String page : new String[]{routes[2], server.baseUrl() + "/faq"}) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            PuzzNetworkService.fetch(page, null, null, body);
            assertTrue(page, body.toString("UTF-8").startsWith("<html>"));
        }
        faq.findViewById(R.id.ab_left_btn).performClick();
        assertEquals(PZSettingActivity.class.getName(), target(faq));
    }

    /**
     * A newer version adds the warning cell before the logout row; a tap on it opens its link
     * (whose prefix is a hidden string, so only "android64" is left).
     */
    @Test
    public void updateWarningCell() throws Exception {
        PZKey.setValueForKey("lastest_version", "1.7.0");
        PZKey.setValueForKey("lastest_version_code", "547");
        Activity settings = TestApp.open(new Intent(app, PZSettingActivity.class));
        ListView list = settings.findViewById(R.id.puzz_ptr_listview);
        assertEquals("E-mail=reader@example.com|----|=[switch]|Feedback=|Help=|Privacy Policy=|About us=|Version 1.6.0="
                + "|warn:" + PZLang.forKey("NEW_VERSION") + "1.7.0(547)|Log out=", rows(list));
        list.getAdapter().getView(8, null, list).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("android64", open.getDataString());
        assertTrue(settings.isFinishing());
    }

    /**
     * Each row as drawn: "title=label", "[switch]" when its switch shows, "----" for the separator,
     * "warn:" and the text for the warning cell.
     */
    private static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            out.append(i == 0 ? "" : "|");
            if (!adapter.isEnabled(i)) {
                out.append("----");
            } else if (row.findViewById(R.id.left_title) == null) {
                out.append("warn:").append(((TextView) row).getText());
            } else {
                out.append(((TextView) row.findViewById(R.id.left_title)).getText()).append('=')
                        .append(((TextView) row.findViewById(R.id.right_label)).getText())
                        .append(row.findViewById(R.id.right_sw).getVisibility() == View.VISIBLE ? "[switch]" : "");
            }
        }
        return out.toString();
    }

    /**
     * The screen or page that the activity opened last.
     */
    private static String target(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(from.isFinishing());
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }
}
