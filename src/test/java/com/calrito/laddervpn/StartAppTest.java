package com.calrito.laddervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.modules.start.activity.PZWelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;

/**
 * The start: the launcher activity of a first start, through the real version check against the API
 * replacement, to the first screen it reaches, which it prints (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() {
        TestApp.stop(server);
    }

    @Test
    public void firstStartShowsWelcome() throws Exception {
        Activity splash = TestApp.launch();
        Activity first = TestApp.next(splash);
        String screen = TestApp.describe(first);
        System.out.println("---- first screen ----\n" + screen + "\n----------------------");
        assertEquals(PZWelcomeActivity.class, first.getClass());
        assertTrue(PZKey.valueForKey("md5_urls").length() == 32);
    }
}
