/*
 * Stand-in for the web service the app syncs with (test code, not the real service): a plain Java
 * program on the JDK's HttpServer, bound to 127.0.0.1, holding its state in memory. It serves
 * every call of the app's web.WebClient2 with the JSON shapes of the app's web/data classes:
 * login and token refresh (401 {"error":"expired_token"} / {"error":"invalid_token"}), profile,
 * device owner and info, habits and goals (catalogue: habit_templates.json), avatar, uploads of
 * gzipped minute records and their processing state, push registration. Summaries, sleep, charts,
 * the feed and habit scores are computed by Account from the uploaded records.
 *
 * Run: java com.torbetec.stubs.server.WebServer <port, 0 = free> <email:password>...
 */
package com.torbetec.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import static com.torbetec.stubs.server.Account.NODES;
import static com.torbetec.stubs.server.Account.obj;

public class WebServer {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String VERSION = "1.0";

    /** An answer other than 200. */
    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> accessTokens = new HashMap<String, Account>();
    private final Map<String, ObjectNode> devices = new HashMap<String, ObjectNode>();
    private final Map<String, ObjectNode> templates = new LinkedHashMap<String, ObjectNode>();
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService executor;
    private int ids;
    private String expiredToken;
    private int retryAfterSeconds;
    private int uploadLimit = 100;
    private long processingMillis = 3000;
    private int latestVersionCode;
    private String latestFirmware;

    /**
     * @param accounts "email:password" each
     */
    public WebServer(String... accounts) throws IOException {
        try (InputStream in = WebServer.class.getResourceAsStream("/habit_templates.json")) {
            for (JsonNode template : JSON.readTree(in)) templates.put(template.get("name").asText(), (ObjectNode) template);
        }
        ObjectNode starter = templates.values().iterator().next();
        for (String account : accounts) {
            int colon = account.indexOf(':');
            String email = account.substring(0, colon);
            Account a = new Account("u" + (++ids), email, account.substring(colon + 1));
            this.accounts.put(email, a);
            // a signed-up account begins with the catalogue's first habit at its default goal
            addHabit(a, starter.get("name").asText(), starter.path("criteria").get("default"));
        }
    }

    public static void main(String[] args) throws IOException {
        WebServer server = new WebServer(Arrays.copyOfRange(args, 1, args.length));
        server.start(Integer.parseInt(args[0]));
        System.out.println("Web service stand-in at http://127.0.0.1:" + server.getPort());
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Test hook: the account's current access token now answers 401 expired_token. */
    public synchronized void expireToken(String email) {
        for (Map.Entry<String, Account> e : accessTokens.entrySet()) {
            if (e.getValue().email.equals(email)) expiredToken = e.getKey();
        }
    }

    /** Test hook: answer every call 503 with this Retry-After; 0 serves again. */
    public synchronized void setUnavailable(int retryAfterSeconds) {
        this.retryAfterSeconds = retryAfterSeconds;
    }

    /** Test hook: uploads an account may make in 24 hours before the next is refused with 429. */
    public synchronized void setUploadLimit(int uploadsPerDay) {
        uploadLimit = uploadsPerDay;
    }

    /** Test hook: how long an upload stays "processing". */
    public synchronized void setProcessingMillis(long millis) {
        processingMillis = millis;
    }

    /** The newest app version code and watch firmware; older ones are told to update. */
    public synchronized void setLatestVersions(int appVersionCode, String firmware) {
        latestVersionCode = appVersionCode;
        latestFirmware = firmware;
    }

    /** Test hook: the account and its habits become the given number of days older. */
    public synchronized void age(String email, int days) {
        accounts.get(email).age(days);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Object answer;
            synchronized (this) {
                answer = answer(exchange);
            }
            if (answer instanceof byte[]) {
                body = (byte[]) answer;
                type = "image/jpeg";
            } else {
                body = JSON.writeValueAsBytes(answer);
            }
        } catch (Failure f) {
            status = f.status;
            body = JSON.writeValueAsBytes(obj("error", f.getMessage()));
            if (status == 503) exchange.getResponseHeaders().set("Retry-After", String.valueOf(retryAfterSeconds));
        } catch (RuntimeException e) {
            status = 400;
            body = JSON.writeValueAsBytes(obj("error", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(HttpExchange exchange) throws IOException {
        if (retryAfterSeconds > 0) throw new Failure(503, "unavailable");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        byte[] input = exchange.getRequestBody().readAllBytes();
        String call = method + " " + path;
        Matcher m;

        // calls without a login
        if (call.equals("POST /v1/auth/login")) {
            JsonNode body = JSON.readTree(input);
            Account a = accounts.get(body.path("username").asText());
            if (a == null || !a.password.equals(body.path("password").asText())) throw new Failure(401, "invalid_credentials");
            a.refreshToken = token();
            return login(a);
        }
        if (call.equals("POST /v1/auth/refresh")) {
            String refresh = JSON.readTree(input).path("refresh_token").asText();
            for (Account a : accounts.values()) {
                if (refresh.equals(a.refreshToken)) return login(a);
            }
            throw new Failure(401, "invalid_token");
        }
        if (call.equals("GET /v1/version")) {
            int code = Integer.parseInt(query.getOrDefault("version_code", "0"));
            return obj("version", VERSION, "update_available", code < latestVersionCode);
        }
        if (call.equals("GET /v1/clock")) return obj("unix_time", System.currentTimeMillis() / 1000);
        if (method.equals("GET") && (m = Pattern.compile("/v1/avatars/(\\w+)\\.jpg").matcher(path)).matches()) {
            for (Account a : accounts.values()) {
                if (a.id.equals(m.group(1)) && a.avatar != null) return a.avatar;
            }
            throw new Failure(404, "not_found");
        }

        Account a = user(exchange);
        a.process(processingMillis);
        LocalDate day = query.containsKey("date") ? LocalDate.parse(query.get("date")) : a.today();
        switch (call) {
            case "GET /v1/me":
                return a.userInfo(templates);
            case "PUT /v1/me":
                JsonNode info = JSON.readTree(input);
                if (info.get("settings") instanceof ObjectNode) a.settings = (ObjectNode) info.get("settings");
                if (info.get("anatomy") instanceof ObjectNode) a.anatomy = (ObjectNode) info.get("anatomy");
                if (info.get("profile") instanceof ObjectNode) {
                    for (String key : new String[]{"first_name", "last_name", "avatar", "location"}) a.profile.set(key, info.get("profile").get(key));
                    a.profile.put("full_name", (a.profile.path("first_name").asText() + " " + a.profile.path("last_name").asText()).trim());
                }
                a.changed();
                return a.userInfo(templates);
            case "GET /v1/device":
                return obj("device", a.device != null ? deviceJson(a.device) : NODES.objectNode());
            case "PUT /v1/device":
                ObjectNode device = (ObjectNode) JSON.readTree(input);
                if (!a.id.equals(device.path("owner_id").asText())) throw new Failure(403, "not_owner");
                for (Account other : accounts.values()) {
                    if (other.device != null && other.device.path("serial_number").equals(device.path("serial_number"))) other.device = null;
                }
                a.device = device;
                return obj("device", deviceJson(device));
            case "GET /v1/goals":
                return obj("steps_goal", goal(a, "steps_per_day"), "calories_goal", goal(a, "burn_more_calories"));
            case "GET /v1/summary/day":
                return a.dailySummary(day, templates);
            case "GET /v1/feed":
                return a.feed(day, templates);
            case "GET /v1/sleep/activities":
                ArrayNode nights = NODES.arrayNode();
                for (Account.Sleep night : a.sleeps(day)) nights.add(night.toJson());
                return obj("content", obj("activities", nights));
            case "GET /v1/sleep/summary":
                return a.sleepSummary(day);
            case "GET /v1/sleep/trend":
                return a.sleepTrend(day);
            case "GET /v1/chart":
                return a.chart(Long.parseLong(query.get("start")), Long.parseLong(query.get("end")));
            case "GET /v1/habit_templates":
                ArrayNode list = NODES.arrayNode();
                for (ObjectNode template : templates.values()) list.add(template(a, template));
                return list;
            case "GET /v1/habit_slots":
                // the filled slots are the unlocked ones, and a next one unlocks until the cap: -1
                int filled = active(a, day).size();
                return obj("slots", filled >= slots(a) ? -1 : filled, "filled", filled);
            case "GET /v1/habits/week":
                ArrayNode slots = NODES.arrayNode();
                LocalDate monday = day.with(DayOfWeek.MONDAY);
                for (Account.Habit h : active(a, monday.plusDays(6))) {
                    slots.add(obj("id", "slot-" + slots.size(), "index", slots.size(), "habit", a.habitJson(h, templates.get(h.template), monday)));
                }
                return slots;
            case "POST /v1/habits":
                JsonNode added = JSON.readTree(input);
                String name = added.path("template_id").asText();
                template(name);
                return a.habitJson(addHabit(a, name, added.get("goal")), templates.get(name), a.today());
            case "PUT /v1/phone":
                a.phone = (ObjectNode) JSON.readTree(input);
                return obj();
            case "DELETE /v1/phone/gcm":
                if (a.phone != null) a.phone.remove("gcm_registration_id");
                return obj();
            case "POST /v1/avatars":
                a.avatar = input;
                return obj("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/avatars/" + a.id + ".jpg");
            case "POST /v1/uploads":
                return upload(a, input);
            case "GET /v1/uploads/latest/state":
                ArrayNode states = NODES.arrayNode();
                if (!a.uploads.isEmpty()) {
                    states.add("received").add("processing");
                    if (a.uploads.get(a.uploads.size() - 1).done) states.add("done");
                }
                return states;
        }
        if (method.equals("GET") && (m = Pattern.compile("/v1/habit_templates/(\\w+)(/default)?").matcher(path)).matches()) {
            ObjectNode template = template(m.group(1));
            if (m.group(2) == null) return template(a, template);
            Account.Habit h = new Account.Habit();
            h.template = m.group(1);
            h.created = a.today();
            h.goals.put(h.created, template.path("criteria").get("default"));
            ObjectNode habit = a.habitJson(h, template, day);
            ((ObjectNode) habit.get("goal")).putNull("current");
            return habit;
        }
        if (method.equals("GET") && (m = Pattern.compile("/v1/habits/(\\w+)").matcher(path)).matches()) {
            Account.Habit h = habit(a, m.group(1));
            if (h == null) throw new Failure(404, "not_found");
            return a.habitJson(h, templates.get(h.template), day);
        }
        if (method.equals("PUT") && (m = Pattern.compile("/v1/habits/(\\w+)/(goal|paused)").matcher(path)).matches()) {
            Account.Habit h = null;
            for (Account.Habit each : a.habits) {
                if (each.id.equals(m.group(1))) h = each;
            }
            if (h == null) throw new Failure(404, "not_found");
            JsonNode body = JSON.readTree(input);
            if (m.group(2).equals("paused")) {
                h.paused = body.path("paused").asBoolean() ? a.today().toString() : null;
            } else {
                // a goal changed after this week's data came in holds from next week
                LocalDate monday = a.today().with(DayOfWeek.MONDAY);
                boolean syncedThisWeek = a.lastSynced() >= a.dayStart(monday);
                h.goals.put(syncedThisWeek ? monday.plusDays(7) : a.today(), body.get("goal"));
            }
            return a.habitJson(h, templates.get(h.template), a.today());
        }
        throw new Failure(404, "not_found");
    }

    private ObjectNode login(Account a) {
        String access = token();
        accessTokens.values().remove(a);
        accessTokens.put(access, a);
        return obj("access_token", access, "refresh_token", a.refreshToken);
    }

    private String token() {
        return Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE);
    }

    private Account user(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        if (token.equals(expiredToken)) throw new Failure(401, "expired_token");
        Account a = accessTokens.get(token);
        if (a == null) throw new Failure(401, "invalid_token");
        return a;
    }

    private ObjectNode template(String name) {
        ObjectNode template = templates.get(name);
        if (template == null) throw new Failure(404, "not_found");
        return template;
    }

    /** The catalogue entry with the user's habit of it. */
    private ObjectNode template(Account a, ObjectNode template) {
        Account.Habit h = habit(a, template.get("name").asText());
        ObjectNode copy = template.deepCopy();
        copy.set("user_habit", h == null ? null : obj("id", h.id, "tier", a.tier(h, template, a.today().with(DayOfWeek.MONDAY)), "paused", h.paused));
        return copy;
    }

    private static Account.Habit habit(Account a, String template) {
        for (Account.Habit h : a.habits) {
            if (h.template.equals(template)) return h;
        }
        return null;
    }

    /** Adds the user's habit of the template, or resumes it, with the goal from today. */
    private Account.Habit addHabit(Account a, String name, JsonNode goal) {
        Account.Habit habit = habit(a, name);
        if (habit == null) {
            habit = new Account.Habit();
            habit.id = "h" + (++ids);
            habit.template = name;
            habit.created = a.today();
            habit.order = a.habits.size();
            a.habits.add(habit);
        }
        habit.paused = null;
        habit.goals.put(a.today(), goal);
        return habit;
    }

    private static List<Account.Habit> active(Account a, LocalDate day) {
        List<Account.Habit> active = new ArrayList<Account.Habit>();
        for (Account.Habit h : a.habits) {
            if (a.activeOn(h, day)) active.add(h);
        }
        return active;
    }

    /** The cap of habits: three, and one more for each level above the first. */
    private int slots(Account a) {
        return Math.min(templates.size(), 2 + a.userInfo(templates).path("level").asInt());
    }

    private long goal(Account a, String template) {
        Account.Habit h = habit(a, template);
        JsonNode goal = h != null ? h.goalOn(a.today()) : templates.get(template).path("criteria").get("default");
        return Math.round(goal.asDouble());
    }

    private ObjectNode deviceJson(ObjectNode device) {
        String firmware = device.path("firmware_version").asText("");
        boolean old = latestFirmware != null && compareVersions(firmware, latestFirmware) < 0;
        return obj("id", "d" + device.path("serial_number").asText(), "owner_id", device.get("owner_id"),
                "serial_number", device.get("serial_number"), "bluetooth_address", device.get("bluetooth_address"),
                "bluetooth_module", device.get("bluetooth_module"),
                "firmware_update", obj("update_file", old ? "firmware-" + latestFirmware + ".bin" : null, "release_notes", null,
                        "version", old ? latestFirmware : null, "physio_update_url", null, "status", old ? "Recommended" : "Current"));
    }

    private static int compareVersions(String left, String right) {
        String[] l = left.split("\\."), r = right.split("\\.");
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            int a = i < l.length && !l[i].isEmpty() ? Integer.parseInt(l[i]) : 0;
            int b = i < r.length && !r[i].isEmpty() ? Integer.parseInt(r[i]) : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }

    private ObjectNode upload(Account a, byte[] input) throws IOException {
        long now = System.currentTimeMillis();
        int today = 0;
        for (Account.Upload u : a.uploads) {
            if (now - u.received < 86400000L) today++;
        }
        if (today >= uploadLimit) throw new Failure(429, "upload_limit");
        Account.Upload upload = new Account.Upload();
        upload.id = "up" + (++ids);
        upload.received = now;
        upload.records = new ArrayList<Account.Record>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(input)), StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (!line.trim().isEmpty()) upload.records.add(Account.Record.parse(line));
        }
        a.uploads.add(upload);
        return obj("upload", obj("id", upload.id));
    }
}
