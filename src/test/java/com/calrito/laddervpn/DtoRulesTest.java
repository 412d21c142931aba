/*
 * Robolectric tests that start the ApiServer through TestApp before each test and stop it after.
 * The first stores users through LadderDataMgr and checks when a connection record is saved as
 * well. The second sends ConnectDto and the saved-state base through Parcels and builds a
 * PayResult from an answer map. The third sends Navigator's extras through a Parcel, as a real
 * activity start does, and checks what the opened screens read back.
 */
package com.calrito.laddervpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.dto.ConnectDto;
import com.calrito.laddervpn.dto.ParamDto;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.laddervpn.modules.connect.activity.PZConnectActivity;
import com.calrito.laddervpn.modules.plans.activity.PZPayConfirmActivity;
import com.calrito.laddervpn.modules.plans.model.PZPlanDto;
import com.calrito.laddervpn.modules.plans.model.PayResult;
import com.calrito.laddervpn.modules.start.activity.PZLoginActivity;
import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.data.Convert;
import com.calrito.lib.ui.grid.ClassLoaderSavedState;
import com.calrito.lib.ui.grid.SavedStateCreator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import apistub.ApiServer;

/**
 * The rules that payment, reminders and the connect screen rest on: the stored user and connection,
 * the parcel and Serializable forms of the DTOs, and the payment SDK's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class DtoRulesTest {

    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so a stopped server never carries over into the next
        // test.
        TestApp.stop(server);
    }

    @Test
    public void connectionStoredOnlyForAnActivePlanWithADocker() throws Exception {
        // End times are offsets from LadderDataMgr's own clock, so they compare in that clock's
        // units: +86400 lies ahead and -60 lies behind.
        long now = LadderDataMgr.getCurrentTime();
        // The docker values are stored as given. location_icon points at this test's server, so an
        // icon load stays on it.
        JSONObject docker = new JSONObject("{\"docker_id\":7,\"server_id\":3,\"ip\":\"aXA=\",\"port\":\"cG9ydA==\","
                + "\"password\":\"cHc=\",\"method\":\"bWU=\",\"protocol_type\":\"cHI=\",\"stream_type\":\"c3Q=\","
                + "\"redir\":\"cmU=\",\"location_icon\":\"" + server.baseUrl() + "/icon/server_3.png\"}");
        // An active, unexpired plan with a docker_1 is the one case that also saves a connection
        // record.
        LadderDataMgr.setCurrentUser(user(true, now + 86400, docker));
        UserDto stored = LadderDataMgr.getCurrentUser();
        assertEquals("stored@example.com", stored.getEmail());
        assertEquals(Long.valueOf(now + 86400), stored.getUserplan().getEnd_time());
        assertEquals(3L, stored.getDocker_1().getServer_id());
        // The record is read straight from the preferences under its key, skipping LadderDataMgr's
        // decoding, so the raw stored fields can be compared.
        ConnectDto connection = PuzzApplication.getPrefObject("com.calrito.connection", ConnectDto.class);
        assertEquals(7, connection.dockerId);
        // The two arrays line up field by field: ip with host, password, method, port with
        // remotePort, protocol_type, stream_type and redir with obfs_param.
        assertArrayEquals(new String[]{"aXA=", "cHc=", "bWU=", "cG9ydA==", "cHI=", "c3Q=", "cmU="},
                new String[]{connection.host, connection.password, connection.method, connection.remotePort,
                        connection.protocol_type, connection.stream_type, connection.obfs_param});
        // Reading it back runs the hidden decoder, which stops there.
        RuntimeException stop = assertThrows(RuntimeException.class, LadderDataMgr::getConnectDto);
        assertTrue(stop.getCause() instanceof NoSuchAlgorithmException);

        // getConnectDto returns null without throwing, which shows the record left along with the
        // user.
        LadderDataMgr.removeCurrentUser();
        assertNull(LadderDataMgr.getCurrentUser());
        assertNull(LadderDataMgr.getConnectDto());

        // Inactive, expired, without a docker or a plan: the user is stored, no connection.
        UserDto[] refused = {user(false, now + 86400, docker), user(true, now - 60, docker), user(true, now + 86400, null),
                Convert.toDto(new JSONObject("{\"email\":\"stored@example.com\"}"), UserDto.class)};
        // Each case is removed before the next one, so no record carries over. A saved record
        // would make getConnectDto throw, as it did above, instead of returning null.
        for (UserDto user : refused) {
            LadderDataMgr.setCurrentUser(user);
            assertEquals("stored@example.com", LadderDataMgr.getCurrentUser().getEmail());
            assertNull(LadderDataMgr.getConnectDto());
            LadderDataMgr.removeCurrentUser();
        }
    }

    @Test
    public void parcelAndPaymentAnswerShapes() {
        ConnectDto dto = new ConnectDto(7, "remarks", "127.0.0.1", "pw", "aes-256-cfb", "8388", "origin", "plain", "obfs");
        // udpdns is set outside the constructor, so the parcel is checked for a field the
        // constructor does not take.
        dto.udpdns = true;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(dto, 0);
        // The read has to start from the beginning; without rewinding, it would start past the
        // written data.
        parcel.setDataPosition(0);
        // writeParcelable records the class name, so readParcelable needs a class loader that can
        // see ConnectDto.
        ConnectDto back = parcel.readParcelable(ConnectDto.class.getClassLoader());
        assertEquals(7, back.dockerId);
        assertTrue(back.udpdns);
        assertArrayEquals(new String[]{"remarks", "127.0.0.1", "pw", "aes-256-cfb", "8388", "origin", "plain", "obfs"},
                new String[]{back.remarks, back.host, back.password, back.method, back.remotePort, back.protocol_type,
                        back.stream_type, back.obfs_param});
        // The string remotePort "8388" is parsed into the socket address's port.
        assertEquals(8388, back.getInetSocketAddress().getPort());
        // The creator has to build a typed array for Parcel's array reads.
        assertTrue(ConnectDto.CREATOR.newArray(2) instanceof ConnectDto[]);

        // Type 0: a saved state without a super state reads back as EMPTY_STATE; with one it is refused.
        parcel = Parcel.obtain();
        parcel.writeParcelable(ClassLoaderSavedState.EMPTY_STATE, 0);
        parcel.setDataPosition(0);
        // assertSame: the creator hands back the singleton itself, not an equal copy.
        assertSame(ClassLoaderSavedState.EMPTY_STATE, parcel.readParcelable(ClassLoaderSavedState.class.getClassLoader()));
        Parcel nested = Parcel.obtain();
        nested.writeParcelable(new Bundle(), 0);
        nested.setDataPosition(0);
        // The first item in this parcel is a non-null Parcelable (an empty Bundle), and the type-0
        // creator refuses it.
        assertThrows(IllegalStateException.class, () -> new SavedStateCreator(0).createFromParcel(nested));

        // The payment SDK's answer map.
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", "9000");
        answer.put("result", "{\"out_trade_no\":\"PZ1\"}");
        // The empty memo is expected back as an empty string, not as null.
        answer.put("memo", "");
        PayResult result = new PayResult(answer);
        assertArrayEquals(new String[]{"9000", "{\"out_trade_no\":\"PZ1\"}", ""},
                new String[]{result.getResultStatus(), result.getResult(), result.getMemo()});
    }

    @Test
    public void screensReadBackTheExtrasNavigatorSends() throws Exception {
        PZPlanDto plan = new PZPlanDto();
        plan.setPlan_name("Quarterly");
        plan.setPlan_desc("90 days, all servers");
        plan.setPlan_price_desc("12.99 USD / 90 days");
        plan.setPlan_icon_url(server.baseUrl() + "/icon/plan_2.png");
        plan.setOrder_info("out_trade_no=PZ1&plan_id=2");
        PZLoginActivity from = TestApp.open(new Intent(app, PZLoginActivity.class));
        Navigator.INSTANCE.toPayConfirm(from, plan);
        assertTrue(from.isFinishing());
        // Parcelling the intent makes the Serializable PZPlanDto arrive as a deserialized copy, as
        // it would in another activity.
        PZPayConfirmActivity pay = TestApp.open(parcelled(shadowOf(from).getNextStartedActivity()));
        // The screen's text is passed as the assertion message, so a failure shows what was
        // actually displayed.
        String screen = TestApp.describe(pay);
        assertTrue(screen, screen.contains("Quarterly") && screen.contains("90 days, all servers")
                && screen.contains("12.99 USD / 90 days"));
        // order_info is not shown on screen but has to survive in the extra, because the payment
        // uses it.
        assertEquals("out_trade_no=PZ1&plan_id=2",
                ((PZPlanDto) pay.getIntent().getSerializableExtra("KEY_LOCAL_INTENT_DATA")).getOrder_info());
        // When opened without the plan extra, the pay screen finishes itself.
        assertTrue(TestApp.open(new Intent(app, PZPayConfirmActivity.class)).isFinishing());

        // After a server pick the connect screen gets doit and knows to stop the running connection.
        TestApp.await(LadderDataMgr.instance(app)::getVersion);
        // The connect screen is opened with the VPN service bound, as it is in the app.
        TestApp.bindVpnService();
        ParamDto param = new ParamDto();
        param.setDoit(true);
        from = TestApp.open(new Intent(app, PZLoginActivity.class));
        Navigator.INSTANCE.toConnect(from, param);
        // doit=true in the ParamDto sets needstop.
        assertTrue(((PZConnectActivity) TestApp.open(parcelled(shadowOf(from).getNextStartedActivity()))).needstop);
        from = TestApp.open(new Intent(app, PZLoginActivity.class));
        Navigator.INSTANCE.toConnect(from);
        // The overload without a ParamDto leaves needstop false; with no extras, there is nothing
        // to parcel.
        assertFalse(((PZConnectActivity) TestApp.open(shadowOf(from).getNextStartedActivity())).needstop);
    }

    /**
     * The intent as another activity receives it: through a Parcel, extras serialized.
     */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // The extras are marshalled to bytes here and read back on createFromParcel, so no object
        // reference is shared.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    private static UserDto user(boolean active, long end, JSONObject docker) throws Exception {
        JSONObject user = new JSONObject().put("email", "stored@example.com").put("userplan",
                new JSONObject().put("isactive", active).put("end_time", end).put("left_days_desc", "1 days left"));
        // put returns the same JSONObject, so docker_1 is added in place. Without a docker the
        // user has only the plan.
        return Convert.toDto(docker == null ? user : user.put("docker_1", docker), UserDto.class);
    }
}
