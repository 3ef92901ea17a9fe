// Stands in for the app's backend server: the in-memory state and every answer of the REST API
// (hub.mtel.kissmatch.Api) and of the socket.io services, computed from what the clients sent.
// BackendServer carries it over HTTP and socket.io; fixed data comes from stubs/server/data.
package server;

import com.android.billingclient.api.BillingClient;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

final class Backend {

    static final Gson GSON = new Gson();
    static final String[] SIGNS = {"ARIES", "TAURUS", "GEMINI", "CANCER", "LEO", "VIRGO", "LIBRA", "SCORPIO",
            "SAGITTARIUS", "CAPRICORN", "AQUARIUS", "PISCES"};
    /** Day of the month on which the sign that starts in that month begins (tropical zodiac). */
    static final int[] CUSP = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
    /** Match of two signs by their distance on the wheel: same, semi-sextile, sextile, square, trine, quincunx, opposition. */
    static final int[] MATCH = {80, 45, 85, 35, 95, 50, 70};
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    final JsonObject data;
    final JsonArray places, celebrities;
    final String base;
    SocketIOServer io;

    final Map<Long, U> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final List<Kiss> kisses = new ArrayList<>();
    final List<Conv> convs = new ArrayList<>();
    final List<Msg> messages = new ArrayList<>();
    final Map<Long, Cmp> comparisons = new LinkedHashMap<>();
    final Map<Long, Room> rooms = new LinkedHashMap<>();
    final Set<String> purchases = new HashSet<>();
    final List<JsonObject> reports = new ArrayList<>();
    final Map<String, Long> sockets = new HashMap<>();
    final Map<String, Set<String>> joined = new HashMap<>();
    long seq;

    static final class U {
        long id;
        String login, locale, pushToken, avatar, kissImage;
        JsonObject p = new JsonObject();
        int primary, secondary, actions, swipes;
        LocalDate swipeDay;
        boolean referralUsed;
        Map<String, Boolean> settings = new HashMap<>();
        Map<Long, String> answers = new HashMap<>();
        Deque<Long> passed = new ArrayDeque<>();
        Set<Long> blocked = new HashSet<>();
        List<String> album = new ArrayList<>();
        JsonObject chart;
    }

    static final class Kiss {
        long from, to;
        String state = "PENDING";
    }

    record Conv(String token, long a, long b) {}

    record Msg(long id, Conv conv, long from, long to, String content, String imageUrl, String type, String date) {}

    static final class Cmp {
        long id, owner;
        String n1, n2;
        int s1, s2, pct;
        boolean saved;
    }

    static final class Room {
        long id, owner;
        String name, liveTime, token;
        JsonElement language;
        Set<Long> banned = new HashSet<>();
    }

    static final class Req {
        String method, path, auth;
        Map<String, String> q = new HashMap<>(), f = new LinkedHashMap<>();
        byte[] file;
        List<String> args;

        boolean is(String pattern) {
            String[] p = pattern.split(" "), want = p[1].split("/"), got = path.split("/");
            if (!p[0].equals(method) || want.length != got.length) return false;
            List<String> a = new ArrayList<>();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("*")) a.add(got[i]);
                else if (!want[i].equals(got[i])) return false;
            }
            args = a;
            return true;
        }

        long id(int i) {
            return Long.parseLong(args.get(i));
        }

        int num(String name, int fallback) {
            String v = q.containsKey(name) ? q.get(name) : f.get(name);
            return v == null ? fallback : Integer.parseInt(v);
        }
    }

    record Reply(int code, byte[] body, String type) {}

    Backend(Path dir, String base) throws IOException {
        data = read(dir.resolve("backend.json")).getAsJsonObject();
        places = read(dir.resolve("places.json")).getAsJsonArray();
        celebrities = read(dir.resolve("celebrities.json")).getAsJsonArray();
        for (JsonElement c : celebrities) {
            c.getAsJsonObject().addProperty("astrologicalSign", SIGNS[sun(LocalDate.parse(str(c, "birthDate")))]);
        }
        this.base = base;
    }

    static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
    }

    static Reply ok(Object body) {
        return new Reply(200, (body instanceof JsonElement e ? GSON.toJson(e) : "").getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static Reply err(int code, String message) {
        return new Reply(code, GSON.toJson(obj("message", message)).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    /** A JSON object from key, value pairs (null values are left out). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof JsonElement e) o.add((String) kv[i], e);
            else if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    /** The element of a fixed-data array whose key has the value, or null. */
    static JsonObject find(JsonArray array, String key, String value) {
        return array.asList().stream().filter(x -> str(x, key).equals(value)).map(JsonElement::getAsJsonObject).findFirst().orElse(null);
    }

    int limit(String key) {
        return data.get(key).getAsInt();
    }

    int price(String key) {
        return data.getAsJsonObject("configuration").get(key).getAsInt();
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(ISO);
    }

    // ---- astrology ----

    static int sun(LocalDate d) {
        int m = d.getMonthValue();
        return d.getDayOfMonth() >= CUSP[m - 1] ? (m + 9) % 12 : (m + 8) % 12;
    }

    static int minutes(String time) {
        if (time == null || time.isEmpty()) return 720;
        String[] hm = time.split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    /** The Moon's sign from its mean longitude and main periodic term. */
    static int moon(LocalDate d, String time) {
        double t = d.toEpochDay() - 10957.5 + minutes(time) / 1440.0;
        double l = 218.316 + 13.176396 * t + 6.289 * Math.sin(Math.toRadians(134.963 + 13.064993 * t));
        return (int) Math.floorMod((long) Math.floor(l / 30), 12);
    }

    /** Venus's sign seen from the Earth, both on circular orbits from their mean longitudes. */
    static int venus(LocalDate d) {
        double t = d.toEpochDay() - 10957.5, v = Math.toRadians(181.98 + 1.60213 * t), e = Math.toRadians(100.46 + 0.985647 * t);
        double l = Math.toDegrees(Math.atan2(0.723 * Math.sin(v) - Math.sin(e), 0.723 * Math.cos(v) - Math.cos(e)));
        return (int) Math.floorMod((long) Math.floor(l / 30), 12);
    }

    static int match(int a, int b) {
        if (a < 0 || b < 0) return 0;
        int d = Math.abs(a - b);
        return MATCH[Math.min(d, 12 - d)];
    }

    static LocalDate birth(U u) {
        String d = str(u.p, "birthDate");
        return d == null ? null : LocalDate.parse(d);
    }

    static int sunOf(U u) {
        LocalDate d = birth(u);
        return d == null ? -1 : sun(d);
    }

    static int age(U u) {
        LocalDate d = birth(u);
        return d == null ? 0 : Period.between(d, LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    /** Share of equal answers to the questions both answered, or closeness of age when there are none. */
    static int kissMatch(U a, U b) {
        int common = 0, same = 0;
        for (Map.Entry<Long, String> e : a.answers.entrySet()) {
            String other = b.answers.get(e.getKey());
            if (other != null) {
                common++;
                if (other.equals(e.getValue())) same++;
            }
        }
        return common > 0 ? 100 * same / common : Math.max(0, 100 - 5 * Math.abs(age(a) - age(b)));
    }

    // ---- JSON shapes of the domain classes ----

    String url(String alias) {
        return alias == null ? null : base + "/images/" + alias;
    }

    JsonObject user(U u, U viewer) {
        JsonObject o = u.p.deepCopy();
        o.addProperty("id", u.id);
        o.addProperty("age", age(u));
        o.addProperty("privateAvatarUrl", url(u.avatar));
        o.addProperty("publicAvatarUrl", url(u.kissImage));
        o.addProperty("primaryTokens", u.primary);
        o.addProperty("secondaryTokens", u.secondary);
        o.addProperty("secondaryTokensActionCount", u.actions);
        o.addProperty("secondaryTokensActionThreshold", limit("secondaryTokensActionThreshold"));
        o.addProperty("connectedUsers", convs.stream().filter(c -> c.a == u.id || c.b == u.id).count());
        LocalDate d = birth(u);
        if (d != null && u.p.has("city")) { // the chart is drawn once the birth place is known
            String time = str(u.p, "birthTime");
            o.addProperty("astrologicalSunSign", SIGNS[sun(d)]);
            o.addProperty("astrologicalMoonSign", SIGNS[moon(d, time)]);
            o.addProperty("astrologicalVenusSign", SIGNS[venus(d)]);
            if (time != null) o.addProperty("astrologicalAscendantSign", SIGNS[Math.floorMod(sun(d) + Math.floorDiv(minutes(time) - 360, 120), 12)]);
        }
        if (viewer != null && viewer != u) {
            o.addProperty("kissMatching", kissMatch(viewer, u));
            o.addProperty("astroMatching", match(sunOf(viewer), sunOf(u)));
        }
        return o;
    }

    /** Recommendation and KissItem: another user with the two match percentages. */
    JsonObject pair(U me, U other) {
        return obj("user", user(other, me), "kissMatching", kissMatch(me, other), "astroMatching", match(sunOf(me), sunOf(other)));
    }

    JsonObject album(U me, String alias) {
        return obj("alias", alias, "url", url(alias), "privateAvatar", alias.equals(me.avatar));
    }

    JsonObject message(Msg m) {
        return obj("id", String.valueOf(m.id), "content", m.content, "conversationToken", m.conv.token, "date", m.date,
                "from", user(users.get(m.from), null), "to", user(users.get(m.to), null), "imageUrl", m.imageUrl, "type", m.type);
    }

    static JsonObject comparison(Cmp c) {
        return obj("id", c.id, "percentage", c.pct, "firstPersonName", c.n1, "firstPersonSign", SIGNS[c.s1],
                "secondPersonName", c.n2, "secondPersonSign", SIGNS[c.s2]);
    }

    JsonObject room(Room r) {
        return obj("id", r.id, "language", r.language, "liveTime", r.liveTime, "memberCount", members(r).size(), "name", r.name,
                "owner", user(users.get(r.owner), null), "token", r.token);
    }

    static JsonArray page(List<JsonObject> all, Req r) {
        int limit = r.num("limit", 20), from = (r.num("page", 1) - 1) * limit;
        JsonArray a = new JsonArray();
        all.stream().skip(Math.max(0, from)).limit(limit).forEach(a::add);
        return a;
    }

    static JsonArray array(List<JsonObject> all) {
        JsonArray a = new JsonArray();
        all.forEach(a::add);
        return a;
    }

    // ---- helpers over the state ----

    U byUsername(String name) {
        return users.values().stream().filter(u -> name != null && name.equalsIgnoreCase(str(u.p, "username"))).findFirst().orElse(null);
    }

    Conv conv(long a, long b) {
        return convs.stream().filter(c -> c.a == a && c.b == b || c.a == b && c.b == a).findFirst().orElse(null);
    }

    /** Spends secondary tokens first, then primary; false when there are not enough. */
    static boolean charge(U u, int price) {
        if (u.primary + u.secondary < price) return false;
        int fromSecondary = Math.min(price, u.secondary);
        u.secondary -= fromSecondary;
        u.primary -= price - fromSecondary;
        return true;
    }

    /** Counts a swipe of today; false once the daily limit is reached. */
    boolean swipe(U u) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        if (!today.equals(u.swipeDay)) {
            u.swipeDay = today;
            u.swipes = 0;
        }
        return u.swipes < limit("swipeLimit") && ++u.swipes > 0;
    }

    boolean fits(U me, U o) {
        String wants = str(me.p, "genderPreference"), gender = str(o.p, "gender");
        int min = me.p.has("agePreferenceMin") ? me.p.get("agePreferenceMin").getAsInt() : 0;
        int max = me.p.has("agePreferenceMax") ? me.p.get("agePreferenceMax").getAsInt() : 0;
        return o != me && gender != null && (wants == null || wants.equals("BOTH") || wants.equals(gender))
                && (min <= 0 || age(o) >= min) && (max <= 0 || age(o) <= max)
                && kisses.stream().noneMatch(k -> k.from == me.id && k.to == o.id) && !me.passed.contains(o.id)
                && !me.blocked.contains(o.id) && !o.blocked.contains(me.id) && conv(me.id, o.id) == null;
    }

    List<JsonObject> kissItems(U me, Predicate<Kiss> which, boolean sent) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = kisses.size() - 1; i >= 0; i--) {
            Kiss k = kisses.get(i);
            U other = users.get(sent ? k.to : k.from);
            if (which.test(k) && k.state.equals("PENDING") && other != null) list.add(pair(me, other));
        }
        return list;
    }

    String store(byte[] image) {
        String alias = UUID.randomUUID().toString();
        images.put(alias, image);
        return alias;
    }

    /** A photo: an image of at least 32 pixels a side. */
    static boolean isImage(byte[] b) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(b));
            return Math.min(image.getWidth(), image.getHeight()) >= 32;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    // ---- REST ----

    synchronized Reply handle(Req r) {
        try {
            return route(r);
        } catch (IllegalArgumentException | DateTimeException | NullPointerException | IndexOutOfBoundsException e) {
            return err(400, "Bad request: " + e.getMessage());
        }
    }

    private Reply route(Req r) {
        if (r.is("POST /oauth/token")) return login(r);
        if (r.is("GET /images/*")) {
            byte[] b = images.get(r.args.get(0));
            return b == null ? err(404, "Image not found") : new Reply(200, b, b[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
        }
        Long uid = r.auth == null ? null : tokens.get(r.auth.replaceFirst("^Bearer ", ""));
        U me = uid == null ? null : users.get(uid);
        if (me == null) return err(401, "Unauthorized");
        Map<String, String> f = r.f;

        // the user and onboarding
        if (r.is("GET /api/user")) return ok(user(me, null));
        if (r.is("POST /api/user/register")) {
            if (f.get("gender") == null || f.get("name") == null) return err(400, "Gender and name are required");
            me.p.addProperty("gender", f.get("gender"));
            me.p.addProperty("name", f.get("name"));
            me.p.addProperty("genderPreference", f.getOrDefault("interestedIn", "BOTH"));
            if (f.get("agePreferenceMin") != null) me.p.addProperty("agePreferenceMin", Integer.parseInt(f.get("agePreferenceMin")));
            if (f.get("agePreferenceMax") != null) me.p.addProperty("agePreferenceMax", Integer.parseInt(f.get("agePreferenceMax")));
            me.locale = f.get("locale");
            return ok(null);
        }
        if (r.is("POST /api/user")) {
            for (Map.Entry<String, String> e : f.entrySet()) {
                String key = e.getKey(), value = e.getValue();
                if (key.startsWith("agePreference")) {
                    me.p.addProperty(key, Integer.parseInt(value));
                } else if (key.equals("birthPlace")) {
                    JsonObject place = find(places, "id", value);
                    me.p.addProperty("city", str(place, "name"));
                    me.p.addProperty("country", str(place, "division"));
                } else {
                    if (key.equals("birthDate")) LocalDate.parse(value);
                    if (key.equals("birthTime")) minutes(value);
                    me.p.addProperty(key, value);
                }
            }
            return ok(user(me, null));
        }
        if (r.is("POST /api/user/username")) {
            U other = byUsername(f.get("username"));
            if (f.get("username") == null || other != null && other != me) return err(400, "Username is taken");
            me.p.addProperty("username", f.get("username"));
            return ok(null);
        }
        if (r.is("POST /api/user/language")) {
            me.locale = f.get("locale");
            return ok(null);
        }
        if (r.is("POST /api/user/radius")) {
            if (!data.getAsJsonArray("radius").contains(new JsonPrimitive(Integer.parseInt(f.get("radius"))))) return err(400, "Unknown radius");
            me.p.addProperty("recommendationsRadius", Integer.parseInt(f.get("radius")));
            return ok(null);
        }
        if (r.is("DELETE /api/user")) {
            users.remove(me.id);
            tokens.values().removeIf(id -> id == me.id);
            rooms.values().removeIf(x -> x.owner == me.id);
            return ok(null);
        }
        if (r.is("GET /api/user/settings")) {
            return ok(obj("notificationChat", me.settings.getOrDefault("notificationChat", true),
                    "notificationRelationshipRequest", me.settings.getOrDefault("notificationRelationshipRequest", true),
                    "notificationOther", me.settings.getOrDefault("notificationOther", true)));
        }
        if (r.is("POST /api/user/settings")) {
            f.forEach((key, value) -> me.settings.put(key, Boolean.parseBoolean(value)));
            return ok(null);
        }
        if (r.is("POST /api/referral")) {
            U referrer = byUsername(f.get("username"));
            if (referrer == null || referrer == me) return err(406, "No user with that username");
            if (me.referralUsed) return err(423, "Referral limit reached");
            me.referralUsed = true;
            me.primary += price("referralAwardUserTokens");
            referrer.primary += price("referralAwardUserTokens");
            return ok(null);
        }
        if (r.is("POST /api/feedback") || r.is("POST /api/users/*/report")) {
            reports.add(obj("from", me.id, "user", r.args.isEmpty() ? null : r.id(0), "form", f));
            return ok(null);
        }
        if (r.is("GET /api/users/*")) {
            U u = users.get(r.id(0));
            return u == null ? err(404, "User not found") : ok(user(u, me));
        }

        // images
        if (r.is("POST /api/user/profile-image") || r.is("POST /api/user/kiss-image") || r.is("POST /api/user/album")
                || r.is("POST /api/messages/*/image")) {
            if (!isImage(r.file)) return err(406, "Not a photo of at least 32 pixels a side");
            String alias = store(r.file);
            if (r.path.endsWith("/kiss-image")) {
                me.kissImage = alias;
                return ok(null);
            }
            if (r.path.endsWith("/image")) return send(me, r.id(0), null, url(alias));
            if (r.path.endsWith("/profile-image")) {
                me.album.remove(me.avatar);
                me.avatar = alias;
            }
            me.album.add(alias);
            return ok(album(me, alias));
        }
        if (r.is("GET /api/user/album")) return ok(array(me.album.stream().map(a -> album(me, a)).toList()));
        if (r.is("POST /api/user/album/*/profile")) {
            if (!me.album.contains(r.args.get(0))) return err(404, "Image not found");
            me.avatar = r.args.get(0);
            return ok(new JsonPrimitive(url(me.avatar)));
        }
        if (r.is("DELETE /api/user/album/*")) {
            if (!me.album.remove(r.args.get(0))) return err(404, "Image not found");
            if (r.args.get(0).equals(me.avatar)) me.avatar = null;
            return ok(null);
        }

        // lists and configuration
        if (r.is("GET /api/radius")) return ok(data.get("radius"));
        if (r.is("GET /api/configuration")) return ok(data.get("configuration"));
        if (r.is("GET /api/configuration/call")) return ok(obj("iceServers", data.get("iceServers")));
        if (r.is("POST /api/push-token")) {
            me.pushToken = f.get("token");
            return ok(null);
        }
        if (r.is("POST /api/push-token/remove")) {
            if (Objects.equals(me.pushToken, f.get("token"))) me.pushToken = null;
            return ok(null);
        }

        // chat
        if (r.is("GET /api/messages")) {
            long after = r.q.get("after") == null ? 0 : Long.parseLong(r.q.get("after"));
            long before = r.q.get("before") == null ? Long.MAX_VALUE : Long.parseLong(r.q.get("before"));
            return ok(array(messages.stream().filter(m -> (m.from == me.id || m.to == me.id) && m.id > after && m.id < before
                    && users.containsKey(m.from) && users.containsKey(m.to)).map(this::message).toList()));
        }
        if (r.is("POST /api/messages/*")) return send(me, r.id(0), f.get("content"), null);
        if (r.is("DELETE /api/message/*")) {
            return messages.removeIf(m -> m.id == r.id(0) && m.from == me.id) ? ok(null) : err(404, "Message not found");
        }
        if (r.is("DELETE /api/conversations/*")) {
            Conv c = conv(me.id, r.id(0));
            if (c == null) return err(404, "Conversation not found");
            convs.remove(c);
            messages.removeIf(m -> m.conv == c);
            return ok(null);
        }
        if (r.is("POST /api/users/*/block")) {
            if (!users.containsKey(r.id(0))) return err(404, "User not found");
            me.blocked.add(r.id(0));
            return ok(null);
        }
        if (r.is("GET /api/chat-suggestions/*")) {
            U other = users.get(r.id(0));
            if (other == null) return err(400, "User not found");
            if (!suggestionsAvailable(me, other)) return err(406, "Chat suggestions are only for the start of a conversation");
            String lang = str(me.p, "chatSuggestionLanguage");
            JsonArray lines = lang == null ? null : data.getAsJsonObject("chatSuggestions").getAsJsonArray(lang);
            if (lines == null) return err(406, "There are no chat suggestions in this language");
            JsonArray a = new JsonArray();
            int sign = sunOf(other);
            for (JsonElement line : lines) {
                a.add(obj("content", line.getAsString().replace("{name}", String.valueOf(str(other.p, "name")))
                        .replace("{sign}", sign < 0 ? "star" : SIGNS[sign].charAt(0) + SIGNS[sign].substring(1).toLowerCase())));
            }
            return ok(a);
        }
        if (r.is("GET /api/chat-suggestions/*/availability")) {
            U other = users.get(r.id(0));
            return ok(obj("available", other != null && suggestionsAvailable(me, other)));
        }
        if (r.is("POST /api/chat-suggestions/language")) {
            me.p.addProperty("chatSuggestionLanguage", f.get("language"));
            return ok(null);
        }

        // Kiss Time and kisses
        if (r.is("GET /api/recommendations")) {
            return ok(array(users.values().stream().filter(o -> fits(me, o)).limit(r.num("limit", 15)).map(o -> pair(me, o)).toList()));
        }
        if (r.is("GET /api/questions")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement q : data.getAsJsonArray("questions")) {
                if (str(q, "type").equals(r.q.get("type")) && !me.answers.containsKey(q.getAsJsonObject().get("id").getAsLong())) {
                    JsonObject o = q.getAsJsonObject().deepCopy();
                    o.remove("type");
                    list.add(o);
                }
            }
            return ok(array(list));
        }
        if (r.is("POST /api/questions/*/answer")) {
            for (JsonElement q : data.getAsJsonArray("questions")) {
                if (q.getAsJsonObject().get("id").getAsLong() == r.id(0)
                        && q.getAsJsonObject().getAsJsonArray("answers").asList().stream().anyMatch(a -> str(a, "id").equals(f.get("answerId")))) {
                    me.answers.put(r.id(0), f.get("answerId"));
                    return ok(null);
                }
            }
            return err(400, "No such question or answer");
        }
        if (r.is("POST /api/kisses/undo-ignore")) {
            if (me.passed.isEmpty() || !users.containsKey(me.passed.peek())) return err(404, "Nothing to undo");
            if (!charge(me, price("undoIgnoredRelationshipPrice"))) return err(406, "Not enough tokens");
            return ok(pair(me, users.get(me.passed.pop())));
        }
        if (r.is("POST /api/kisses/*") || r.is("POST /api/kisses/*/no")) {
            U other = users.get(r.id(0));
            if (other == null) return err(404, "User not found");
            if (!swipe(me)) return err(423, "No more swipes today");
            if (r.path.endsWith("/no")) {
                me.passed.push(other.id);
            } else {
                Kiss k = new Kiss();
                k.from = me.id;
                k.to = other.id;
                kisses.add(k);
                if (++me.actions >= limit("secondaryTokensActionThreshold")) {
                    me.actions = 0;
                    me.secondary++;
                }
            }
            return ok(null);
        }
        if (r.is("POST /api/kisses/*/accept") || r.is("POST /api/kisses/*/ignore")) {
            Kiss k = kisses.stream().filter(x -> x.from == r.id(0) && x.to == me.id && x.state.equals("PENDING")).findFirst().orElse(null);
            if (k == null || !users.containsKey(k.from)) return err(404, "No such kiss");
            boolean accept = r.path.endsWith("/accept");
            k.state = accept ? "ACCEPTED" : "IGNORED";
            if (accept && conv(me.id, k.from) == null) {
                Conv c = new Conv(UUID.randomUUID().toString(), k.from, me.id);
                convs.add(c);
                messages.add(new Msg(++seq, c, me.id, k.from, str(me.p, "name") + " and " + str(users.get(k.from).p, "name") + " are connected",
                        null, "CONNECTION", now()));
            }
            return ok(null);
        }
        if (r.is("GET /api/kisses/sent")) return ok(page(kissItems(me, k -> k.from == me.id, true), r));
        if (r.is("GET /api/kisses/received")) return ok(page(kissItems(me, k -> k.to == me.id, false), r));

        // astrology
        if (r.is("POST /api/comparisons")) {
            Cmp c = new Cmp();
            boolean mine = f.get("firstBirthDate") == null; // "my info": the first person is the logged-in user
            LocalDate d1 = mine ? birth(me) : LocalDate.parse(f.get("firstBirthDate")), d2;
            String t1 = mine ? str(me.p, "birthTime") : f.get("firstBirthTime"), t2 = f.get("secondBirthTime");
            c.n1 = mine ? str(me.p, "name") : f.get("firstName");
            c.s1 = sun(d1);
            int price = price("astrologicalComparisonStandardPrice");
            if (f.get("secondCelebrityId") != null) {
                JsonObject celebrity = find(celebrities, "id", f.get("secondCelebrityId"));
                if (celebrity == null) return err(404, "Celebrity not found");
                c.n2 = str(celebrity, "name");
                d2 = LocalDate.parse(str(celebrity, "birthDate"));
                t2 = null;
                price = price("astrologicalComparisonCelebrityPrice");
            } else {
                c.n2 = f.get("secondName");
                d2 = LocalDate.parse(f.get("secondBirthDate"));
            }
            c.s2 = sun(d2);
            c.pct = (2 * match(c.s1, c.s2) + match(moon(d1, t1), moon(d2, t2))) / 3;
            if (!charge(me, price)) return err(406, "Not enough tokens");
            c.id = ++seq;
            c.owner = me.id;
            comparisons.put(c.id, c);
            JsonObject computing = comparison(c); // the answer comes before the result: percentage 0 until it is fetched again
            computing.addProperty("percentage", 0);
            return ok(computing);
        }
        if (r.is("GET /api/comparisons/*") || r.is("POST /api/comparisons/*/unlock")) {
            Cmp c = comparisons.get(r.id(0));
            if (c == null || c.owner != me.id) return err(404, "Comparison not found");
            if (r.method.equals("GET")) return ok(comparison(c));
            if (!c.saved && !charge(me, price("astrologicalComparisonUnlockPrice"))) return err(406, "Not enough tokens");
            c.saved = true;
            return ok(null);
        }
        if (r.is("GET /api/comparisons")) {
            List<JsonObject> list = new ArrayList<>();
            comparisons.values().forEach(c -> {
                if (c.owner == me.id && c.saved) list.add(0, comparison(c));
            });
            return ok(page(list, r));
        }
        if (r.is("GET /api/celebrities")) {
            String query = r.q.getOrDefault("query", "").toLowerCase();
            return ok(page(celebrities.asList().stream().filter(c -> str(c, "name").toLowerCase().contains(query)).map(JsonElement::getAsJsonObject).toList(), r));
        }
        if (r.is("GET /api/places")) {
            String query = r.q.getOrDefault("query", "").toLowerCase();
            return ok(array(places.asList().stream().filter(p -> str(p, "name").toLowerCase().startsWith(query)).limit(10).map(JsonElement::getAsJsonObject).toList()));
        }
        if (r.is("GET /api/astro/sign")) return ok(new JsonPrimitive(SIGNS[sun(LocalDate.parse(r.q.get("birthDate")))]));
        if (r.is("GET /api/charts/short-term")) return me.chart == null ? err(404, "No short-term chart bought") : ok(me.chart);
        if (r.is("POST /api/charts/short-term")) {
            LocalDate d = birth(me), today = LocalDate.now(ZoneOffset.UTC);
            if (d == null) return err(400, "Birth data missing");
            if (!charge(me, price("astrologicalChartShortTermPrice"))) return err(406, "Not enough tokens");
            JsonObject u = user(me, null);
            JsonArray phrases = data.getAsJsonArray("chartPhrases");
            String text = "Your forecast for " + today + ": Sun in " + str(u, "astrologicalSunSign") + ", Moon in " + str(u, "astrologicalMoonSign")
                    + (u.has("astrologicalAscendantSign") ? ", Ascendant in " + str(u, "astrologicalAscendantSign") : "") + ". "
                    + phrases.get((sun(d) * 31 + moon(d, str(me.p, "birthTime")) + today.getDayOfYear()) % phrases.size()).getAsString();
            me.chart = obj("id", ++seq, "date", now(), "description", text);
            return ok(obj("id", seq, "date", str(me.chart, "date"))); // the description is still being written: it comes with the next fetch
        }

        // audio rooms
        if (r.is("GET /api/rooms/languages")) return ok(data.get("roomLanguages"));
        if (r.is("GET /api/rooms")) {
            String search = r.q.getOrDefault("search", "").toLowerCase(), cutoff = r.q.get("since");
            // a cutoff later than the time of day now is yesterday's: every room of today comes after it
            String since = cutoff != null && cutoff.compareTo(now().substring(11, 16)) > 0 ? null : cutoff;
            return ok(page(rooms.values().stream().filter(x -> x.name.toLowerCase().contains(search) && (since == null || x.liveTime.compareTo(since) >= 0))
                    .sorted(Comparator.comparing((Room x) -> x.owner != me.id).thenComparing(x -> x.liveTime)).map(this::room).toList(), r));
        }
        if (r.is("POST /api/rooms")) {
            JsonObject language = find(data.getAsJsonArray("roomLanguages"), "id", f.get("languageId"));
            if (language == null || f.get("name") == null || f.get("name").isBlank() || f.get("liveTime") == null) return err(400, "Name and language are required");
            if (rooms.values().stream().anyMatch(x -> x.owner == me.id)) return err(406, "You already have a room");
            Room room = new Room();
            room.id = ++seq;
            room.owner = me.id;
            room.name = f.get("name");
            room.language = language;
            minutes(f.get("liveTime"));
            room.liveTime = f.get("liveTime");
            room.token = "room-" + UUID.randomUUID();
            rooms.put(room.id, room);
            return ok(null);
        }
        if (r.is("DELETE /api/rooms/*") || r.is("POST /api/rooms/*/time") || r.is("DELETE /api/rooms/*/members/*")) {
            Room room = rooms.get(r.id(0));
            if (room == null) return err(404, "Room not found");
            if (room.owner != me.id) return err(403, "Only the owner can change the room");
            if (r.method.equals("POST")) {
                minutes(f.get("liveTime"));
                room.liveTime = f.get("liveTime");
            } else if (r.args.size() == 1) {
                rooms.remove(room.id);
                io.getRoomOperations(room.token).sendEvent("ROOM_DELETED");
                new ArrayList<>(io.getRoomOperations(room.token).getClients()).forEach(c -> leave(c, room.token));
            } else {
                boolean forever = Boolean.parseBoolean(r.q.get("exclude"));
                if (forever) room.banned.add(r.id(1));
                for (SocketIOClient c : new ArrayList<>(io.getRoomOperations(room.token).getClients())) {
                    if (Objects.equals(sockets.get(sid(c)), r.id(1))) {
                        io.getRoomOperations(room.token).sendEvent("USER_BANNED", Map.of("userId", r.id(1), "forever", forever, "socketId", sid(c)));
                        leave(c, room.token);
                    }
                }
            }
            return ok(null);
        }
        if (r.is("POST /api/rooms/*/join")) {
            Room room = rooms.get(r.id(0));
            if (room == null) return err(404, "Room not found");
            if (room.banned.contains(me.id)) return err(403, "You are banned from this room");
            sockets.put(f.get("socketId"), me.id);
            return ok(null);
        }
        if (r.is("GET /api/rooms/*/members")) {
            Room room = rooms.get(r.id(0));
            return room == null ? err(404, "Room not found") : ok(array(members(room).stream().map(u -> user(u, me)).toList()));
        }

        // tokens and purchases
        if (r.is("GET /api/tokens/products")) return ok(data.get("tokenProducts"));
        if (r.is("POST /api/purchases")) {
            JsonObject product = find(data.getAsJsonArray("tokenProducts"), "alias", f.get("productId"));
            if (product == null || f.get("purchaseToken") == null) return err(400, "Unknown product");
            // the store must hold the token as bought for that product (the Play Billing stand-in)
            if (!BillingClient.holdsPurchase(f.get("productId"), f.get("purchaseToken"))) return err(400, "Purchase not found");
            if (purchases.add(f.get("purchaseToken"))) me.primary += product.get("amount").getAsInt();
            return ok(null);
        }
        return err(404, "No such endpoint: " + r.method + " " + r.path);
    }

    /** Grant "google": code "google:<email>"; grant "msisdn": username phone, password "firebase:<phone>". */
    Reply login(Req r) {
        Map<String, String> f = r.f;
        String phone = f.get("username"), login;
        if ("google".equals(f.get("grant_type")) && f.getOrDefault("code", "").startsWith("google:")) login = f.get("code");
        else if ("msisdn".equals(f.get("grant_type")) && phone != null && ("firebase:" + phone).equals(f.get("password"))) login = "msisdn:" + phone;
        else return err(400, "invalid_grant");
        U u = users.values().stream().filter(x -> login.equals(x.login)).findFirst().orElse(null);
        if (u == null) {
            u = new U();
            u.id = ++seq;
            u.login = login;
            u.primary = limit("signupTokens");
            users.put(u.id, u);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return ok(obj("accessToken", token, "userId", u.id, "newUser", !u.p.has("gender"), "birthDataMissing", !u.p.has("birthDate"),
                "profileImageMissing", u.avatar == null, "referralAvailable", !u.referralUsed));
    }

    Reply send(U me, long to, String content, String imageUrl) {
        U other = users.get(to);
        if (other == null) return err(400, "User not found");
        Conv c = conv(me.id, to);
        if (c == null) return err(406, "You are not connected with " + str(other.p, "name"));
        if (me.blocked.contains(to) || other.blocked.contains(me.id)) return err(406, str(other.p, "name") + " is not available");
        if ((content == null || content.isBlank()) && imageUrl == null) return err(400, "Empty message");
        Msg m = new Msg(++seq, c, me.id, to, content, imageUrl, imageUrl == null ? "TEXT" : "IMAGE", stamp(c));
        messages.add(m);
        JsonObject json = message(m);
        io.getRoomOperations("chat:" + c.token).sendEvent("CHAT_MESSAGE", plain(json));
        return ok(json);
    }

    /** Now, or a second after the conversation's last message: the app orders messages by their date, in whole seconds. */
    String stamp(Conv c) {
        String now = now(), last = messages.stream().filter(m -> m.conv == c).map(Msg::date).max(String::compareTo).orElse("");
        return now.compareTo(last) > 0 ? now : LocalDateTime.parse(last, ISO).plusSeconds(1).format(ISO);
    }

    boolean suggestionsAvailable(U me, U other) {
        Conv c = conv(me.id, other.id);
        return c != null && messages.stream().noneMatch(m -> m.conv == c && m.from == me.id && !m.type.equals("CONNECTION"));
    }

    List<U> members(Room room) {
        Set<U> list = new LinkedHashSet<>();
        if (io != null) {
            for (SocketIOClient c : io.getRoomOperations(room.token).getClients()) {
                U u = users.get(sockets.get(sid(c)));
                if (u != null) list.add(u);
            }
        }
        return new ArrayList<>(list);
    }

    static Object plain(JsonElement json) {
        try {
            return new ObjectMapper().readValue(GSON.toJson(json), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- socket.io: chat relay, call signalling and audio rooms on one namespace ----

    static String sid(SocketIOClient c) {
        return c.getSessionId().toString();
    }

    synchronized void join(SocketIOClient c, String room) {
        boolean audio = rooms.values().stream().anyMatch(x -> x.token.equals(room));
        if (audio && io.getRoomOperations(room).getClients().size() >= limit("roomMaxMembers")) {
            c.sendEvent("maxReached");
            return;
        }
        c.joinRoom(room);
        joined.computeIfAbsent(sid(c), k -> new HashSet<>()).add(room);
        c.sendEvent("joined");
        io.getRoomOperations(room).sendEvent("other_joined", c, Map.of("sckid", sid(c)));
    }

    synchronized void leave(SocketIOClient c, String room) {
        c.leaveRoom(room);
        if (joined.getOrDefault(sid(c), Set.of()).remove(room)) {
            io.getRoomOperations(room).sendEvent("other_leaved", Map.of("sckid", sid(c)));
        }
    }

    synchronized void disconnect(SocketIOClient c) {
        for (String room : joined.getOrDefault(sid(c), Set.of())) {
            io.getRoomOperations(room).sendEvent("other_leaved", c, Map.of("sckid", sid(c)));
        }
        joined.remove(sid(c));
        sockets.remove(sid(c));
    }

    /** client_event {event, room, data}: "members" is answered, "dm" goes to data.dst, the rest is relayed to the others. */
    synchronized void clientEvent(SocketIOClient c, Map<?, ?> message) {
        String event = String.valueOf(message.get("event")), room = String.valueOf(message.get("room"));
        if (event.equals("members")) {
            c.sendEvent("members", Map.of("members", io.getRoomOperations(room).getClients().size()));
        } else if (event.equals("dm") && message.get("data") instanceof Map<?, ?> data) {
            for (SocketIOClient x : io.getRoomOperations(room).getClients()) {
                if (sid(x).equals(data.get("dst"))) x.sendEvent("dm", Map.of("from", sid(c), "data", data));
            }
        } else {
            io.getRoomOperations(room).sendEvent(event, c, message);
        }
    }
}
