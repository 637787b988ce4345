// Stand-in for the app's backend: a small HTTP server on 127.0.0.1 serving ApiInterface and ApiInterfaceV2 from in-memory state.
package org.altano.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twilio.chat.ChatStore;
import com.twilio.chat.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer implements HttpHandler {

    /** A signed-in account made by createUser. */
    public static final class Account {
        public final int id;
        public final String accessToken, twilioIdentity;

        Account(int id, String accessToken, String twilioIdentity) {
            this.id = id;
            this.accessToken = accessToken;
            this.twilioIdentity = twilioIdentity;
        }
    }

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Req {
        String method, path, token;
        String[] seg;
        Map<String, String> query, fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
    }

    private static final class CallState {
        int number, caller, callee;
        String room, type;
        boolean firstAvailable;
        Set<Integer> tried = new HashSet<>();
    }

    private static final Set<String> TEXT = Set.of("name", "username", "date_of_birth", "gender", "zip_code", "service_member",
            "service", "veteran", "mos", "component", "specialties", "military_academy", "military_academy_year", "rotc_program",
            "member_type", "days_available", "time_range_start", "time_range_end", "deviceId", "assistantSID1");
    private static final Set<String> FLAGS = Set.of("is_available_voiceCall", "is_available_videoCall", "is_available_textChat");
    /** Filters that a user's field of the same name must hold (as one of its comma-separated values). */
    private static final String[] MATCH = {"member_type", "service", "veteran", "mos", "gender", "component",
            "military_academy", "military_academy_year", "rotc_program"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final JsonObject seed;
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>(), googleIds = new HashMap<>(), fbIds = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), mail = new HashMap<>();
    private final Map<Integer, List<Map<String, String>>> pushes = new HashMap<>();
    private final Map<Integer, Set<Integer>> favorites = new HashMap<>();
    private final Set<String> consents = new HashSet<>();
    private final List<JsonObject> recent = new ArrayList<>();
    private final Map<Integer, List<String>> viewed = new HashMap<>();
    private final Map<Integer, String> pilgrimIds = new HashMap<>();
    private final Map<Integer, JsonObject> waiting = new LinkedHashMap<>();
    private final Map<Integer, Integer> forwardedFrom = new HashMap<>();
    private final List<CallState> calls = new ArrayList<>();
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<Integer, Long> surveyedUpTo = new HashMap<>();
    private int nextId = 1, nextCall = 1, nextAmbassador = 1, nextUpload = 1;
    private int status;

    /** Starts a server with the seed.json found under stubs/org/altano/stubserver from user.dir or a parent of it. */
    public static StubServer start() throws IOException {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/org/altano/stubserver/seed.json");
            if (f.isFile()) return start(f.toPath());
        }
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found from " + System.getProperty("user.dir"));
            return new StubServer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static StubServer start(Path seedFile) throws IOException {
        return new StubServer(Files.readString(seedFile));
    }

    private StubServer(String seedJson) throws IOException {
        seed = JsonParser.parseString(seedJson).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            JsonObject amb = s.has("ambassador") ? s.remove("ambassador").getAsJsonObject() : null;
            int id = newUser(str(s, "email"), str(s, "name"));
            for (String k : s.keySet()) users.get(id).add(k, s.get(k));
            if (amb != null) makeAmbassador(id, amb.get("can_give_support").getAsBoolean(), amb.get("can_get_support").getAsBoolean());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // ---- test / start hooks: the mail reader, the push service, accounts ----

    /** The latest sign-in link mailed to this address, or null. */
    public synchronized String mailOutbox(String email) {
        return mail.get(email == null ? null : email.toLowerCase(Locale.ROOT));
    }

    /** Removes and returns the pushes for this user: RemoteMessage data maps; "title"/"body" keys carry a notification. */
    public synchronized List<Map<String, String>> takePushes(int userId) {
        List<Map<String, String>> out = pushes.remove(userId);
        return out == null ? new ArrayList<>() : out;
    }

    /** Signs in the account with this email (made when new), applies the given User JSON fields and issues a token. */
    public synchronized Account createUser(String email, String name, Map<String, ?> fields) {
        Integer id = byEmail(email);
        if (id == null) id = newUser(email, name);
        if (fields != null) for (Map.Entry<String, ?> e : fields.entrySet()) users.get(id).add(e.getKey(), gson.toJsonTree(e.getValue()));
        return new Account(id, newToken(id), str(users.get(id), "twilio_identity"));
    }

    public synchronized void makeAmbassador(int userId, boolean canGiveSupport, boolean canGetSupport) {
        JsonObject u = users.get(userId);
        JsonObject a = u.has("ambassador") ? u.getAsJsonObject("ambassador") : new JsonObject();
        if (!a.has("id")) {
            a.addProperty("id", nextAmbassador++);
            a.addProperty("user_id", userId);
            a.addProperty("email", str(u, "email"));
            a.addProperty("contact", "");
            a.addProperty("thumbnail", str(u, "profile_pic"));
            a.addProperty("timezone", ZoneId.systemDefault().getId());
        }
        a.addProperty("can_give_support", canGiveSupport);
        a.addProperty("can_get_support", canGetSupport);
        u.add("ambassador", a);
    }

    /** The User JSON of this id as the user sees it (without a token), or null. */
    public synchronized String userJson(int id) {
        return users.containsKey(id) ? gson.toJson(view(id, id, null)) : null;
    }

    public synchronized Integer userIdByEmail(String email) {
        return byEmail(email);
    }

    /** The viewing log of this user: "activity:<id>" and "resource:<id>" entries in order. */
    public synchronized List<String> viewed(int userId) {
        return new ArrayList<>(viewed.getOrDefault(userId, List.of()));
    }

    // ---- HTTP ----

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        Object body;
        status = 200;
        try {
            body = route(parse(ex));
        } catch (Fail f) {
            status = f.code;
            body = obj("error", f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = obj("error", String.valueOf(e));
        }
        byte[] out = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body
                : (body instanceof String ? (String) body : gson.toJson(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/jpeg" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = URLDecoder.decode(ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", ""), StandardCharsets.UTF_8);
        r.seg = r.path.split("/");
        r.query = form(ex.getRequestURI().getRawQuery());
        r.token = ex.getRequestHeaders().getFirst("access_token");
        byte[] b = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) {
            String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
            Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
            for (String part : new String(b, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher m = name.matcher(h < 0 ? "" : part.substring(0, h));
                if (!m.find()) continue;
                String v = part.substring(h + 4);
                if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
                byte[] raw = v.getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, h).contains("filename=")) r.files.put(m.group(1), raw);
                else r.fields.put(m.group(1), new String(raw, StandardCharsets.UTF_8));
            }
        } else {
            r.fields = form(new String(b, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static boolean is(Req r, String method, String path) {
        return r.method.equals(method) && r.path.matches(path);
    }

    private Object route(Req r) {
        // no access_token
        if (is(r, "POST", "v2/auth/sendEmailLink")) return sendEmailLink(r);
        if (is(r, "POST", "v2/auth/validateCode")) return validateCode(r);
        if (is(r, "POST", "v2/auth/google")) return socialSignIn(r, googleIds, "google_id", "google_token");
        if (is(r, "POST", "v1/auth/facebook")) return socialSignIn(r, fbIds, "fb_id", "fb_access_token");
        if (is(r, "GET", "uploads/[^/]+")) {
            byte[] img = uploads.get(r.seg[1]);
            if (img == null) throw new Fail(404, "No such upload");
            return img;
        }
        Integer me = r.token == null ? null : tokens.get(r.token);
        if (me == null) throw new Fail(401, "Invalid or expired access token");
        if (is(r, "GET", "v1/user")) return view(me, me, r.token);
        if (is(r, "GET", "v1/user/available")) return available(r, me);
        if (is(r, "GET", "v1/user/[^/]+")) return view(user(r.seg[2]), me, r.token);
        if (is(r, "PATCH", "v1/user")) return patchUser(r, me);
        if (is(r, "POST", "v1/user/ambassador")) {
            if (!users.get(me).has("ambassador")) makeAmbassador(me, true, false);
            return view(me, me, r.token);
        }
        if (is(r, "PATCH", "v1/ambassador")) {
            if (!users.get(me).has("ambassador")) throw new Fail(403, "Only Ambassadors can change support settings");
            makeAmbassador(me, flag(r.fields.get("canGiveSupport"), "canGiveSupport"), flag(r.fields.get("canGetSupport"), "canGetSupport"));
            return view(me, me, r.token);
        }
        if (is(r, "GET", "v1/favorite")) {
            JsonArray out = new JsonArray();
            for (int id : favs(me)) out.add(view(id, me, r.token));
            return out;
        }
        if (r.path.matches("v1/favorite/[^/]+")) {
            int id = user(r.seg[2]);
            if (id == me) throw new Fail(400, "You cannot favorite yourself");
            if (r.method.equals("POST")) favs(me).add(id);
            else if (r.method.equals("DELETE")) favs(me).remove(id);
            else throw new Fail(405, "Method not allowed");
            return null;
        }
        if (r.path.matches("v1/cadets_program/[^/]+")) {
            String key = me + ":" + user(r.seg[2]);
            if (r.method.equals("GET")) return obj("hasConsented", consents.contains(key));
            if (r.method.equals("POST")) consents.add(key);
            else if (r.method.equals("DELETE")) consents.remove(key);
            else throw new Fail(405, "Method not allowed");
            return null;
        }
        if (is(r, "POST", "v1/recent-activity")) return addRecent(r, me);
        if (is(r, "GET", "v1/recent-activity")) {
            JsonArray out = new JsonArray();
            for (JsonObject a : recent) if (involves(a, me)) out.add(withNames(a));
            return out;
        }
        if (is(r, "POST", "v1/logging/(activity|resource)")) return logViewed(r, me);
        if (is(r, "GET", "v1/pilgrimUserId"))
            return gson.toJson(obj("pilgrim_user_id", pilgrimIds.computeIfAbsent(me, k -> "pilgrim-" + UUID.randomUUID())));
        if (is(r, "POST", "v1/autopilot")) {
            required(r.fields, "channelSID");
            return null;
        }
        if (is(r, "POST", "v1/chat/waitingRoomUsers")) return joinWaitingRoom(r, me);
        if (is(r, "GET", "v1/chat/waitingRoomUsers")) {
            JsonArray out = new JsonArray();
            for (Map.Entry<Integer, JsonObject> w : waiting.entrySet())
                if (w.getKey() != me.intValue() && !me.equals(forwardedFrom.get(w.getKey()))) out.add(w.getValue());
            return out;
        }
        if (is(r, "GET", "v1/chat/waitingRoomUsers/me")) {
            if (!waiting.containsKey(me)) throw new Fail(404, "You are not in the chat waiting room");
            return null;
        }
        if (is(r, "POST", "v1/call/user/[^/]+")) return startCall(me, user(r.seg[3]), r);
        if (is(r, "POST", "v1/call/available")) return startCall(me, null, r);
        if (is(r, "POST", "v1/call/cancel")) return cancelCall(r, me);
        if (is(r, "PUT", "signout")) {
            tokens.remove(r.token);
            return null;
        }
        if (is(r, "GET", "filters")) return envelope(seed.get("filters"), 200);
        if (is(r, "GET", "activities|resources|tour")) {
            JsonArray list = seed.getAsJsonArray(r.path);
            return envelope(list, list.size() == 0 ? 204 : 200);
        }
        if (is(r, "GET", "surveys/feedback-survey")) return survey(me);
        if (is(r, "GET", "message_history")) return messageHistory(me);
        // The chat token is the plain string "chat:" plus the user's twilio_identity. A Twilio
        // access token is a signed JWT, so this value does not work against the real Twilio
        // service.
        if (is(r, "POST", "twilio_chat_token"))
            return envelope(obj("twilio_chat_token", "chat:" + str(users.get(me), "twilio_identity")), 200);
        if (is(r, "POST", "twilio_channels")) return channel(r, me);
        if (is(r, "POST", "twilio_chat_notification")) return chatNotification(r, me);
        throw new Fail(404, "No endpoint " + r.method + " " + r.path);
    }

    // ---- accounts ----

    private Object sendEmailLink(Req r) {
        String email = r.fields.get("email");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "A valid email address is required");
        email = email.trim().toLowerCase(Locale.ROOT);
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        codes.put(email, code);
        // The sign-in link is only stored for mailOutbox, so no email is sent even though the
        // reply says one was. The link holds the same six-digit code that validateCode later
        // checks.
        mail.put(email, "https://portal.example/signin?code=" + code);
        return obj("message", "We sent a sign-in link to " + email);
    }

    private Object validateCode(Req r) {
        String email = r.fields.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT), code = r.fields.get("code");
        if (code == null || !code.equals(codes.get(email))) throw new Fail(400, "This sign-in code is invalid or has expired");
        codes.remove(email);
        Integer id = byEmail(email);
        status = id == null ? 201 : 200;
        if (id == null) id = newUser(email, r.fields.get("name"));
        return session(id, r);
    }

    private Object socialSignIn(Req r, Map<String, Integer> byId, String idKey, String tokenKey) {
        String sid = r.fields.get(idKey);
        // The Google or Facebook token is only checked to be non-blank and is never verified with
        // the provider. Any caller who supplies an id signs in as the account already mapped to
        // that id, or to the given email.
        if (blank(sid) || blank(r.fields.get(tokenKey))) throw new Fail(400, idKey + " and " + tokenKey + " are required");
        Integer id = byId.containsKey(sid) ? byId.get(sid) : byEmail(r.fields.get("email"));
        status = id == null ? 201 : 200;
        if (id == null) id = newUser(r.fields.get("email"), r.fields.get("name"));
        byId.put(sid, id);
        if (idKey.equals("fb_id")) users.get(id).addProperty("fb_id", sid);
        return session(id, r);
    }

    private JsonObject session(int id, Req r) {
        String token = newToken(id);
        JsonObject u = users.get(id);
        if (!blank(r.fields.get("deviceId"))) u.addProperty("deviceId", r.fields.get("deviceId"));
        if (!blank(r.fields.get("deviceType"))) u.addProperty("deviceType", r.fields.get("deviceType"));
        return view(id, id, token);
    }

    private String newToken(int id) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        return token;
    }

    private int newUser(String email, String name) {
        int id = nextId++;
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("email", email == null ? "" : email.trim().toLowerCase(Locale.ROOT));
        u.addProperty("name", name == null ? "" : name);
        u.addProperty("email_status", "verified");
        u.addProperty("isverified", "1");
        u.addProperty("twilio_identity", "user" + id);
        for (String k : new String[]{"days_available", "time_range_start", "time_range_end", "fb_id"}) u.addProperty(k, "");
        users.put(id, u);
        return id;
    }

    private Integer byEmail(String email) {
        if (blank(email)) return null;
        for (JsonObject u : users.values()) if (str(u, "email").equalsIgnoreCase(email.trim())) return u.get("id").getAsInt();
        return null;
    }

    private JsonObject view(int id, int viewer, String token) {
        JsonObject v = users.get(id).deepCopy();
        v.addProperty("isFavorite", favs(viewer).contains(id));
        if (id == viewer && token != null) v.addProperty("access_token", token);
        return v;
    }

    private Set<Integer> favs(int id) {
        return favorites.computeIfAbsent(id, k -> new java.util.LinkedHashSet<>());
    }

    private Object patchUser(Req r, int me) {
        JsonObject u = users.get(me);
        String handle = r.fields.get("username");
        if (!blank(handle)) for (JsonObject o : users.values())
            if (o != u && str(o, "username").equalsIgnoreCase(handle.trim())) throw new Fail(409, "That handle is already taken");
        if (!blank(r.fields.get("date_of_birth"))) age(r.fields.get("date_of_birth"));
        for (String k : new String[]{"time_range_start", "time_range_end"}) if (!blank(r.fields.get(k))) secs(r.fields.get(k));
        Map<String, Double> coords = new HashMap<>();
        for (String k : new String[]{"lat", "lng"}) {
            if (r.fields.get(k) == null) continue;
            try {
                double d = Double.parseDouble(r.fields.get(k));
                if (Math.abs(d) > (k.equals("lat") ? 90 : 180)) throw new NumberFormatException();
                coords.put(k, d);
            } catch (NumberFormatException e) {
                throw new Fail(400, "Bad " + k + ": " + r.fields.get(k));
            }
        }
        Map<String, Boolean> flags = new HashMap<>();
        for (String k : FLAGS) if (r.fields.containsKey(k)) flags.put(k, flag(r.fields.get(k), k));
        for (Map.Entry<String, byte[]> file : r.files.entrySet()) {
            if (file.getValue().length == 0) throw new Fail(400, "The photo is empty");
            String name = me + "-" + nextUpload++ + ".jpg";
            uploads.put(name, file.getValue());
            u.addProperty("profile_pic", baseUrl() + "uploads/" + name);
        }
        for (String k : TEXT) if (r.fields.containsKey(k)) u.addProperty(k, r.fields.get(k));
        coords.forEach(u::addProperty);
        flags.forEach(u::addProperty);
        return view(me, me, r.token);
    }

    // ---- users on the map ----

    private Object available(Req r, int me) {
        String type = r.query.getOrDefault("user_type", "");
        if (type.isEmpty()) type = giver(me) ? "Users & Ambassadors" : "Ambassadors Only";
        String distance = r.query.getOrDefault("distance", ""), ageRange = r.query.getOrDefault("age", "");
        double maxMiles = -1, lat = 0, lng = 0;
        if (!distance.isEmpty()) {
            Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(distance);
            if (!m.find()) throw new Fail(400, "Bad distance: " + distance);
            maxMiles = Double.parseDouble(m.group());
            try {
                lat = Double.parseDouble(r.query.get("lat"));
                lng = Double.parseDouble(r.query.get("lng"));
            } catch (RuntimeException e) {
                throw new Fail(400, "A distance filter needs lat and lng");
            }
        }
        int[] ages = null;
        if (!ageRange.isEmpty()) {
            Matcher m = Pattern.compile("(\\d+)\\s*(?:-\\s*(\\d+)|\\+)?").matcher(ageRange);
            if (!m.find()) throw new Fail(400, "Bad age range: " + ageRange);
            ages = new int[]{Integer.parseInt(m.group(1)), m.group(2) == null ? 200 : Integer.parseInt(m.group(2))};
        }
        String day = r.query.getOrDefault("days_available", "");
        long time = r.query.getOrDefault("time", "").isEmpty() ? -1 : secs(r.query.get("time"));
        if (time >= 86400) time = Instant.ofEpochSecond(time).atZone(ZoneId.systemDefault()).toLocalTime().toSecondOfDay();
        JsonArray out = new JsonArray();
        for (JsonObject u : users.values()) {
            int id = u.get("id").getAsInt();
            boolean amb = giver(id);
            if (type.equals("Users Only") ? amb : !type.equals("Users & Ambassadors") && !amb) continue;
            if (!matchesText(u, r.query) || !availableAt(u, day, time)) continue;
            if (maxMiles >= 0 && (!hasLocation(u) || miles(lat, lng, num(u, "lat"), num(u, "lng")) > maxMiles)) continue;
            if (ages != null) {
                Integer age = blank(str(u, "date_of_birth")) ? null : ageOrNull(str(u, "date_of_birth"));
                if (age == null || age < ages[0] || age > ages[1]) continue;
            }
            out.add(view(id, me, r.token));
        }
        return out;
    }

    private static boolean matchesText(JsonObject u, Map<String, String> q) {
        for (String key : MATCH) {
            String want = q.getOrDefault(key, "").trim();
            if (want.isEmpty()) continue;
            boolean hit = false;
            for (String have : str(u, key).split(",")) hit |= have.trim().equalsIgnoreCase(want);
            if (!hit) return false;
        }
        return true;
    }

    /** A user with no days set is not limited by day or time. */
    private boolean availableAt(JsonObject u, String day, long time) {
        String days = str(u, "days_available");
        if (days.trim().isEmpty()) return true;
        if (!day.isEmpty() && !days.toLowerCase(Locale.ROOT).contains(day.toLowerCase(Locale.ROOT))) return false;
        String s = str(u, "time_range_start"), e = str(u, "time_range_end");
        if (time < 0 || blank(s) || blank(e)) return true;
        long start = secs(s), end = secs(e);
        return start <= end ? time >= start && time <= end : time >= start || time <= end;
    }

    private boolean availableNow(JsonObject u) {
        return availableAt(u, LocalDate.now().getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.US),
                LocalTime.now().toSecondOfDay());
    }

    private boolean giver(int id) {
        JsonObject a = users.get(id).getAsJsonObject("ambassador");
        return a != null && a.get("can_give_support").getAsBoolean();
    }

    private static boolean hasLocation(JsonObject u) {
        return num(u, "lat") != 0 || num(u, "lng") != 0;
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Age in years from a "M/d/yyyy" date of birth; 400 when unreadable. */
    private static int age(String dob) {
        Integer a = ageOrNull(dob);
        if (a == null) throw new Fail(400, "Bad date of birth: " + dob + " (M/d/yyyy)");
        return a;
    }

    private static Integer ageOrNull(String dob) {
        SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy", Locale.US);
        f.setLenient(false);
        try {
            Date d = f.parse(dob.trim());
            return Period.between(d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now()).getYears();
        } catch (ParseException e) {
            return null;
        }
    }

    /** Seconds from "3600", "3600.0" or "HH:mm[:ss]"; 400 when unreadable. */
    private static long secs(String s) {
        try {
            if (!s.contains(":")) return (long) Double.parseDouble(s.trim());
            String[] p = s.trim().split(":");
            return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + (p.length > 2 ? Long.parseLong(p[2]) : 0);
        } catch (RuntimeException e) {
            throw new Fail(400, "Bad time: " + s);
        }
    }

    // ---- calls ----

    private Object startCall(int me, Integer callee, Req r) {
        String type = r.fields.get("type");
        if (!"video".equals(type) && !"voice".equals(type)) throw new Fail(400, "type must be video or voice");
        if (callee != null && callee == me) throw new Fail(400, "You cannot call yourself");
        CallState c = new CallState();
        c.number = nextCall++;
        c.caller = me;
        c.type = type;
        c.firstAvailable = callee == null;
        if (callee == null) callee = nextAmbassador(c);
        c.room = "call-" + me + "-" + (callee == null ? 0 : callee) + "-" + c.number;
        if (callee == null) {
            push(me, aps(obj("action", "callVeteransHotline")));
        } else {
            c.callee = callee;
            calls.add(c);
            ring(c);
        }
        // The caller's token is the plain string "video:<room>:<caller id>" rather than a signed
        // Twilio Video JWT. The callee's token, sent in ring, has the same form.
        return obj("senderAccessToken", "video:" + c.room + ":" + me, "type", type);
    }

    private Integer nextAmbassador(CallState c) {
        for (JsonObject u : users.values()) {
            int id = u.get("id").getAsInt();
            if (id != c.caller && giver(id) && !c.tried.contains(id) && !inCall(id) && availableNow(u)
                    && num(u, "video".equals(c.type) ? "is_available_videoCall" : "is_available_voiceCall") != 0) return id;
        }
        return null;
    }

    private boolean inCall(int id) {
        for (CallState c : calls) if (c.caller == id || c.callee == id) return true;
        return false;
    }

    private void ring(CallState c) {
        push(c.callee, aps(obj("type", c.type, "receiver_id", c.callee, "twilio_receivertoken", "video:" + c.room + ":" + c.callee,
                "senderDetail", senderDetail(c.caller))));
    }

    private Object cancelCall(Req r, int me) {
        String state = r.fields.get("state");
        if (!"cancel".equals(state) && !"busy".equals(state)) throw new Fail(400, "state must be cancel or busy");
        CallState c = null;
        for (int pass = state.equals("busy") ? 0 : 1; pass < 2 && c == null; pass++)
            for (int i = calls.size() - 1; i >= 0 && c == null; i--) {
                CallState x = calls.get(i);
                if (x.callee == me || pass == 1 && x.caller == me) c = x;
            }
        if (c == null) throw new Fail(404, "You have no call to end");
        if (c.firstAvailable && c.callee == me && state.equals("busy")) {
            c.tried.add(me);
            calls.remove(c);
            Integer next = nextAmbassador(c);
            if (next != null) {
                c.callee = next;
                calls.add(c);
                ring(c);
                push(c.caller, aps(obj("action", "callingAmbassadors")));
            } else {
                push(c.caller, aps(obj("action", "callVeteransHotline")));
            }
            return null;
        }
        calls.remove(c);
        int other = c.caller == me ? c.callee : c.caller;
        push(other, aps(obj("type", state, "receiver_id", other)));
        return null;
    }

    private Object addRecent(Req r, int me) {
        int sender = user(r.fields.get("user_id"));
        String type = r.fields.get("type");
        if (!"video".equals(type) && !"voice".equals(type)) throw new Fail(400, "type must be video or voice");
        long start, end;
        try {
            start = (long) Double.parseDouble(r.fields.get("call_start_time"));
            end = (long) Double.parseDouble(r.fields.get("call_end_time"));
        } catch (RuntimeException e) {
            throw new Fail(400, "call_start_time and call_end_time must be epoch milliseconds");
        }
        recent.add(obj("sender_id", sender, "receiver_id", me, "type", type, "call_start_time", start, "call_end_time", end));
        return null;
    }

    private static boolean involves(JsonObject a, int me) {
        return a.get("sender_id").getAsInt() == me || a.get("receiver_id").getAsInt() == me;
    }

    private JsonObject withNames(JsonObject a) {
        JsonObject o = a.deepCopy();
        for (String side : new String[]{"sender", "receiver"}) {
            JsonObject u = users.get(a.get(side + "_id").getAsInt());
            o.addProperty(side + "_name", str(u, "name"));
            o.addProperty(side + "_username", str(u, "username"));
        }
        return o;
    }

    /** Shown once for each new call the user took part in. */
    private Object survey(int me) {
        long last = 0;
        for (JsonObject a : recent) if (involves(a, me)) last = Math.max(last, a.get("call_end_time").getAsLong());
        boolean show = last > surveyedUpTo.getOrDefault(me, 0L);
        if (show) surveyedUpTo.put(me, last);
        JsonObject s = seed.getAsJsonObject("survey").deepCopy();
        s.addProperty("show", show);
        return s;
    }

    // ---- content ----

    private Object logViewed(Req r, int me) {
        boolean activity = r.seg[2].equals("activity");
        String id = required(r.fields, activity ? "activityId" : "resourceId");
        boolean known = false;
        for (JsonElement e : seed.getAsJsonArray(activity ? "activities" : "resources")) {
            known |= str(e.getAsJsonObject(), "id").equals(id);
            if (activity) for (JsonElement a : e.getAsJsonObject().getAsJsonArray("activities")) known |= str(a.getAsJsonObject(), "id").equals(id);
        }
        if (!known) throw new Fail(404, "No " + r.seg[2] + " with id " + id);
        viewed.computeIfAbsent(me, k -> new ArrayList<>()).add(r.seg[2] + ":" + id);
        return null;
    }

    private static JsonObject envelope(JsonElement payload, int code) {
        return obj("responseCode", code, "message", code == 200 ? "OK" : "No content", "response", payload);
    }

    // ---- chat ----

    private Object channel(Req r, int me) {
        int other = user(r.fields.get("receiver"));
        if (other == me) throw new Fail(400, "You cannot chat with yourself");
        String name = "chat_" + Math.min(me, other) + "_" + Math.max(me, other);
        JsonObject ch = channels.computeIfAbsent(name, k -> obj("sender", "" + me, "receiver", "" + other, "channel_name", k,
                "friendly_name", display(me) + " & " + display(other)));
        JsonObject out = ch.deepCopy();
        out.addProperty("is_channel_created", ChatStore.exists(name));
        if (giver(me)) {
            waiting.remove(other);
            forwardedFrom.remove(other);
        }
        return envelope(out, 200);
    }

    private Object chatNotification(Req r, int me) {
        int to = user(r.fields.get("receiver_id"));
        String message = required(r.fields, "message"), channel = required(r.fields, "channel_name");
        push(to, aps(obj("type", blank(r.fields.get("type")) ? "chat" : r.fields.get("type"), "alert", message, "channel_name", channel,
                "senderDetail", senderDetail(me).toString())));
        return obj("responseCode", 200, "message", "Notification sent");
    }

    private Object messageHistory(int me) {
        JsonArray out = new JsonArray();
        for (JsonObject ch : channels.values()) {
            int a = ch.get("sender").getAsInt(), b = ch.get("receiver").getAsInt();
            if (a != me && b != me) continue;
            String name = str(ch, "channel_name");
            List<Message> messages = ChatStore.messages(name);
            if (messages.isEmpty()) continue;
            int partner = a == me ? b : a;
            // unread: the partner's messages after my last one
            String mine = str(users.get(me), "twilio_identity");
            int unread = 0;
            for (Message m : messages) unread = mine.equals(m.getAuthor()) ? 0 : unread + 1;
            JsonObject c = ch.deepCopy();
            c.addProperty("is_channel_created", true);
            JsonObject p = users.get(partner);
            out.add(obj("channel", c, "chatPartnerName", str(p, "name"), "chatPartnerUsername", str(p, "username"),
                    "chatPartnerIsCadet", cadet(partner) ? "1" : "0",
                    "lastMessageEpochMilliseconds", messages.get(messages.size() - 1).getDateCreatedAsDate().getTime(), "unreadMessages", unread));
        }
        return out;
    }

    private Object joinWaitingRoom(Req r, int me) {
        String fwd = r.fields.get("forwardedFromUserId");
        Integer from = blank(fwd) ? null : user(fwd);
        if (!waiting.containsKey(me)) {
            waiting.put(me, obj("user_id", me, "username", str(users.get(me), "username"), "name", str(users.get(me), "name"),
                    "created_at", DateTimeFormatter.ISO_INSTANT.format(Instant.now().atOffset(ZoneOffset.UTC))));
        }
        if (from != null) forwardedFrom.put(me, from);
        for (int id : users.keySet())
            if (id != me && !Integer.valueOf(id).equals(from) && giver(id)) {
                Map<String, String> p = new HashMap<>();
                p.put("action", "openChatWaitingRoom");
                p.put("title", "Someone wants to chat");
                p.put("body", display(me) + " is waiting for an Ambassador.");
                push(id, p);
            }
        return null;
    }

    // ---- helpers ----

    private JsonObject senderDetail(int id) {
        JsonObject u = users.get(id);
        return obj("id", "" + id, "name", str(u, "name"), "username", str(u, "username"), "isCadet", cadet(id) ? 1 : 0,
                "profile_img", str(u, "profile_pic"));
    }

    private boolean cadet(int id) {
        return str(users.get(id), "member_type").equalsIgnoreCase("Cadet");
    }

    private String display(int id) {
        String n = str(users.get(id), "name");
        return n.isEmpty() ? str(users.get(id), "username") : n;
    }

    private Map<String, String> aps(JsonObject aps) {
        Map<String, String> m = new HashMap<>();
        m.put("aps", aps.toString());
        return m;
    }

    private void push(int userId, Map<String, String> data) {
        // A push is only appended to an in-memory list that takePushes drains, so nothing is
        // delivered to a device.
        pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(data);
    }

    /** An existing user id from a path or field; 400 when not a number, 404 when unknown. */
    private int user(String s) {
        int id;
        try {
            id = Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bad user id: " + s);
        }
        if (!users.containsKey(id)) throw new Fail(404, "No user with id " + id);
        return id;
    }

    private static boolean flag(String v, String key) {
        if ("1".equals(v) || "true".equalsIgnoreCase(v)) return true;
        if ("0".equals(v) || "false".equalsIgnoreCase(v)) return false;
        throw new Fail(400, key + " must be 1 or 0");
    }

    private static String required(Map<String, String> fields, String key) {
        if (blank(fields.get(key))) throw new Fail(400, key + " is required");
        return fields.get(key);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A number, or a boolean as 1/0; 0 when absent. */
    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        return e.getAsJsonPrimitive().isBoolean() ? (e.getAsBoolean() ? 1 : 0) : e.getAsDouble();
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }
}
