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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Holds all server state in memory and answers from it. handle serves REST, while join, leave,
 * disconnect and clientEvent serve socket.io. All five are synchronized on this object, so their
 * changes to the maps and lists below do not interleave.
 */
final class Backend {

    /**
     * Shared by every reply and by plain. With Gson's default settings, properties holding JSON
     * null are dropped when an object is written.
     */
    static final Gson GSON = new Gson();
    /**
     * Sign names indexed 0 to 11 from ARIES; sun, moon and venus return indexes into this array,
     * and replies send the names.
     */
    static final String[] SIGNS = {"ARIES", "TAURUS", "GEMINI", "CANCER", "LEO", "VIRGO", "LIBRA", "SCORPIO",
            "SAGITTARIUS", "CAPRICORN", "AQUARIUS", "PISCES"};
    /** Day of the month on which the sign that starts in that month begins (tropical zodiac). */
    static final int[] CUSP = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
    /** Match of two signs by their distance on the wheel: same, semi-sextile, sextile, square, trine, quincunx, opposition. */
    static final int[] MATCH = {80, 45, 85, 35, 95, 50, 70};
    /**
     * Second-precision UTC stamps with no zone; the width is fixed, so comparing two of these
     * strings orders them by time, which stamp and the rooms filter rely on.
     */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Fixed data from backend.json: limits at top level (read by limit), prices under
     * "configuration" (read by price), and lists such as radius, questions, roomLanguages and
     * tokenProducts.
     */
    final JsonObject data;
    /**
     * Read from their own files; the constructor adds astrologicalSign to each celebrity.
     */
    final JsonArray places, celebrities;
    /**
     * Prefix put before "/images/<alias>" to form image URLs.
     */
    final String base;
    /**
     * Assigned after construction; members treats every room as empty while it is null, but the
     * room, chat and socket methods call it directly.
     */
    SocketIOServer io;

    /**
     * Keyed by id in signup order, which is also the order in which recommendations are offered.
     */
    final Map<Long, User> users = new LinkedHashMap<>();
    /**
     * Access token to user id; each login adds a token, and earlier tokens stay valid until the
     * user is deleted.
     */
    final Map<String, Long> tokens = new HashMap<>();
    /**
     * Uploaded bytes by alias; an entry stays here after the album or avatar drops its alias.
     */
    final Map<String, byte[]> images = new HashMap<>();
    /**
     * Kept in creation order; kissItems walks it backwards to list the newest first.
     */
    final List<Kiss> kisses = new ArrayList<>();
    final List<Conversation> conversations = new ArrayList<>();
    /**
     * One list for all conversations; ids come from sequence, so id order is creation order, and
     * GET /api/messages pages by that order.
     */
    final List<Message> messages = new ArrayList<>();
    final Map<Long, Comparison> comparisons = new LinkedHashMap<>();
    final Map<Long, Room> rooms = new LinkedHashMap<>();
    /**
     * Purchase tokens already credited, so redeeming a token a second time credits nothing.
     */
    final Set<String> purchases = new HashSet<>();
    final List<JsonObject> reports = new ArrayList<>();
    final Map<String, Long> sockets = new HashMap<>();
    /**
     * socket.io session id to the room names it entered through join, so that leave and disconnect
     * know which rooms to notify.
     */
    final Map<String, Set<String>> joined = new HashMap<>();
    /**
     * One counter for the ids of users, messages, comparisons, rooms and charts, so an id is
     * unique across all of them and grows over time.
     */
    long sequence;

    /**
     * profile holds the fields the client sent, such as name, gender, birth data and preferences;
     * user() adds computed fields to a copy.
     */
    static final class User {
        long id;
        /**
         * login is the grant key ("google:..." or "msisdn:...") that leads repeat logins back to
         * the same user.
         */
        String login, locale, pushToken, avatar, kissImage;
        JsonObject profile = new JsonObject();
        /**
         * primary and secondary are token balances; actions counts kisses toward the next bonus
         * secondary token; swipes counts the swipes of swipeDay.
         */
        int primary, secondary, actions, swipes;
        /**
         * The UTC day the swipe count belongs to; swipe resets the count when the day changes.
         */
        LocalDate swipeDay;
        boolean referralUsed;
        Map<String, Boolean> settings = new HashMap<>();
        /**
         * Question id mapped to the chosen answer id.
         */
        Map<Long, String> answers = new HashMap<>();
        /**
         * Used as a stack (push, peek, pop), so undo restores the most recently passed user first.
         */
        Deque<Long> passed = new ArrayDeque<>();
        Set<Long> blocked = new HashSet<>();
        List<String> album = new ArrayList<>();
        /**
         * The last short-term chart bought; each purchase replaces it.
         */
        JsonObject chart;
    }

    static final class Kiss {
        long from, to;
        /**
         * PENDING until the receiver accepts (ACCEPTED) or ignores (IGNORED); kiss lists show only
         * pending kisses.
         */
        String state = "PENDING";
    }

    /**
     * first is the user who sent the kiss and second the one who accepted it; the token names the
     * socket.io room "chat:<token>". Filters compare conversations with ==.
     */
    record Conversation(String token, long first, long second) {}

    /**
     * type is TEXT, IMAGE or CONNECTION (the notice added on accept); date is an ISO string from
     * now or stamp.
     */
    record Message(long id, Conversation conversation, long from, long to, String content, String imageUrl, String type,
            String date) {}

    static final class Comparison {
        long id, owner;
        String firstName, secondName;
        int firstSign, secondSign, percentage;
        /**
         * saved is set by unlock, and only saved comparisons appear in GET /api/comparisons.
         */
        boolean saved;
    }

    static final class Room {
        long id, owner;
        /**
         * liveTime is HH:mm text and is compared as a string; token is the socket.io room name.
         */
        String name, liveTime, token;
        JsonElement language;
        Set<Long> banned = new HashSet<>();
    }

    static final class Request {
        String method, path, authorization;
        /**
         * query comes from the URL and form from the body; form keeps the order of its fields, so
         * POST /api/user applies them in the order they were sent.
         */
        Map<String, String> query = new HashMap<>(), form = new LinkedHashMap<>();
        byte[] file;
        /**
         * The parts matched by * in the last is() call that succeeded.
         */
        List<String> segments;

        boolean is(String pattern) {
            String[] parts = pattern.split(" "), want = parts[1].split("/"), got = path.split("/");
            // A different number of parts fails at once, so a three-part path never matches a
            // four-part pattern.
            if (!parts[0].equals(method) || want.length != got.length) return false;
            List<String> matched = new ArrayList<>();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("*")) matched.add(got[i]);
                else if (!want[i].equals(got[i])) return false;
            }
            // segments changes only on a match; after a miss it keeps the value from the previous
            // match.
            segments = matched;
            return true;
        }

        long id(int i) {
            // A non-numeric segment throws NumberFormatException, which handle turns into a 400.
            return Long.parseLong(segments.get(i));
        }

        int number(String name, int fallback) {
            // A query parameter wins over a form field of the same name; an absent value gives the
            // fallback, and a non-numeric one throws, giving a 400.
            String value = query.containsKey(name) ? query.get(name) : form.get(name);
            return value == null ? fallback : Integer.parseInt(value);
        }
    }

    record Reply(int code, byte[] body, String type) {}

    Backend(Path dir, String base) throws IOException {
        // The three fixed-data files are read once here; a missing file fails construction with an
        // IOException.
        data = read(dir.resolve("backend.json")).getAsJsonObject();
        places = read(dir.resolve("places.json")).getAsJsonArray();
        celebrities = read(dir.resolve("celebrities.json")).getAsJsonArray();
        for (JsonElement celebrity : celebrities) {
            // Each celebrity gets the name of its sun sign from birthDate, so every entry needs a
            // yyyy-MM-dd birthDate or construction throws.
            celebrity.getAsJsonObject().addProperty("astrologicalSign", SIGNS[sun(LocalDate.parse(str(celebrity, "birthDate")))]);
        }
        this.base = base;
    }

    static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
    }

    static Reply ok(Object body) {
        // A JSON element becomes the body; any other value, null included, gives a 200 with an
        // empty body, which endpoints use for a plain success.
        return new Reply(200, (body instanceof JsonElement json ? GSON.toJson(json) : "").getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    static Reply err(int code, String message) {
        // Errors carry {"message": text} with the given status.
        return new Reply(code, GSON.toJson(obj("message", message)).getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    static String str(JsonElement json, String key) {
        JsonElement value = json.getAsJsonObject().get(key);
        // A missing key and a JSON null both give null; later parsing of that null throws, and
        // handle turns the exception into a 400.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A JSON object from key, value pairs (null values are left out). */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        // Reads the arguments two at a time, key then value. JsonElement values go in as they are,
        // other values go through Gson's tree conversion, and nulls are skipped, so obj("a", 1,
        // "b", null) gives {"a":1}.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof JsonElement element) object.add((String) pairs[i], element);
            else if (pairs[i + 1] != null) object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    /** The element of a fixed-data array whose key has the value, or null. */
    static JsonObject find(JsonArray array, String key, String value) {
        // A null value matches nothing and gives null; an element that lacks the key throws
        // NullPointerException.
        return array.asList().stream().filter(x -> str(x, key).equals(value))
                .map(JsonElement::getAsJsonObject).findFirst().orElse(null);
    }

    int limit(String key) {
        // A number at the top level of backend.json; a missing key throws.
        return data.get(key).getAsInt();
    }

    int price(String key) {
        // Reads the "configuration" object, which GET /api/configuration also returns, so the
        // client sees the same prices that are charged.
        return data.getAsJsonObject("configuration").get(key).getAsInt();
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(ISO);
    }

    // ---- astrology ----

    static int sun(LocalDate date) {
        int month = date.getMonthValue();
        // Month 1 is index 0. On or after the cusp day, the result is the sign that starts this
        // month, (month + 9) % 12; before it, the previous sign, (month + 8) % 12. March 25: 25 >=
        // 21 gives 12 % 12 = 0, ARIES; March 10 gives 11, PISCES; January 25 gives 10, AQUARIUS.
        return date.getDayOfMonth() >= CUSP[month - 1] ? (month + 9) % 12 : (month + 8) % 12;
    }

    static int minutes(String time) {
        // With no birth time, 720 minutes (12:00) is used.
        if (time == null || time.isEmpty()) return 720;
        String[] parts = time.split(":");
        // Minutes since midnight from HH:mm, so "09:30" gives 570. Text without a colon throws
        // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException; handle maps
        // both to a 400.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** The Moon's sign from its mean longitude and main periodic term. */
    static int moon(LocalDate date, String time) {
        // A real day count: the birth time adds its share of a day, so 18:00 adds 1080 / 1440 =
        // 0.75.
        double days = date.toEpochDay() - 10957.5 + minutes(time) / 1440.0;
        double longitude = 218.316 + 13.176396 * days + 6.289 * Math.sin(Math.toRadians(134.963 + 13.064993 * days));
        // The longitude may be negative or above 360. floor(longitude / 30) picks the 30-degree
        // slice, and floorMod folds it into 0 to 11: 395 gives 13, then 1 (TAURUS); -10 gives -1,
        // then 11 (PISCES).
        return (int) Math.floorMod((long) Math.floor(longitude / 30), 12);
    }

    /** Venus's sign seen from the Earth, both on circular orbits from their mean longitudes. */
    static int venus(LocalDate date) {
        double days = date.toEpochDay() - 10957.5, venus = Math.toRadians(181.98 + 1.60213 * days),
                earth = Math.toRadians(100.46 + 0.985647 * days);
        // atan2 gives the direction from the Earth to Venus in degrees between -180 and 180; -45
        // gives floor(-1.5) = -2, which floorMod turns into 10, AQUARIUS.
        double longitude = Math.toDegrees(Math.atan2(0.723 * Math.sin(venus) - Math.sin(earth),
                0.723 * Math.cos(venus) - Math.cos(earth)));
        return (int) Math.floorMod((long) Math.floor(longitude / 30), 12);
    }

    static int match(int first, int second) {
        // An unknown sign (-1 from sunOf) scores 0.
        if (first < 0 || second < 0) return 0;
        int distance = Math.abs(first - second);
        // The distance is taken around the 12-sign wheel, so its index stays between 0 and 6:
        // TAURUS (1) and PISCES (11) are 10 apart, min(10, 2) = 2, giving MATCH[2] = 85.
        return MATCH[Math.min(distance, 12 - distance)];
    }

    static LocalDate birth(User user) {
        String date = str(user.profile, "birthDate");
        // Profile birthDate in yyyy-MM-dd form; null when it is unset.
        return date == null ? null : LocalDate.parse(date);
    }

    static int sunOf(User user) {
        LocalDate date = birth(user);
        // -1 marks an unknown sign, which match scores 0.
        return date == null ? -1 : sun(date);
    }

    static int age(User user) {
        LocalDate date = birth(user);
        // Whole years up to today in UTC; 0 when the birth date is unknown.
        return date == null ? 0 : Period.between(date, LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    /** Share of equal answers to the questions both answered, or closeness of age when there are none. */
    static int kissMatch(User first, User second) {
        int common = 0, same = 0;
        // Only questions both users answered count: 4 in common with 3 equal gives 75, and integer
        // division turns 2 of 3 into 66.
        for (Map.Entry<Long, String> entry : first.answers.entrySet()) {
            String other = second.answers.get(entry.getKey());
            if (other != null) {
                common++;
                if (other.equals(entry.getValue())) same++;
            }
        }
        // With no common question, age decides: ages 25 and 30 give 100 - 25 = 75, and a gap of 20
        // years or more gives 0.
        return common > 0 ? 100 * same / common : Math.max(0, 100 - 5 * Math.abs(age(first) - age(second)));
    }

    // ---- JSON shapes of the domain classes ----

    String url(String alias) {
        return alias == null ? null : base + "/images/" + alias;
    }

    JsonObject user(User user, User viewer) {
        // Works on a copy, so computed fields such as id, age and token counts are never written
        // back into the stored profile.
        JsonObject json = user.profile.deepCopy();
        json.addProperty("id", user.id);
        json.addProperty("age", age(user));
        json.addProperty("privateAvatarUrl", url(user.avatar));
        json.addProperty("publicAvatarUrl", url(user.kissImage));
        json.addProperty("primaryTokens", user.primary);
        json.addProperty("secondaryTokens", user.secondary);
        json.addProperty("secondaryTokensActionCount", user.actions);
        json.addProperty("secondaryTokensActionThreshold", limit("secondaryTokensActionThreshold"));
        // The number of conversations the user takes part in.
        json.addProperty("connectedUsers", conversations.stream().filter(c -> c.first == user.id || c.second == user.id).count());
        LocalDate date = birth(user);
        if (date != null && user.profile.has("city")) { // the chart is drawn once the birth place is known
            String time = str(user.profile, "birthTime");
            json.addProperty("astrologicalSunSign", SIGNS[sun(date)]);
            json.addProperty("astrologicalMoonSign", SIGNS[moon(date, time)]);
            json.addProperty("astrologicalVenusSign", SIGNS[venus(date)]);
            // The ascendant moves the sun sign by one sign for every two hours from 06:00: 06:00
            // keeps the sun sign; 08:30 gives (510 - 360) / 120 = 1, one sign forward; 04:00 gives
            // -1, one sign back. floorMod wraps around between PISCES and ARIES.
            if (time != null) json.addProperty("astrologicalAscendantSign",
                    SIGNS[Math.floorMod(sun(date) + Math.floorDiv(minutes(time) - 360, 120), 12)]);
        }
        // Match numbers are added only when another user is viewing; the own profile and users
        // embedded in messages and rooms get none.
        if (viewer != null && viewer != user) {
            json.addProperty("kissMatching", kissMatch(viewer, user));
            json.addProperty("astroMatching", match(sunOf(viewer), sunOf(user)));
        }
        return json;
    }

    /** Recommendation and KissItem: another user with the two match percentages. */
    JsonObject pair(User me, User other) {
        return obj("user", user(other, me), "kissMatching", kissMatch(me, other),
                "astroMatching", match(sunOf(me), sunOf(other)));
    }

    JsonObject album(User me, String alias) {
        // privateAvatar is true for the alias that is currently the avatar.
        return obj("alias", alias, "url", url(alias), "privateAvatar", alias.equals(me.avatar));
    }

    JsonObject message(Message message) {
        // The id is sent as a string. from and to are rendered without a viewer, and both users
        // must still exist, or user() throws; GET /api/messages filters for that.
        return obj("id", String.valueOf(message.id), "content", message.content,
                "conversationToken", message.conversation.token, "date", message.date,
                "from", user(users.get(message.from), null), "to", user(users.get(message.to), null),
                "imageUrl", message.imageUrl, "type", message.type);
    }

    static JsonObject comparison(Comparison comparison) {
        return obj("id", comparison.id, "percentage", comparison.percentage,
                "firstPersonName", comparison.firstName, "firstPersonSign", SIGNS[comparison.firstSign],
                "secondPersonName", comparison.secondName, "secondPersonSign", SIGNS[comparison.secondSign]);
    }

    JsonObject room(Room room) {
        // memberCount is counted live from the socket.io room by members, not stored.
        return obj("id", room.id, "language", room.language, "liveTime", room.liveTime, "memberCount", members(room).size(),
                "name", room.name, "owner", user(users.get(room.owner), null), "token", room.token);
    }

    static JsonArray page(List<JsonObject> all, Request request) {
        // page is 1-based: page 3 with limit 20 skips 40 items and returns up to 20. Page 0 or
        // below starts at the first item, and a negative limit makes Stream.limit throw, giving a
        // 400.
        int limit = request.number("limit", 20), from = (request.number("page", 1) - 1) * limit;
        JsonArray result = new JsonArray();
        all.stream().skip(Math.max(0, from)).limit(limit).forEach(result::add);
        return result;
    }

    static JsonArray array(List<JsonObject> all) {
        JsonArray result = new JsonArray();
        all.forEach(result::add);
        return result;
    }

    // ---- helpers over the state ----

    User byUsername(String name) {
        // Matches the username ignoring case; a null name finds nobody.
        return users.values().stream().filter(u -> name != null && name.equalsIgnoreCase(str(u.profile, "username")))
                .findFirst().orElse(null);
    }

    Conversation conversation(long first, long second) {
        // Either order of the two ids matches; the first conversation found is returned.
        return conversations.stream()
                .filter(c -> c.first == first && c.second == second || c.first == second && c.second == first)
                .findFirst().orElse(null);
    }

    /** Spends secondary tokens first, then primary; false when there are not enough. */
    static boolean charge(User user, int price) {
        // A short balance returns before any change. With primary 10, secondary 3 and a price of
        // 5, secondary pays 3 and primary pays 2, leaving 8 and 0.
        if (user.primary + user.secondary < price) return false;
        int fromSecondary = Math.min(price, user.secondary);
        user.secondary -= fromSecondary;
        user.primary -= price - fromSecondary;
        return true;
    }

    /** Counts a swipe of today; false once the daily limit is reached. */
    boolean swipe(User user) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        if (!today.equals(user.swipeDay)) {
            user.swipeDay = today;
            user.swipes = 0;
        }
        // The && runs ++swipes only while under the limit, so a refused swipe leaves the count
        // unchanged; the > 0 test holds after any increment. With a limit of 50, the 50th swipe
        // passes (49 < 50) and the 51st is refused.
        return user.swipes < limit("swipeLimit") && ++user.swipes > 0;
    }

    boolean fits(User me, User other) {
        String wants = str(me.profile, "genderPreference"), gender = str(other.profile, "gender");
        // An absent or zero age preference sets no bound.
        int min = me.profile.has("agePreferenceMin") ? me.profile.get("agePreferenceMin").getAsInt() : 0;
        int max = me.profile.has("agePreferenceMax") ? me.profile.get("agePreferenceMax").getAsInt() : 0;
        // Keeps others who have a gender the viewer wants (unset or BOTH means any), are within
        // the age bounds, have not been kissed or passed by the viewer, are not blocked by either
        // side and are not already connected; kisses received do not exclude.
        return other != me && gender != null && (wants == null || wants.equals("BOTH") || wants.equals(gender))
                && (min <= 0 || age(other) >= min) && (max <= 0 || age(other) <= max)
                && kisses.stream().noneMatch(k -> k.from == me.id && k.to == other.id) && !me.passed.contains(other.id)
                && !me.blocked.contains(other.id) && !other.blocked.contains(me.id) && conversation(me.id, other.id) == null;
    }

    List<JsonObject> kissItems(User me, Predicate<Kiss> which, boolean sent) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = kisses.size() - 1; i >= 0; i--) {
            Kiss kiss = kisses.get(i);
            // For sent kisses the other user is the receiver, for received kisses the sender; a
            // deleted user gives null and is skipped.
            User other = users.get(sent ? kiss.to : kiss.from);
            if (which.test(kiss) && kiss.state.equals("PENDING") && other != null) list.add(pair(me, other));
        }
        return list;
    }

    String store(byte[] image) {
        // A random alias unrelated to the content, so uploading the same bytes twice stores them
        // twice.
        String alias = UUID.randomUUID().toString();
        images.put(alias, image);
        return alias;
    }

    /** A photo: an image of at least 32 pixels a side. */
    static boolean isImage(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO.read returns null for formats it cannot read; that NullPointerException is
            // caught, as is one for null bytes, so both give false, as does an image 40 by 31,
            // whose short side is under 32.
            return Math.min(image.getWidth(), image.getHeight()) >= 32;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    // ---- REST ----

    synchronized Reply handle(Request request) {
        // Routes one request. Parse and lookup failures anywhere in the route become a 400 with
        // the exception's message; state changed before the failure stays changed.
        try {
            return route(request);
        } catch (IllegalArgumentException | DateTimeException | NullPointerException | IndexOutOfBoundsException e) {
            return err(400, "Bad request: " + e.getMessage());
        }
    }

    private Reply route(Request request) {
        // Login and image download come before the token check, so both work without an
        // Authorization header.
        if (request.is("POST /oauth/token")) return login(request);
        if (request.is("GET /images/*")) {
            byte[] image = images.get(request.segments.get(0));
            // The first byte picks the content type: 0x89 starts the PNG signature, and anything
            // else is sent as image/jpeg.
            return image == null ? err(404, "Image not found")
                    : new Reply(200, image, image[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
        }
        // The "Bearer " prefix is optional; an unknown token, or a token whose user was deleted,
        // gives 401.
        Long userId = request.authorization == null ? null : tokens.get(request.authorization.replaceFirst("^Bearer ", ""));
        User me = userId == null ? null : users.get(userId);
        if (me == null) return err(401, "Unauthorized");
        Map<String, String> form = request.form;

        // the user and onboarding
        if (request.is("GET /api/user")) return ok(user(me, null));
        if (request.is("POST /api/user/register")) {
            // gender and name are required; interestedIn defaults to BOTH, and locale may stay
            // null.
            if (form.get("gender") == null || form.get("name") == null) return err(400, "Gender and name are required");
            me.profile.addProperty("gender", form.get("gender"));
            me.profile.addProperty("name", form.get("name"));
            me.profile.addProperty("genderPreference", form.getOrDefault("interestedIn", "BOTH"));
            if (form.get("agePreferenceMin") != null) me.profile.addProperty("agePreferenceMin",
                    Integer.parseInt(form.get("agePreferenceMin")));
            if (form.get("agePreferenceMax") != null) me.profile.addProperty("agePreferenceMax",
                    Integer.parseInt(form.get("agePreferenceMax")));
            me.locale = form.get("locale");
            return ok(null);
        }
        if (request.is("POST /api/user")) {
            // Each form field is stored in the profile under its own key, in the order sent; the
            // branches below convert or check some of them.
            for (Map.Entry<String, String> entry : form.entrySet()) {
                String key = entry.getKey(), value = entry.getValue();
                if (key.startsWith("agePreference")) {
                    // Age preferences are stored as numbers, because fits reads them with
                    // getAsInt.
                    me.profile.addProperty(key, Integer.parseInt(value));
                } else if (key.equals("birthPlace")) {
                    // The place id is looked up in places, and its name and division become city
                    // and country; an unknown id gives null, and str then throws, giving a 400.
                    JsonObject place = find(places, "id", value);
                    me.profile.addProperty("city", str(place, "name"));
                    me.profile.addProperty("country", str(place, "division"));
                } else {
                    // birthDate and birthTime are parsed only to reject bad values with a 400
                    // before the text is stored; fields earlier in the same form stay applied.
                    if (key.equals("birthDate")) LocalDate.parse(value);
                    if (key.equals("birthTime")) minutes(value);
                    me.profile.addProperty(key, value);
                }
            }
            return ok(user(me, null));
        }
        if (request.is("POST /api/user/username")) {
            User other = byUsername(form.get("username"));
            // A name is taken when another user has it, ignoring case; setting one's own name
            // again in a different case passes.
            if (form.get("username") == null || other != null && other != me) return err(400, "Username is taken");
            me.profile.addProperty("username", form.get("username"));
            return ok(null);
        }
        if (request.is("POST /api/user/language")) {
            me.locale = form.get("locale");
            return ok(null);
        }
        if (request.is("POST /api/user/radius")) {
            // The radius must be one of the values listed in the fixed data.
            if (!data.getAsJsonArray("radius").contains(new JsonPrimitive(Integer.parseInt(form.get("radius")))))
                    return err(400, "Unknown radius");
            me.profile.addProperty("recommendationsRadius", Integer.parseInt(form.get("radius")));
            return ok(null);
        }
        if (request.is("DELETE /api/user")) {
            // Removes the user, its tokens and the rooms it owns; its kisses, conversations and
            // messages remain, and the lists skip entries whose user is gone.
            users.remove(me.id);
            tokens.values().removeIf(id -> id == me.id);
            rooms.values().removeIf(x -> x.owner == me.id);
            return ok(null);
        }
        if (request.is("GET /api/user/settings")) {
            // A setting never stored reads as true.
            return ok(obj("notificationChat", me.settings.getOrDefault("notificationChat", true),
                    "notificationRelationshipRequest", me.settings.getOrDefault("notificationRelationshipRequest", true),
                    "notificationOther", me.settings.getOrDefault("notificationOther", true)));
        }
        if (request.is("POST /api/user/settings")) {
            // Each field is stored with parseBoolean, so only "true" in any case stores true and
            // any other value stores false.
            form.forEach((key, value) -> me.settings.put(key, Boolean.parseBoolean(value)));
            return ok(null);
        }
        if (request.is("POST /api/referral")) {
            User referrer = byUsername(form.get("username"));
            // An unknown user or oneself gives 406 and a referral already used gives 423; the user
            // can redeem one referral, and both the user and the referrer get the award.
            if (referrer == null || referrer == me) return err(406, "No user with that username");
            if (me.referralUsed) return err(423, "Referral limit reached");
            me.referralUsed = true;
            me.primary += price("referralAwardUserTokens");
            referrer.primary += price("referralAwardUserTokens");
            return ok(null);
        }
        if (request.is("POST /api/feedback") || request.is("POST /api/users/*/report")) {
            // Feedback has no * part, so segments is empty and obj leaves "user" out; a report
            // records the reported id.
            reports.add(obj("from", me.id, "user", request.segments.isEmpty() ? null : request.id(0), "form", form));
            return ok(null);
        }
        if (request.is("GET /api/users/*")) {
            User other = users.get(request.id(0));
            // Rendered with the caller as viewer, so the match numbers are included.
            return other == null ? err(404, "User not found") : ok(user(other, me));
        }

        // images
        if (request.is("POST /api/user/profile-image") || request.is("POST /api/user/kiss-image")
                || request.is("POST /api/user/album") || request.is("POST /api/messages/*/image")) {
            // All four upload endpoints check the file before storing anything.
            if (!isImage(request.file)) return err(406, "Not a photo of at least 32 pixels a side");
            String alias = store(request.file);
            // The kiss image is kept apart from the album.
            if (request.path.endsWith("/kiss-image")) {
                me.kissImage = alias;
                return ok(null);
            }
            // A chat image is stored, then sent as an IMAGE message to the user in the path.
            if (request.path.endsWith("/image")) return send(me, request.id(0), null, url(alias));
            if (request.path.endsWith("/profile-image")) {
                // A new profile image takes the old avatar's place in the album, then is added
                // like any other album upload.
                me.album.remove(me.avatar);
                me.avatar = alias;
            }
            me.album.add(alias);
            return ok(album(me, alias));
        }
        if (request.is("GET /api/user/album")) return ok(array(me.album.stream().map(a -> album(me, a)).toList()));
        if (request.is("POST /api/user/album/*/profile")) {
            if (!me.album.contains(request.segments.get(0))) return err(404, "Image not found");
            me.avatar = request.segments.get(0);
            // The reply is a bare JSON string holding the new avatar URL.
            return ok(new JsonPrimitive(url(me.avatar)));
        }
        if (request.is("DELETE /api/user/album/*")) {
            if (!me.album.remove(request.segments.get(0))) return err(404, "Image not found");
            // Deleting the current avatar leaves the user with no avatar.
            if (request.segments.get(0).equals(me.avatar)) me.avatar = null;
            return ok(null);
        }

        // lists and configuration
        if (request.is("GET /api/radius")) return ok(data.get("radius"));
        if (request.is("GET /api/configuration")) return ok(data.get("configuration"));
        if (request.is("GET /api/configuration/call")) return ok(obj("iceServers", data.get("iceServers")));
        if (request.is("POST /api/push-token")) {
            me.pushToken = form.get("token");
            return ok(null);
        }
        if (request.is("POST /api/push-token/remove")) {
            // Only the current token is removed, so a stale token sent from another device leaves
            // a newer one in place.
            if (Objects.equals(me.pushToken, form.get("token"))) me.pushToken = null;
            return ok(null);
        }

        // chat
        if (request.is("GET /api/messages")) {
            // after and before are exclusive bounds on the message id and default to all messages.
            // Messages whose sender or receiver was deleted are left out, because message() needs
            // both users.
            long after = request.query.get("after") == null ? 0 : Long.parseLong(request.query.get("after"));
            long before = request.query.get("before") == null ? Long.MAX_VALUE : Long.parseLong(request.query.get("before"));
            return ok(array(messages.stream().filter(m -> (m.from == me.id || m.to == me.id) && m.id > after && m.id < before
                    && users.containsKey(m.from) && users.containsKey(m.to)).map(this::message).toList()));
        }
        if (request.is("POST /api/messages/*")) return send(me, request.id(0), form.get("content"), null);
        if (request.is("DELETE /api/message/*")) {
            // Only the sender can delete a message; someone else's message gives the same 404 as
            // an unknown id.
            return messages.removeIf(m -> m.id == request.id(0) && m.from == me.id) ? ok(null) : err(404, "Message not found");
        }
        if (request.is("DELETE /api/conversations/*")) {
            Conversation conversation = conversation(me.id, request.id(0));
            if (conversation == null) return err(404, "Conversation not found");
            // The conversation with the user in the path is matched in either order, and all its
            // messages are removed with it.
            conversations.remove(conversation);
            messages.removeIf(m -> m.conversation == conversation);
            return ok(null);
        }
        if (request.is("POST /api/users/*/block")) {
            if (!users.containsKey(request.id(0))) return err(404, "User not found");
            // The block is stored one way, but fits and send check both directions.
            me.blocked.add(request.id(0));
            return ok(null);
        }
        if (request.is("GET /api/chat-suggestions/*")) {
            User other = users.get(request.id(0));
            // An unknown user gives 400 here, while the availability endpoint answers false.
            if (other == null) return err(400, "User not found");
            // Available only while the caller has sent nothing in the conversation beyond the
            // CONNECTION notice.
            if (!suggestionsAvailable(me, other)) return err(406, "Chat suggestions are only for the start of a conversation");
            String language = str(me.profile, "chatSuggestionLanguage");
            // The language is set through POST /api/chat-suggestions/language; with no language,
            // or no lines for it, the answer is 406.
            JsonArray lines = language == null ? null : data.getAsJsonObject("chatSuggestions").getAsJsonArray(language);
            if (lines == null) return err(406, "There are no chat suggestions in this language");
            JsonArray suggestions = new JsonArray();
            int sign = sunOf(other);
            for (JsonElement line : lines) {
                // {name} becomes the other user's name ("null" when unset), and {sign} becomes the
                // sun sign in title case ("LEO" becomes "Leo"), or "star" when the birth date is
                // unknown.
                suggestions.add(obj("content", line.getAsString().replace("{name}", String.valueOf(str(other.profile, "name")))
                        .replace("{sign}", sign < 0 ? "star" : SIGNS[sign].charAt(0) + SIGNS[sign].substring(1).toLowerCase())));
            }
            return ok(suggestions);
        }
        if (request.is("GET /api/chat-suggestions/*/availability")) {
            User other = users.get(request.id(0));
            return ok(obj("available", other != null && suggestionsAvailable(me, other)));
        }
        if (request.is("POST /api/chat-suggestions/language")) {
            me.profile.addProperty("chatSuggestionLanguage", form.get("language"));
            return ok(null);
        }

        // Kiss Time and kisses
        if (request.is("GET /api/recommendations")) {
            // Takes users in signup order, keeps the first 15 by default that pass fits, and sends
            // each with both match numbers.
            return ok(array(users.values().stream().filter(o -> fits(me, o)).limit(request.number("limit", 15))
                    .map(o -> pair(me, o)).toList()));
        }
        if (request.is("GET /api/questions")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement question : data.getAsJsonArray("questions")) {
                // Lists questions of the requested type that the caller has not answered yet; the
                // type is removed from a copy, so the fixed data keeps it.
                if (str(question, "type").equals(request.query.get("type"))
                        && !me.answers.containsKey(question.getAsJsonObject().get("id").getAsLong())) {
                    JsonObject json = question.getAsJsonObject().deepCopy();
                    json.remove("type");
                    list.add(json);
                }
            }
            return ok(array(list));
        }
        if (request.is("POST /api/questions/*/answer")) {
            for (JsonElement question : data.getAsJsonArray("questions")) {
                // answerId must belong to the question; answering again replaces the earlier
                // answer.
                if (question.getAsJsonObject().get("id").getAsLong() == request.id(0)
                        && question.getAsJsonObject().getAsJsonArray("answers").asList().stream()
                                .anyMatch(a -> str(a, "id").equals(form.get("answerId")))) {
                    me.answers.put(request.id(0), form.get("answerId"));
                    return ok(null);
                }
            }
            return err(400, "No such question or answer");
        }
        if (request.is("POST /api/kisses/undo-ignore")) {
            // If the last passed user was deleted, the answer is 404; the charge comes before pop,
            // so a failed charge keeps the entry for another try.
            if (me.passed.isEmpty() || !users.containsKey(me.passed.peek())) return err(404, "Nothing to undo");
            if (!charge(me, price("undoIgnoredRelationshipPrice"))) return err(406, "Not enough tokens");
            return ok(pair(me, users.get(me.passed.pop())));
        }
        if (request.is("POST /api/kisses/*") || request.is("POST /api/kisses/*/no")) {
            User other = users.get(request.id(0));
            if (other == null) return err(404, "User not found");
            // A kiss and a pass each use a daily swipe; a refused swipe changes nothing.
            if (!swipe(me)) return err(423, "No more swipes today");
            if (request.path.endsWith("/no")) {
                me.passed.push(other.id);
            } else {
                Kiss kiss = new Kiss();
                kiss.from = me.id;
                kiss.to = other.id;
                kisses.add(kiss);
                // Only kisses count toward the bonus: with a threshold of 5, the fifth kiss adds
                // one secondary token and resets the count to 0.
                if (++me.actions >= limit("secondaryTokensActionThreshold")) {
                    me.actions = 0;
                    me.secondary++;
                }
            }
            return ok(null);
        }
        if (request.is("POST /api/kisses/*/accept") || request.is("POST /api/kisses/*/ignore")) {
            // The earliest pending kiss from the user in the path to the caller.
            Kiss kiss = kisses.stream().filter(x -> x.from == request.id(0) && x.to == me.id && x.state.equals("PENDING"))
                    .findFirst().orElse(null);
            if (kiss == null || !users.containsKey(kiss.from)) return err(404, "No such kiss");
            boolean accept = request.path.endsWith("/accept");
            kiss.state = accept ? "ACCEPTED" : "IGNORED";
            // Accepting opens one conversation per pair, with a CONNECTION message from the
            // acceptor to the sender of the kiss; ignoring only changes the state.
            if (accept && conversation(me.id, kiss.from) == null) {
                Conversation conversation = new Conversation(UUID.randomUUID().toString(), kiss.from, me.id);
                conversations.add(conversation);
                messages.add(new Message(++sequence, conversation, me.id, kiss.from,
                        str(me.profile, "name") + " and " + str(users.get(kiss.from).profile, "name") + " are connected",
                        null, "CONNECTION", now()));
            }
            return ok(null);
        }
        // Newest first, pending only and paged; sent lists receivers, and received lists senders.
        if (request.is("GET /api/kisses/sent")) return ok(page(kissItems(me, k -> k.from == me.id, true), request));
        if (request.is("GET /api/kisses/received")) return ok(page(kissItems(me, k -> k.to == me.id, false), request));

        // astrology
        if (request.is("POST /api/comparisons")) {
            Comparison comparison = new Comparison();
            boolean mine = form.get("firstBirthDate") == null; // "my info": the first person is the logged-in user
            // Without firstBirthDate the caller's own birth date is used; if that is unset, sun
            // throws and the answer is 400.
            LocalDate firstDate = mine ? birth(me) : LocalDate.parse(form.get("firstBirthDate")), secondDate;
            String firstTime = mine ? str(me.profile, "birthTime") : form.get("firstBirthTime"),
                    secondTime = form.get("secondBirthTime");
            comparison.firstName = mine ? str(me.profile, "name") : form.get("firstName");
            comparison.firstSign = sun(firstDate);
            int price = price("astrologicalComparisonStandardPrice");
            // A celebrity brings its own name and date but no birth time, so its moon is computed
            // at 12:00, and the celebrity price applies.
            if (form.get("secondCelebrityId") != null) {
                JsonObject celebrity = find(celebrities, "id", form.get("secondCelebrityId"));
                if (celebrity == null) return err(404, "Celebrity not found");
                comparison.secondName = str(celebrity, "name");
                secondDate = LocalDate.parse(str(celebrity, "birthDate"));
                secondTime = null;
                price = price("astrologicalComparisonCelebrityPrice");
            } else {
                comparison.secondName = form.get("secondName");
                secondDate = LocalDate.parse(form.get("secondBirthDate"));
            }
            comparison.secondSign = sun(secondDate);
            // The sun counts twice and the moon once: sun 95 and moon 70 give (190 + 70) / 3 = 86
            // by integer division.
            comparison.percentage = (2 * match(comparison.firstSign, comparison.secondSign)
                    + match(moon(firstDate, firstTime), moon(secondDate, secondTime))) / 3;
            // The charge comes after all parsing, so a bad request costs nothing, and an id is
            // used only once the charge succeeds.
            if (!charge(me, price)) return err(406, "Not enough tokens");
            comparison.id = ++sequence;
            comparison.owner = me.id;
            comparisons.put(comparison.id, comparison);
            // the answer comes before the result: percentage 0 until it is fetched again
            JsonObject computing = comparison(comparison);
            computing.addProperty("percentage", 0);
            return ok(computing);
        }
        if (request.is("GET /api/comparisons/*") || request.is("POST /api/comparisons/*/unlock")) {
            Comparison comparison = comparisons.get(request.id(0));
            if (comparison == null || comparison.owner != me.id) return err(404, "Comparison not found");
            if (request.method.equals("GET")) return ok(comparison(comparison));
            // Unlocking is charged once; unlocking a saved comparison again is free.
            if (!comparison.saved
                    && !charge(me, price("astrologicalComparisonUnlockPrice"))) return err(406, "Not enough tokens");
            comparison.saved = true;
            return ok(null);
        }
        if (request.is("GET /api/comparisons")) {
            List<JsonObject> list = new ArrayList<>();
            comparisons.values().forEach(c -> {
                // Each saved comparison goes to the front, so the newest comes first.
                if (c.owner == me.id && c.saved) list.add(0, comparison(c));
            });
            return ok(page(list, request));
        }
        if (request.is("GET /api/celebrities")) {
            String query = request.query.getOrDefault("query", "").toLowerCase();
            // Case-insensitive substring match on the name, paged.
            return ok(page(celebrities.asList().stream().filter(c -> str(c, "name").toLowerCase().contains(query))
                    .map(JsonElement::getAsJsonObject).toList(), request));
        }
        if (request.is("GET /api/places")) {
            String query = request.query.getOrDefault("query", "").toLowerCase();
            // Case-insensitive prefix match, at most 10 places, not paged.
            return ok(array(places.asList().stream().filter(p -> str(p, "name").toLowerCase().startsWith(query)).limit(10)
                    .map(JsonElement::getAsJsonObject).toList()));
        }
        if (request.is("GET /api/astro/sign"))
                return ok(new JsonPrimitive(SIGNS[sun(LocalDate.parse(request.query.get("birthDate")))]));
        // 404 until the caller has bought a chart.
        if (request.is("GET /api/charts/short-term")) return me.chart == null ? err(404, "No short-term chart bought")
                : ok(me.chart);
        if (request.is("POST /api/charts/short-term")) {
            LocalDate birthDate = birth(me), today = LocalDate.now(ZoneOffset.UTC);
            // A birth date is required, and the charge comes after that check.
            if (birthDate == null) return err(400, "Birth data missing");
            if (!charge(me, price("astrologicalChartShortTermPrice"))) return err(406, "Not enough tokens");
            JsonObject json = user(me, null);
            JsonArray phrases = data.getAsJsonArray("chartPhrases");
            // The sign fields come from user(), which adds them only once a city is set, and the
            // ascendant only with a birth time. The phrase index changes daily: sun 4, moon 7, day
            // 100 and 20 phrases give (124 + 7 + 100) % 20 = 11.
            String text = "Your forecast for " + today + ": Sun in " + str(json, "astrologicalSunSign")
                    + ", Moon in " + str(json, "astrologicalMoonSign")
                    + (json.has("astrologicalAscendantSign") ? ", Ascendant in " + str(json, "astrologicalAscendantSign") : "")
                    + ". " + phrases.get((sun(birthDate) * 31 + moon(birthDate, str(me.profile, "birthTime"))
                            + today.getDayOfYear()) % phrases.size()).getAsString();
            // Replaces any earlier chart; its id comes from sequence.
            me.chart = obj("id", ++sequence, "date", now(), "description", text);
            // the description is still being written: it comes with the next fetch
            return ok(obj("id", sequence, "date", str(me.chart, "date")));
        }

        // audio rooms
        if (request.is("GET /api/rooms/languages")) return ok(data.get("roomLanguages"));
        if (request.is("GET /api/rooms")) {
            // search is a case-insensitive substring of the room name; since is an HH:mm cutoff on
            // liveTime.
            String search = request.query.getOrDefault("search", "").toLowerCase(), cutoff = request.query.get("since");
            // a cutoff later than the time of day now is yesterday's: every room of today comes after it
            String since = cutoff != null && cutoff.compareTo(now().substring(11, 16)) > 0 ? null : cutoff;
            // The caller's own rooms come first (false sorts before true), then rooms by liveTime
            // text, which for HH:mm is time order.
            return ok(page(rooms.values().stream()
                    .filter(x -> x.name.toLowerCase().contains(search) && (since == null || x.liveTime.compareTo(since) >= 0))
                    .sorted(Comparator.comparing((Room x) -> x.owner != me.id).thenComparing(x -> x.liveTime))
                    .map(this::room).toList(), request));
        }
        if (request.is("POST /api/rooms")) {
            JsonObject language = find(data.getAsJsonArray("roomLanguages"), "id", form.get("languageId"));
            // A known languageId, a non-blank name and a liveTime are all required.
            if (language == null || form.get("name") == null || form.get("name").isBlank()
                    || form.get("liveTime") == null) return err(400, "Name and language are required");
            // One room per owner.
            if (rooms.values().stream().anyMatch(x -> x.owner == me.id)) return err(406, "You already have a room");
            Room room = new Room();
            room.id = ++sequence;
            room.owner = me.id;
            room.name = form.get("name");
            room.language = language;
            // Parsed only to reject a malformed liveTime with a 400 before the room exists.
            minutes(form.get("liveTime"));
            room.liveTime = form.get("liveTime");
            // The token is the socket.io room name that clients join.
            room.token = "room-" + UUID.randomUUID();
            rooms.put(room.id, room);
            return ok(null);
        }
        if (request.is("DELETE /api/rooms/*") || request.is("POST /api/rooms/*/time")
                || request.is("DELETE /api/rooms/*/members/*")) {
            // The three owner actions share the lookup and owner check; the method and the number
            // of * parts choose the action.
            Room room = rooms.get(request.id(0));
            if (room == null) return err(404, "Room not found");
            if (room.owner != me.id) return err(403, "Only the owner can change the room");
            if (request.method.equals("POST")) {
                minutes(form.get("liveTime"));
                room.liveTime = form.get("liveTime");
            } else if (request.segments.size() == 1) {
                rooms.remove(room.id);
                // ROOM_DELETED goes out while the clients are still in the room; the client list
                // is copied because leave removes clients from it.
                io.getRoomOperations(room.token).sendEvent("ROOM_DELETED");
                new ArrayList<>(io.getRoomOperations(room.token).getClients()).forEach(c -> leave(c, room.token));
            } else {
                // exclude=true bans the user for good; otherwise the user is only removed and may
                // join again.
                boolean forever = Boolean.parseBoolean(request.query.get("exclude"));
                if (forever) room.banned.add(request.id(1));
                for (SocketIOClient client : new ArrayList<>(io.getRoomOperations(room.token).getClients())) {
                    // Each socket of that user in the room is removed; USER_BANNED is broadcast
                    // before leave, so the removed client gets it too.
                    if (Objects.equals(sockets.get(sid(client)), request.id(1))) {
                        io.getRoomOperations(room.token).sendEvent("USER_BANNED",
                                Map.of("userId", request.id(1), "forever", forever, "socketId", sid(client)));
                        leave(client, room.token);
                    }
                }
            }
            return ok(null);
        }
        if (request.is("POST /api/rooms/*/join")) {
            Room room = rooms.get(request.id(0));
            if (room == null) return err(404, "Room not found");
            if (room.banned.contains(me.id)) return err(403, "You are banned from this room");
            // Binds the socket id sent in the form to the caller, for members and kicks; entering
            // the socket.io room goes through join.
            sockets.put(form.get("socketId"), me.id);
            return ok(null);
        }
        if (request.is("GET /api/rooms/*/members")) {
            Room room = rooms.get(request.id(0));
            // Members are rendered with the caller as viewer.
            return room == null ? err(404, "Room not found") : ok(array(members(room).stream().map(u -> user(u, me)).toList()));
        }

        // tokens and purchases
        if (request.is("GET /api/tokens/products")) return ok(data.get("tokenProducts"));
        if (request.is("POST /api/purchases")) {
            // The product's alias must equal productId, and a purchase token is required.
            JsonObject product = find(data.getAsJsonArray("tokenProducts"), "alias", form.get("productId"));
            if (product == null || form.get("purchaseToken") == null) return err(400, "Unknown product");
            // the store must hold the token as bought for that product (the Play Billing stand-in)
            if (!BillingClient.holdsPurchase(form.get("productId"), form.get("purchaseToken")))
                    return err(400, "Purchase not found");
            // Set.add is true only for a new token, so only the first redemption credits; a repeat
            // still answers 200.
            if (purchases.add(form.get("purchaseToken"))) me.primary += product.get("amount").getAsInt();
            return ok(null);
        }
        // Any path not matched above ends here, with its method and path in the message.
        return err(404, "No such endpoint: " + request.method + " " + request.path);
    }

    /** Grant "google": code "google:<email>"; grant "msisdn": username phone, password "firebase:<phone>". */
    Reply login(Request request) {
        Map<String, String> form = request.form;
        // For the msisdn grant, the phone number arrives as the username.
        String phone = form.get("username"), login;
        if ("google".equals(form.get("grant_type"))
                && form.getOrDefault("code", "").startsWith("google:")) login = form.get("code");
        else if ("msisdn".equals(form.get("grant_type")) && phone != null
                && ("firebase:" + phone).equals(form.get("password"))) login = "msisdn:" + phone;
        else return err(400, "invalid_grant");
        // A known login finds its user; an unknown one creates a user with a new id, signupTokens
        // primary tokens and an empty profile, so newUser is true.
        User user = users.values().stream().filter(x -> login.equals(x.login)).findFirst().orElse(null);
        if (user == null) {
            user = new User();
            user.id = ++sequence;
            user.login = login;
            user.primary = limit("signupTokens");
            users.put(user.id, user);
        }
        // Each login issues a fresh random token.
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id);
        // The flags come from the state: no gender means registration is pending, and no birthDate
        // or avatar means those steps are pending.
        return ok(obj("accessToken", token, "userId", user.id, "newUser", !user.profile.has("gender"),
                "birthDataMissing", !user.profile.has("birthDate"), "profileImageMissing", user.avatar == null,
                "referralAvailable", !user.referralUsed));
    }

    Reply send(User me, long to, String content, String imageUrl) {
        User other = users.get(to);
        // Checks in order: unknown user gives 400, not connected gives 406, a block in either
        // direction gives 406, and no text and no image gives 400.
        if (other == null) return err(400, "User not found");
        Conversation conversation = conversation(me.id, to);
        if (conversation == null) return err(406, "You are not connected with " + str(other.profile, "name"));
        if (me.blocked.contains(to) || other.blocked.contains(me.id))
                return err(406, str(other.profile, "name") + " is not available");
        if ((content == null || content.isBlank()) && imageUrl == null) return err(400, "Empty message");
        Message message = new Message(++sequence, conversation, me.id, to, content, imageUrl,
                imageUrl == null ? "TEXT" : "IMAGE", stamp(conversation));
        messages.add(message);
        JsonObject json = message(message);
        // Broadcast to the socket.io room "chat:<token>" as Java maps made by plain, and also
        // returned as the REST reply.
        io.getRoomOperations("chat:" + conversation.token).sendEvent("CHAT_MESSAGE", plain(json));
        return ok(json);
    }

    /** Now, or a second after the conversation's last message: the app orders messages by their date, in whole seconds. */
    String stamp(Conversation conversation) {
        // The latest date in this conversation, or "" when it has none, which any now() exceeds.
        String now = now(), last = messages.stream().filter(m -> m.conversation == conversation).map(Message::date)
                .max(String::compareTo).orElse("");
        // If the last message is stamped 10:00:05 and the time is still 10:00:05, the new message
        // gets 10:00:06, so dates stay strictly increasing.
        return now.compareTo(last) > 0 ? now : LocalDateTime.parse(last, ISO).plusSeconds(1).format(ISO);
    }

    boolean suggestionsAvailable(User me, User other) {
        Conversation conversation = conversation(me.id, other.id);
        // The CONNECTION notice is sent in the acceptor's name, so it is excluded here.
        return conversation != null && messages.stream()
                .noneMatch(m -> m.conversation == conversation && m.from == me.id && !m.type.equals("CONNECTION"));
    }

    List<User> members(Room room) {
        // The set counts a user with two sockets once; sockets not bound by the join endpoint are
        // skipped, and a null io gives an empty list.
        Set<User> members = new LinkedHashSet<>();
        if (io != null) {
            for (SocketIOClient client : io.getRoomOperations(room.token).getClients()) {
                User user = users.get(sockets.get(sid(client)));
                if (user != null) members.add(user);
            }
        }
        return new ArrayList<>(members);
    }

    static Object plain(JsonElement json) {
        try {
            // The Gson text is parsed back by Jackson into a Map; an IOException is rethrown
            // unchecked.
            return new ObjectMapper().readValue(GSON.toJson(json), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- socket.io: chat relay, call signalling and audio rooms on one namespace ----

    static String sid(SocketIOClient client) {
        // The session id as a string, used as the key of sockets and joined.
        return client.getSessionId().toString();
    }

    synchronized void join(SocketIOClient client, String room) {
        // Audio rooms are the room names that equal a room token; other rooms, such as chat rooms,
        // have no member cap.
        boolean audio = rooms.values().stream().anyMatch(x -> x.token.equals(room));
        // A full audio room answers maxReached, and the client does not join.
        if (audio && io.getRoomOperations(room).getClients().size() >= limit("roomMaxMembers")) {
            client.sendEvent("maxReached");
            return;
        }
        client.joinRoom(room);
        // Recorded so that leave and disconnect can notify this room later.
        joined.computeIfAbsent(sid(client), k -> new HashSet<>()).add(room);
        client.sendEvent("joined");
        // other_joined goes to everyone in the room except the joiner.
        io.getRoomOperations(room).sendEvent("other_joined", client, Map.of("sckid", sid(client)));
    }

    synchronized void leave(SocketIOClient client, String room) {
        client.leaveRoom(room);
        // The notice goes out only when the room was recorded for this socket, so leaving twice or
        // leaving a room never joined sends nothing.
        if (joined.getOrDefault(sid(client), Set.of()).remove(room)) {
            io.getRoomOperations(room).sendEvent("other_leaved", Map.of("sckid", sid(client)));
        }
    }

    synchronized void disconnect(SocketIOClient client) {
        // Each room this socket joined hears other_leaved, with the leaving client excluded.
        for (String room : joined.getOrDefault(sid(client), Set.of())) {
            io.getRoomOperations(room).sendEvent("other_leaved", client, Map.of("sckid", sid(client)));
        }
        // Drops both the room record and the user binding of this socket.
        joined.remove(sid(client));
        sockets.remove(sid(client));
    }

    /** client_event {event, room, data}: "members" is answered, "dm" goes to data.dst, the rest is relayed to the others. */
    synchronized void clientEvent(SocketIOClient client, Map<?, ?> message) {
        String event = String.valueOf(message.get("event")), room = String.valueOf(message.get("room"));
        if (event.equals("members")) {
            // Answers with the number of sockets in the room.
            client.sendEvent("members", Map.of("members", io.getRoomOperations(room).getClients().size()));
        } else if (event.equals("dm") && message.get("data") instanceof Map<?, ?> data) {
            for (SocketIOClient other : io.getRoomOperations(room).getClients()) {
                // Sends the message only to the socket in that room whose id equals data.dst,
                // tagged with the sender's id.
                if (sid(other).equals(data.get("dst"))) other.sendEvent("dm", Map.of("from", sid(client), "data", data));
            }
        } else {
            // Any other event is relayed as a whole to the room, with the sender excluded.
            io.getRoomOperations(room).sendEvent(event, client, message);
        }
    }
}
