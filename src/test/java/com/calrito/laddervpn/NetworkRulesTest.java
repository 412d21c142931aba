/*
 * These tests drive the app's network layer against two loopback servers: the stub API that
 * TestApp starts for each test, and, in one test, an HttpServer whose handler maps each path to a
 * fixed body. Requests go through PuzzNetworkService, and their answers reach Recorder, a
 * PuzzJsonCallback, or Calls, a PuzzDataCallback. The call helper blocks until a callback is
 * recorded and then demands that there is exactly one. The session test depends on restart
 * swapping in a new CookieManager over PuzzCookieStore and dropping the stored user, so only what
 * that store persisted can carry over.
 */
package com.calrito.laddervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.PuzzDataCallback;
import com.calrito.laddervpn.application.PuzzJsonCallback;
import com.calrito.laddervpn.modules.connect.activity.PZConnectActivity;
import com.calrito.laddervpn.modules.start.activity.PZLoginActivity;
import com.calrito.laddervpn.modules.start.activity.PZWelcomeActivity;
import com.calrito.laddervpn.modules.start.model.RegisterDto;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.http.PuzzCookieStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import apistub.ApiServer;
import callbacks.ServerFallbackCallback;

/**
 * The rules that the network jobs rest on: the answer envelope of PuzzJsonCallback over
 * PuzzNetworkService, the session cookie kept across a restart, and createOrder's single callback.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /**
     * The Robolectric application, shared by the network service, the cookie store and the data
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh stub server for each test, which tearDown stops again.
        server = TestApp.start();
    }

    @After
    public void tearDown() {
        TestApp.stop(server);
    }

    @Test
    public void envelopeReachesTheCallbackOfItsShape() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reports afterwards for the
        // base URL.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", NetworkRulesTest::answer);
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            PuzzNetworkService net = PuzzNetworkService.instance(app);
            // The echo answers show that these headers carry PZVERSION as "1.6.0".
            Map<String, List<String>> headers = LadderDataMgr.createHttpHeader();
            // A body without the envelope while no screen is open still reports its failure.
            assertEquals("failure Bad", call(net.get(base + "/bare", null, headers)));
            // From here on a login screen is on top, so a refused answer can show its dialog and
            // NEED_LOGIN can start the welcome screen from it.
            Activity top = TestApp.open(new Intent(app, PZLoginActivity.class));

            // On GET the map becomes the query "page=2" and the body stays empty, so the echoed
            // form is "".
            assertEquals("object ok {\"method\":\"GET\",\"query\":\"page=2\",\"form\":\"\",\"version\":\"1.6.0\"}",
                    call(net.get(base + "/echo", Collections.singletonMap("page", "2"), headers)));
            // On POST the map is form-encoded: "a b&c" becomes "a+b%26c", and with no query string
            // the echo writes JSON null.
            assertEquals("object ok {\"method\":\"POST\",\"query\":null,\"form\":\"q=a+b%26c\",\"version\":\"1.6.0\"}",
                    call(net.post(base + "/echo", Collections.singletonMap("q", "a b&c"), headers, null)));
            assertEquals("array ok [1,2]", call(net.get(base + "/array", null, headers)));
            assertEquals("string ok plain", call(net.get(base + "/string", null, headers)));
            // A "false" success string turns into onFailure with the server's message, and the
            // same text appears in the latest dialog.
            assertEquals("failure Nope", call(net.get(base + "/refused", null, headers)));
            assertEquals("Nope", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
            // Neither an HTML body nor the 404 with an empty body parses as JSON, and both report
            // the same decode error.
            assertEquals("failure Decode Response Error!", call(net.get(base + "/html", null, headers)));
            assertEquals("failure Decode Response Error!", call(net.get(base + "/missing", null, headers)));

            // A success whose data names the NEED_LOGIN url sends the user to welcome instead.
            Recorder recorder = new Recorder();
            net.get(base + "/needlogin", null, headers).json(recorder);
            // Returns the intent that the login screen started.
            Intent welcome = TestApp.started(top);
            assertEquals(PZWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
            assertTrue(welcome.getBooleanExtra(Constant.INTENT_OUTAPP_TOLOGIN, false) && top.isFinishing());
            // Instead of a callback, the NEED_LOGIN answer produces the redirect.
            assertTrue(recorder.calls.isEmpty());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void sessionCookieSurvivesRestartUntilLogout() throws Exception {
        // The splash completes its start before the register request is made.
        TestApp.started(TestApp.launch());
        RegisterDto dto = new RegisterDto();
        dto.setEmail("gus@example.com");
        dto.setPassword("secret");
        Calls<String> signedUp = new Calls<>();
        LadderDataMgr.instance(app).register(dto, signedUp);
        // Once register reports, the stub server's session cookie is in the default cookie store.
        TestApp.waitFor(() -> !signedUp.list.isEmpty());

        restart();
        // The version check sends the saved session: the server hands the user back, and the
        // splash opens the connect screen.
        assertEquals(PZConnectActivity.class.getName(), TestApp.started(TestApp.launch()).getComponent().getClassName());
        assertEquals("gus@example.com", LadderDataMgr.getCurrentUser().getEmail());

        // createOrder (OperationJsonCallback op 0) calls back once, with the order.
        Calls<String> order = new Calls<>();
        LadderDataMgr.instance(app).createOrder("pz.plan.month", order);
        TestApp.waitFor(() -> !order.list.isEmpty());
        assertEquals(1, order.list.size());
        // The order arrives as text that begins with its out_trade_no field.
        assertTrue(order.list.get(0).toString().startsWith("out_trade_no="));

        Calls<String> logout = new Calls<>();
        LadderDataMgr.instance(app).logout(logout);
        TestApp.waitFor(() -> !logout.list.isEmpty());
        // After logout the store is persisted empty, so the new manager finds no cookies and the
        // splash opens welcome.
        restart();
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());
        assertEquals(PZWelcomeActivity.class.getName(), TestApp.started(TestApp.launch()).getComponent().getClassName());
    }

    /**
     * The server-list fallback: a failure or an incomplete answer from the last server reaches the
     * caller.
     */
    @Test
    public void fallbackReportsTheLastServerFailing() throws Exception {
        Calls<Object> calls = new Calls<>();
        // Index 0 of a one-element server array makes this callback the last server, so there is
        // nothing left to fall back to.
        ServerFallbackCallback last = new ServerFallbackCallback(LadderDataMgr.instance(app), calls, 0, new String[]{""});
        last.onFailure("Down", null);
        // A success whose data is an empty object counts as incomplete and is reported as failure
        // "Half".
        last.onSuccess("Half", new JSONObject());
        assertEquals("[failure Down, failure Half]", calls.list.toString());
    }

    /**
     * What a new start of the app does: a new cookie store over the same preferences, stored user gone.
     */
    private void restart() {
        // A new CookieManager over PuzzCookieStore(app) starts from the persisted cookies only,
        // and ACCEPT_ALL keeps every cookie the stub sets.
        CookieHandler.setDefault(new CookieManager(new PuzzCookieStore(app), CookiePolicy.ACCEPT_ALL));
        LadderDataMgr.removeCurrentUser();
    }

    /**
     * A second callback for the same request makes the size check fail.
     */
    private static String call(PuzzNetworkService.Request request) {
        Recorder recorder = new Recorder();
        request.json(recorder);
        TestApp.waitFor(() -> !recorder.calls.isEmpty());
        assertEquals(1, recorder.calls.size());
        return recorder.calls.get(0);
    }


    /**
     * The request body is read in full before the answer is sent, and the echo reports it as the
     * form.
     */
    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String body;
        try {
            // Paths not listed here, such as /missing, leave body null and get a 404.
            body = path.equals("/echo") ? envelope("true", "ok", new JSONObject().put("method", exchange.getRequestMethod())
                    .put("query", exchange.getRequestURI().getRawQuery() == null ? JSONObject.NULL : exchange.getRequestURI().getRawQuery())
                    .put("form", form).put("version", exchange.getRequestHeaders().getFirst("PZVERSION")))
                    : path.equals("/array") ? envelope("true", "ok", new JSONArray().put(1).put(2))
                    : path.equals("/string") ? envelope("true", "ok", "plain")
                    : path.equals("/refused") ? envelope("false", "Nope", "")
                    : path.equals("/needlogin") ? envelope("true", "", new JSONObject().put("url", "NEED_LOGIN"))
                    : path.equals("/html") ? "<html>Bad gateway</html>"
                    : path.equals("/bare") ? "{\"message\":\"Bad\"}" : null;
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // For sendResponseHeaders a length of -1 means no body, while 0 would mean chunked, so
        // empty answers pass -1.
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String envelope(String success, String message, Object data) throws Exception {
        // success is written as the string "true" or "false", not a JSON boolean.
        return new JSONObject().put("success", success).put("message", message).put("data", data).toString();
    }

    /**
     * Each overload prefixes its text with the shape it received, so a test sees which onSuccess
     * the envelope chose.
     */
    private static final class Recorder extends PuzzJsonCallback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(String message, JSONObject result) {
            calls.add("object " + message + " " + result);
        }

        @Override
        public void onSuccess(String message, JSONArray result) {
            calls.add("array " + message + " " + result);
        }

        @Override
        public void onSuccess(String message, String data) {
            calls.add("string " + message + " " + data);
        }

        @Override
        public void onFailure(String message, JSONObject response) {
            calls.add("failure " + message);
        }
    }

    /**
     * Data and failures go into one list, failures as "failure <message>", so their order can be
     * checked.
     */
    private static final class Calls<T> extends PuzzDataCallback<T> {
        final List<Object> list = new ArrayList<>();

        @Override
        public void onSuccess(T data) {
            list.add(data);
        }

        @Override
        public void onFailure(String message, Object response) {
            list.add("failure " + message);
        }
    }
}
