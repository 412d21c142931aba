/*
 * A stand-in for LadderVPN's API server, NOT the real one (which can't be had here). A small HTTP
 * server on loopback (127.0.0.1) only, written from the app's callers (LadderDataMgr, callbacks/*,
 * PuzzJsonCallback and the DTO getters) for tests and local runs. Its state is real and lives in
 * memory: accounts with session cookies, the server and plan catalogues, each user's chosen server,
 * orders and feedback. Docker connection values are opaque random strings, not real proxy details.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Every API answer is the envelope {"success":"true"|"false","message":...,"data":...}; the path is
 * the endpoint key (e.g. /api_version). Also serves the catalogue icons (/icon/NAME.png) and the
 * web page of a plan sold outside the app (/plan_page?plan_id=N).
 */
public final class ApiServer {
    private static final String[] ENDPOINTS = {"api_version", "api_login", "api_signup", "api_logout", "api_server",
            "api_server_fetch", "api_plan", "api_create_order", "api_verify_ali_order", "api_feedback"};
    private static final String SESSION_COOKIE = "PZSESSION";
    private static final int PAGE_SIZE = 10;
    private static final long DAY = 86400;
    private static final String RULES = String.join("\n***section***\n",
            "8.8.8.0/24\n8.8.4.0/24\n1.1.1.0/24\n91.108.4.0/22\n149.154.160.0/20",
            "10.0.0.0/8\n172.16.0.0/12\n192.168.0.0/16\n114.114.114.0/24\n223.5.5.0/24",
            "k,adservice\ns,doubleclick.net\ns,googlesyndication.com",
            "k,google\nk,youtube\nk,twitter\nk,facebook\ns,wikipedia.org\ns,github.com\ns,telegram.org",
            "s,baidu.com\ns,qq.com\ns,taobao.com\ns,alipay.com\ns,apple.com");

    private record Server(long id, String country, String city) {
    }

    private record Plan(long id, String name, String desc, int days, String price, String sku, boolean web) {
    }

    private static final class User {
        final String email;
        final String password;
        long endTime;
        Map<String, Object> docker;

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static final class Order {
        final String no;
        final User user;
        final Plan plan;
        boolean paid;

        Order(String no, User user, Plan plan) {
            this.no = no;
            this.user = user;
            this.plan = plan;
        }
    }

    /**
     * JSON text placed into an answer as it is.
     */
    private record Raw(String json) {
    }

    private final HttpServer http;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final String pzKey = token();
    private final List<Server> servers = new ArrayList<>();
    private final List<Plan> plans = new ArrayList<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private long lastDockerId;
    private String latestVersion = "1.6.0";
    private String latestVersionCode = "546";
    private volatile byte[] updateFile;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        String[][] locations = {{"Japan", "Tokyo"}, {"Singapore", "Singapore"}, {"Hong Kong", "Hong Kong"},
                {"South Korea", "Seoul"}, {"United States", "Los Angeles"}, {"United States", "New York"},
                {"United Kingdom", "London"}, {"Germany", "Frankfurt"}, {"Netherlands", "Amsterdam"},
                {"Australia", "Sydney"}, {"Canada", "Toronto"}, {"France", "Paris"}};
        for (String[] location : locations) {
            servers.add(new Server(servers.size() + 1, location[0], location[1]));
        }
        plans.add(new Plan(1, "Monthly", "30 days, all servers", 30, "4.99", "pz.plan.month", false));
        plans.add(new Plan(2, "Quarterly", "90 days, all servers", 90, "12.99", "pz.plan.quarter", false));
        plans.add(new Plan(3, "Yearly", "365 days, all servers", 365, "39.99", "pz.plan.year", false));
        plans.add(new Plan(4, "Team", "Several devices, sold on our web page", 365, "99.00", "pz.plan.team", true));
        http.createContext("/", this::handle);
    }

    /**
     * Starts on the given port of 127.0.0.1 (0 = a free port).
     */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("API stand-in (not the real API server) listening on " + start(18080).baseUrl());
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Offers a newer version: api_version hands out its version and code, and a link to the file.
     */
    public synchronized void offerUpdate(String version, String code, byte[] file) {
        latestVersion = version;
        latestVersionCode = code;
        updateFile = file;
    }

    /**
     * The feedback texts received so far, oldest first.
     */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] update = updateFile;
            if (path.startsWith("icon/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", png(path.substring(5, path.length() - 4)));
            } else if (path.equals("plan_page")) {
                send(exchange, 200, "text/html; charset=utf-8", planPage(params.get("plan_id")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("faq") || path.equals("privacy")) {
                send(exchange, 200, "text/html; charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("update/ladder.apk") && update != null) {
                send(exchange, 200, "application/vnd.android.package-archive", update);
            } else {
                Map<String, Object> answer;
                synchronized (this) {
                    answer = answer(exchange, path, params);
                }
                int status = answer == null ? 404 : 200;
                answer = answer == null ? fail("Unknown endpoint: " + path, "") : answer;
                send(exchange, status, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The envelope for one API call, or null for an unknown path.
     */
    private Map<String, Object> answer(HttpExchange exchange, String path, Map<String, String> params) {
        String token = sessionToken(exchange);
        User user = token == null ? null : sessions.get(token);
        String email = params.getOrDefault("email", "").trim().toLowerCase();
        String password = params.getOrDefault("password", "");
        switch (path) {
            case "api_version":
                return ok("", version(user));
            case "api_login": {
                if (email.isEmpty() || password.isEmpty()) {
                    return fail("Please enter your e-mail and password", "");
                }
                User known = users.get(email);
                if (known == null) {
                    return fail("No account uses this e-mail", "");
                }
                if (!known.password.equals(password)) {
                    return fail("Wrong password", "");
                }
                return signIn(exchange, known);
            }
            case "api_signup": {
                if (email.isEmpty() || password.isEmpty()) {
                    return fail("Please enter your e-mail and password", "");
                }
                if (users.containsKey(email)) {
                    return fail("This e-mail is already registered", "");
                }
                User created = new User(email, password);
                users.put(email, created);
                return signIn(exchange, created);
            }
            case "api_logout":
                if (token != null) {
                    sessions.remove(token);
                }
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
                return ok("You have signed out", "You have signed out");
            case "api_server":
            case "api_plan": {
                boolean isServer = path.equals("api_server");
                int page;
                try {
                    page = Integer.parseInt(params.getOrDefault("page", "1"));
                } catch (NumberFormatException e) {
                    return fail("Bad page number", "");
                }
                List<Object> items = new ArrayList<>();
                int size = isServer ? servers.size() : plans.size();
                for (int i = Math.max(0, (page - 1) * PAGE_SIZE); page > 0 && i < Math.min(size, page * PAGE_SIZE); i++) {
                    items.add(isServer ? server(servers.get(i)) : plan(plans.get(i)));
                }
                return ok("", map(isServer ? "servers" : "plans", items));
            }
            case "api_server_fetch":
            case "api_create_order":
            case "api_verify_ali_order":
            case "api_feedback":
                return user == null ? fail("Please sign in first", map("code", "NEED_LOGIN")) : signedIn(user, path, params);
            default:
                return null;
        }
    }

    private Map<String, Object> signedIn(User user, String path, Map<String, String> params) {
        // fetchServer and createOrder send one form field whose name is not known here: its value counts.
        String only = params.size() == 1 ? params.values().iterator().next() : null;
        switch (path) {
            case "api_server_fetch": {
                for (Server server : servers) {
                    if (String.valueOf(server.id()).equals(only)) {
                        user.docker = map("docker_id", ++lastDockerId, "server_id", server.id(), "ip", opaque(),
                                "port", opaque(), "password", opaque(), "method", opaque(), "protocol_type", opaque(),
                                "stream_type", opaque(), "redir", opaque(), "location_icon", icon("server_" + server.id()));
                        return ok("Server changed to " + server.city(), map("docker_user_plan", user(user)));
                    }
                }
                return fail("No such server", "");
            }
            case "api_create_order": {
                // The app sends the plan's sku; a plan id is accepted as well.
                for (Plan plan : plans) {
                    if (plan.sku().equals(only) || String.valueOf(plan.id()).equals(only)) {
                        if (plan.web()) {
                            return fail("This plan is sold on our web page", "");
                        }
                        Order order = new Order(String.format("PZ%d%04d", System.currentTimeMillis(), orders.size() + 1), user, plan);
                        orders.put(order.no, order);
                        return ok("Order created", map("orderinfo", "out_trade_no=" + encode(order.no) + "&plan_id=" + plan.id()
                                + "&total_amount=" + encode(plan.price()) + "&subject=" + encode(plan.name())));
                    }
                }
                return fail("No such plan", "");
            }
            case "api_verify_ali_order": {
                Map<String, String> result = new HashMap<>();
                Matcher pair = Pattern.compile("\"([^\"\\\\]*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(params.getOrDefault("apprs", ""));
                while (pair.find()) {
                    result.put(pair.group(1), pair.group(2).replaceAll("\\\\(.)", "$1"));
                }
                Order order = orders.get(result.get("out_trade_no"));
                if (order == null || order.user != user) {
                    return fail("No such order", "");
                }
                if (order.paid) {
                    return fail("This order has already been verified", "");
                }
                if (!"TRADE_SUCCESS".equals(result.get("trade_status"))) {
                    return fail("The payment has not been completed", "");
                }
                order.paid = true;
                user.endTime = Math.max(now(), user.endTime) + order.plan.days() * DAY;
                return ok("Payment verified", map("currentuser", user(user)));
            }
            default: {
                String text = params.getOrDefault("feedback_content", "").trim();
                if (text.isEmpty()) {
                    return fail("Please write your feedback", "");
                }
                feedback.add(text);
                return ok("Thank you for your feedback", "Thank you for your feedback");
            }
        }
    }

    private Map<String, Object> version(User user) {
        Map<String, Object> urls = new LinkedHashMap<>();
        for (String endpoint : ENDPOINTS) {
            urls.put(endpoint, baseUrl + "/" + endpoint);
        }
        Map<String, Object> language = map("CURRENT_SERVER", "Current", "SWITCH_SERVER_TITLE", "Servers", "PLANS", "Plans",
                "PAY_CONFIRM", "Confirm payment", "VERIFY_SUCCESS", "Payment verified", "NO_DATA", "Nothing here yet",
                "URL_FAQ", baseUrl + "/faq", "PAGE_PRE", baseUrl + "/");
        String urlsJson = json(urls);
        String languageJson = json(language);
        String rulesJson = json(RULES);
        Map<String, Object> data = map("lastest_version", latestVersion, "lastest_version_code", latestVersionCode,
                "urls", new Raw(urlsJson), "md5_urls", md5(urlsJson),
                "language", new Raw(languageJson), "md5_language", md5(languageJson),
                "rules", new Raw(rulesJson), "md5_rule", md5(rulesJson),
                "pz_key", pzKey, "dns_cn", "114.114.114.114", "dns_global", "8.8.8.8",
                "announcement", "Welcome! " + servers.size() + " server locations are online.");
        if (user != null) {
            data.put("currentuser", user(user));
        }
        if (updateFile != null) {
            // The dialog downloads from lastest_version_description; the url makes the app offer it.
            String link = baseUrl + "/update/ladder.apk";
            data.put("lastest_version_url", link);
            data.put("lastest_version_description", link);
        }
        return data;
    }

    private Map<String, Object> signIn(HttpExchange exchange, User user) {
        String token = token();
        sessions.put(token, user);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; Max-Age=" + 30 * DAY + "; HttpOnly");
        return ok("Signed in", map("currentuser", user(user)));
    }

    private Map<String, Object> user(User user) {
        long left = user.endTime - now();
        Map<String, Object> plan = map("isactive", left > 0, "left_days_desc",
                left > 0 ? (left + DAY - 1) / DAY + " days left" : user.endTime > 0 ? "Plan expired" : "No active plan");
        if (user.endTime > 0) {
            plan.put("end_time", user.endTime);
        }
        Map<String, Object> json = map("email", user.email, "userplan", plan);
        if (user.docker != null) {
            json.put("docker_1", user.docker);
        }
        return json;
    }

    private Map<String, Object> server(Server server) {
        return map("server_id", server.id(), "location_desc", server.country(), "location_desc_tip", server.city(),
                "location_icon", icon("server_" + server.id()));
    }

    private Map<String, Object> plan(Plan plan) {
        long buyers = orders.values().stream().filter(o -> o.paid && o.plan == plan).map(o -> o.user).distinct().count();
        Map<String, Object> json = map("plan_id", plan.id(), "plan_name", plan.name(), "plan_desc", plan.desc(),
                "plan_days", String.valueOf(plan.days()), "plan_price", plan.price(), "plan_price_unit", "USD",
                "plan_price_desc", plan.price() + " USD / " + plan.days() + " days", "plan_sku", plan.sku(),
                "plan_icon", "plan_" + plan.id(), "plan_icon_url", icon("plan_" + plan.id()),
                "max_docker", 1, "total_user", buyers);
        if (plan.web()) {
            json.put("PZ_URL", baseUrl + "/plan_page?plan_id=" + plan.id());
        }
        return json;
    }

    private synchronized String planPage(String id) {
        for (Plan plan : plans) {
            if (String.valueOf(plan.id()).equals(id)) {
                return "<html><body><h1>" + plan.name() + "</h1><p>" + plan.desc() + "</p><p>" + plan.price()
                        + " USD / " + plan.days() + " days</p></body></html>";
            }
        }
        return "<html><body><p>No such plan</p></body></html>";
    }

    /**
     * The help and privacy pages.
     */
    private static String page(String name) {
        return name.equals("faq")
                ? "<html><body><h1>Help</h1><p>Pick a server, then tap connect. Plans are sold on the Plans screen.</p></body></html>"
                : "<html><body><h1>Privacy Policy</h1><p>We keep your e-mail, your plan and your orders, nothing of your traffic.</p></body></html>";
    }

    private String icon(String name) {
        return baseUrl + "/icon/" + name + ".png";
    }

    /**
     * A small PNG in a colour of its own for each name.
     */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, y < 12 ? name.hashCode() & 0xFFFFFF : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, Object> ok(String message, Object data) {
        return map("success", "true", "message", message, "data", data);
    }

    private static Map<String, Object> fail(String message, Object data) {
        return map("success", "false", "message", message, "data", data);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sessionToken(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    /**
     * Parses a URL-encoded query or form body (UTF-8).
     */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String opaque() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Raw raw) {
            out.append(raw.json());
        } else if (value instanceof Map<?, ?> map) {
            String separator = "{";
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(separator);
                write(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append(map.isEmpty() ? "{}" : "}");
        } else if (value instanceof Collection<?> list) {
            String separator = "[";
            for (Object item : list) {
                out.append(separator);
                write(out, item);
                separator = ",";
            }
            out.append(list.isEmpty() ? "[]" : "]");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c == '\n') {
                    out.append("\\n");
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
