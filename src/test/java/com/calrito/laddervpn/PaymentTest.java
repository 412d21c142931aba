package com.calrito.laddervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Message;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.laddervpn.modules.connect.activity.PZConnectActivity;
import com.calrito.laddervpn.modules.plans.activity.MessageDispatchHandler;
import com.calrito.laddervpn.modules.plans.activity.PZPayConfirmActivity;
import com.calrito.laddervpn.modules.plans.activity.PZPlanActivity;
import com.calrito.laddervpn.modules.plans.model.PZPlanDto;
import com.calrito.laddervpn.modules.start.model.RegisterDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import apistub.ApiServer;

/**
 * Payment: a signed-in user picks a plan, the real order reaches the pay confirm screen, and
 * only the payment SDK's paid answer, verified with the API replacement, grants the plan.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() {
        PayTask.answerPaidForTest(false);
        LadderVPNService.Instance = null;
        TestApp.stop(server);
    }

    @Test
    public void payConfirmGrantsThePlanOnlyWhenPaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LadderDataMgr mgr = LadderDataMgr.instance(app);
        TestApp.await(mgr::getVersion);
        RegisterDto form = new RegisterDto();
        form.setEmail("payer@example.com");
        form.setPassword("secret1");
        TestApp.<String>await(cb -> mgr.register(form, cb));
        assertFalse(LadderDataMgr.getCurrentUser().getUserplan().getIsactive());

        // The plan list creates the order for the picked plan; PlanOrderCallback opens the pay screen.
        PZPlanActivity plans = TestApp.open(new Intent(app, PZPlanActivity.class));
        ListView list = plans.findViewById(R.id.puzz_ptr_listview);
        TestApp.waitFor(() -> list.getCount() > 0);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        PZPayConfirmActivity pay = TestApp.next(plans);
        String screen = TestApp.describe(pay);
        assertTrue(screen, screen.contains("Monthly") && screen.contains("30 days, all servers")
                && screen.contains("4.99 USD / 30 days"));

        // The SDK stand-in answers "not paid": the failure toast, no plan here or on the server.
        pay.findViewById(R.id.submit_btn).performClick();
        TestApp.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pay).getNextStartedActivity());
        TestApp.await(mgr::getVersion);
        assertFalse(LadderDataMgr.getCurrentUser().getUserplan().getIsactive());
        assertNull(LadderDataMgr.getCurrentUser().getUserplan().getEnd_time());

        // A result text for this very order that the server would accept does not count without
        // the paid status.
        String order = ((PZPlanDto) pay.getIntent().getSerializableExtra("KEY_LOCAL_INTENT_DATA")).getOrder_info();
        ShadowToast.reset();
        Map<String, String> forged = new HashMap<>();
        forged.put("resultStatus", "6001");
        forged.put("result", "{\"out_trade_no\":\"" + order.replaceAll("^out_trade_no=([^&]*).*", "$1")
                + "\",\"trade_status\":\"TRADE_SUCCESS\"}");
        new MessageDispatchHandler(pay).sendMessage(Message.obtain(null, 1, forged));
        TestApp.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pay).getNextStartedActivity());
        TestApp.await(mgr::getVersion);
        assertFalse(LadderDataMgr.getCurrentUser().getUserplan().getIsactive());

        // Paid, set by this test only: verified, the user has the plan, the connect screen shows the days.
        PayTask.answerPaidForTest(true);
        TestApp.bindVpnService();
        pay.findViewById(R.id.submit_btn).performClick();
        PZConnectActivity connect = TestApp.next(pay);
        UserDto user = LadderDataMgr.getCurrentUser();
        assertTrue(user.getUserplan().getIsactive());
        assertTrue(user.getUserplan().getEnd_time() > LadderDataMgr.getCurrentTime() + 29 * 86400);
        assertEquals("30 days left", user.getUserplan().getLeft_days_desc());
        assertTrue(TestApp.describe(connect).contains("\n30 days left\n"));
    }
}
