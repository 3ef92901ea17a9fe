/*
 * Robolectric tests that drive RoomActivity against a live server, with scripted socket.io Peer
 * clients acting as the other people in the room. Each test logs users in, creates a room over
 * REST, opens the activity through openRoom, and then alternates peer actions with UI taps. The
 * waits check both the activity's member list and what each Peer has recorded. Peer keeps every
 * event name in order, the latest JSON payload per event, and every dm, so tests can inspect the
 * call signalling the app sent. tap and find search the open windows from the topmost down, and
 * RoomsTest reuses them.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import hub.mtel.kissmatch.domain.AccessToken;
import io.socket.client.IO;
import io.socket.client.Socket;

public class RoomTest extends AppTestCase {

    /**
     * Runs before each test so openRoom finds RECORD_AUDIO granted; the permission test revokes it
     * afterwards.
     */
    @Before
    public void allowMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Minimal SDP with one audio section, used both as a peer's answer to the app's offer and as a
     * peer's own offer.
     */
    static final String PEER_SDP = "v=0\r\ns=-\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:peer peer-audio\r\n";

    @Test
    public void ownerSeesMemberJoinConnectsReportsAndBansThem() throws Exception {
        // The tests rely on the last login being the app's user: here Alice, the owner, is the app
        // and Bob is played by a Peer.
        AccessToken bob = login("bob@example.com", "Bob");
        AccessToken alice = login("alice@example.com", "Alice");
        JsonObject room = createRoom(alice, "Evening talk");
        ActivityController<RoomActivity> screen = openRoom(room, true);
        RecyclerView list = screen.get().findViewById(R.id.room_members_list);
        // One row means the list shows only the app's own user.
        await(() -> list.getAdapter().getItemCount() == 1);

        Peer member = new Peer(server.address());
        enter(member, bob, room);
        await(() -> list.getAdapter().getItemCount() == 2);
        // the app offers a connection to the newcomer and sends its ICE candidates
        await(() -> member.dm("call-offer") != null && member.dm("new-ice") != null);
        // The dm's "from" is the app's socket id, which the answer needs as its dst.
        String appSocketId = member.dm("call-offer").getString("from");
        // The offer is nested twice: the outer data is the envelope Peer.send also builds (type,
        // dst, data), and the inner data is the session description.
        assertTrue(member.dm("call-offer").getJSONObject("data").getJSONObject("data").getString("sdp").contains("m=audio"));
        member.send(room, appSocketId, "call-offer-answer", new JSONObject(Map.of("type", "answer", "sdp", PEER_SDP)));

        // The first "Report user" tap hits the member menu, the second hits the dialog's button
        // with the same text, because tap searches the topmost window first.
        tap("Bob");
        tap("Report user");
        ((EditText) find(R.id.dialog_input)).setText("Shouting");
        tap("Report user");
        await(() -> shows(screen.get(), "Thanks, we received your report"));

        tap("Bob");
        tap("Ban");
        // Checks the confirmation text before the second "Ban" tap, which lands on the dialog's
        // button rather than the menu item.
        assertTrue(shows(null, "Ban Bob from this room for good?"));
        tap("Ban");
        await(() -> member.events.contains("USER_BANNED") && list.getAdapter().getItemCount() == 1 && shows(screen.get(), "Bob was banned"));
        // The server's member list confirms the ban as well as the screen does.
        JsonArray members = JsonParser.parseString(http("GET", "api/rooms/" + room.get("id") + "/members", alice.getAccessToken(), null)).getAsJsonArray();
        assertEquals(1, members.size());

        // the microphone muted in the room is unmuted when the room closes
        screen.get().findViewById(R.id.room_mute).performClick();
        // Advances the main looper clock by 300 ms so work posted on leaving runs before
        // isFinishing is checked.
        tap("Leave");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(screen.get().isFinishing());
        AudioManager audio = (AudioManager) screen.get().getSystemService(Context.AUDIO_SERVICE);
        // The mute set in the room is still active after Leave; only destroying the activity
        // releases it.
        assertTrue(audio.isMicrophoneMute());
        screen.pause().stop().destroy();
        assertFalse(audio.isMicrophoneMute());
        // Reconnection is off, so the closed socket stays gone.
        member.socket.close();
    }

    @Test
    public void aMemberSeesOthersLeaveAndIsToldOfTheirOwnBan() throws Exception {
        // Bob logs in last, so the app is Bob and Alice's Peer owns the room.
        AccessToken alice = login("alice@example.com", "Alice");
        AccessToken bob = login("bob@example.com", "Bob");
        JsonObject room = createRoom(alice, "Morning talk");
        Peer owner = new Peer(server.address());
        enter(owner, alice, room);

        ActivityController<RoomActivity> screen = openRoom(room, false);
        RecyclerView list = screen.get().findViewById(R.id.room_members_list);
        // Two rows are the owner Peer and the app; one other_joined means the Peer saw the app
        // arrive.
        await(() -> list.getAdapter().getItemCount() == 2 && owner.count("other_joined") == 1);
        // an offer from a member already in the room is answered
        String appSocketId = owner.last.get("other_joined").getString("sckid");
        owner.send(room, appSocketId, "call-offer", new JSONObject(Map.of("type", "offer", "sdp", PEER_SDP)));
        await(() -> owner.dm("call-offer-answer") != null);

        // Leaving over the socket alone must drop the owner's row.
        owner.socket.emit("leave", new JSONObject(Map.of("room", room.get("token").getAsString())));
        await(() -> list.getAdapter().getItemCount() == 1);

        // The owner's REST removal with exclude=true reaches the app as a ban notice.
        http("DELETE", "api/rooms/" + room.get("id") + "/members/" + bob.getUserId() + "?exclude=true", alice.getAccessToken(), null);
        await(() -> shows(null, "You were banned from this room"));
        tap("OK");
        assertTrue(screen.get().isFinishing());
        // A ban finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        owner.socket.close();
    }

    @Test
    public void aDeletedOrFullRoomClosesTheScreen() throws Exception {
        AccessToken alice = login("alice@example.com", "Alice");
        AccessToken bob = login("bob@example.com", "Bob");
        JsonObject room = createRoom(alice, "Night talk");
        ActivityController<RoomActivity> screen = openRoom(room, false);
        // Waits until the server lists Bob, so the deletion happens after the app has joined.
        await(() -> http("GET", "api/rooms/" + room.get("id") + "/members", alice.getAccessToken(), null).contains("Bob"));
        http("DELETE", "api/rooms/" + room.get("id"), alice.getAccessToken(), null);
        await(() -> shows(null, "This room was closed"));
        tap("OK");
        assertTrue(screen.get().isFinishing());

        JsonObject full = createRoom(bob, "Full house");
        // Eight socket-only joins, without the REST join, fill the room so the app's join is
        // refused.
        for (int i = 0; i < 8; i++) {
            new Peer(server.address()).join(full.get("token").getAsString());
        }
        ActivityController<RoomActivity> second = openRoom(full, true);
        await(() -> shows(null, "This room is full"));
        tap("OK");
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void theRoomAsksForTheMicrophoneAndRejoinsAfterAPause() throws Exception {
        AccessToken alice = login("alice@example.com", "Alice");
        JsonObject room = createRoom(alice, "Quiet talk");
        Peer owner = new Peer(server.address());
        enter(owner, alice, room);
        // Revokes the permission granted in allowMicrophone, so the activity must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<RoomActivity> screen = openRoom(room, false);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // No permission prompt is shown in Robolectric, so the granted result is delivered
        // directly.
        screen.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> owner.count("other_joined") == 1);
        // Pausing makes the app leave (other_leaved) and resuming makes it join again, hence the
        // second other_joined.
        screen.pause();
        await(() -> owner.count("other_leaved") == 1);
        screen.resume();
        await(() -> owner.count("other_joined") == 2);
        owner.socket.close();
    }

    // ---- helpers ----

    JsonObject createRoom(AccessToken owner, String name) {
        // Creates the room, then looks it up by name in the owner's list; with duplicate names the
        // first match wins.
        http("POST", "api/rooms", owner.getAccessToken(), form("name", name, "languageId", "1", "liveTime", "20:00"));
        for (var r : JsonParser.parseString(http("GET", "api/rooms", owner.getAccessToken(), null)).getAsJsonArray()) {
            if (r.getAsJsonObject().get("name").getAsString().equals(name)) return r.getAsJsonObject();
        }
        throw new AssertionError("no room " + name);
    }

    /** The peer joins the audio room as the user: the REST join binds its socket to the user, then the socket joins. */
    void enter(Peer peer, AccessToken user, JsonObject room) {
        // peer.socket.id() exists here because the Peer constructor waits until it is connected.
        http("POST", "api/rooms/" + room.get("id") + "/join", user.getAccessToken(), form("socketId", peer.socket.id()));
        peer.join(room.get("token").getAsString());
    }

    /** Opens the room as the Rooms tab does, with the microphone allowed unless a test denied it. */
    static ActivityController<RoomActivity> openRoom(JsonObject room, boolean owner) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class)
                .putExtra("id", room.get("id").getAsLong())
                .putExtra("token", room.get("token").getAsString())
                .putExtra("name", room.get("name").getAsString())
                .putExtra("owner", owner);
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(RoomActivity.class, intent).setup();
    }

    /** Taps what shows the text in the topmost window that has it: a button, a row or a menu item. */
    static void tap(String text) {
        // Idles first so dialogs and menus posted earlier are attached as windows before
        // searching.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The last window is the topmost, so text in a dialog wins over the same text beneath it.
        for (int w = windows.size() - 1; w >= 0; w--) {
            if (tapIn(windows.get(w), text)) {
                // Idles again so the click's effects run before the caller continues.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    static boolean tapIn(View view, String text) {
        // List items such as menu entries match when the item's string value equals the text
        // exactly.
        if (view instanceof AdapterView<?> list) {
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
                    return list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                }
            }
        }
        // Labels match ignoring case, and only while shown, so hidden views with the same text are
        // skipped.
        if (view instanceof TextView t && t.getText().toString().equalsIgnoreCase(text) && view.isShown()) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View parent) target = parent;
            return target.performClick();
        }
        if (view instanceof ViewGroup group) {
            // Children are tried last first, so views drawn on top win.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (tapIn(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The view with the id in the topmost window that has it. */
    static View find(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int w = windows.size() - 1; w >= 0; w--) {
            // Returns null when no window has the id, which lets callers wait for a dialog to
            // close.
            if (windows.get(w).findViewById(id) != null) return windows.get(w).findViewById(id);
        }
        return null;
    }

    /** A scripted socket.io client of the stand-in server playing the other side; it records what it gets. */
    static final class Peer {
        final Socket socket;
        /**
         * Every event name in arrival order, including events that carry no JSON payload.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Only the latest JSON payload per event; earlier ones are overwritten.
         */
        final Map<String, JSONObject> last = new ConcurrentHashMap<>();
        /**
         * Every dm payload in arrival order, searched by dm(type).
         */
        final List<JSONObject> dms = new CopyOnWriteArrayList<>();

        Peer(String address) throws Exception {
            IO.Options options = new IO.Options();
            // Websocket only and no reconnection, so a closed socket stays closed and event counts
            // are not inflated by rejoins.
            options.transports = new String[] {"websocket"};
            options.reconnection = false;
            socket = IO.socket("http://" + address + "/", options);
            // Listeners are registered before connect, so no early event is missed.
            for (String event : new String[] {"joined", "other_joined", "other_leaved", "dm", "USER_BANNED", "ROOM_DELETED", "maxReached",
                    "call-invite", "call-answer", "call-offer", "call-offer-answer", "new-ice", "call-hangup"}) {
                socket.on(event, args -> {
                    // A non-JSON argument is still counted in events but never stored in last or
                    // dms.
                    if (args.length > 0 && args[0] instanceof JSONObject json) {
                        last.put(event, json);
                        if (event.equals("dm")) dms.add(json);
                    }
                    events.add(event);
                });
            }
            socket.connect();
            // Waits for the connection so socket.id() is available to enter.
            await(socket::connected);
        }

        void join(String room) {
            socket.emit("join", new JSONObject(Map.of("room", room)));
            // Waits until any "joined" event has been recorded for this socket.
            await(() -> events.contains("joined"));
        }

        void send(JsonObject room, String to, String type, JSONObject data) {
            // Wraps the payload as a dm envelope for the room token, addressed to the socket id in
            // dst.
            socket.emit("client_event", new JSONObject(Map.of("event", "dm", "room", room.get("token").getAsString(),
                    "data", new JSONObject(Map.of("type", type, "dst", to, "data", data)))));
        }

        JSONObject dm(String type) {
            for (JSONObject dm : dms) {
                // Returns the first dm whose inner type matches, or null until one arrives, which
                // is what await polls on.
                if (dm.optJSONObject("data") != null && type.equals(dm.optJSONObject("data").optString("type"))) return dm;
            }
            return null;
        }

        long count(String event) {
            // Counts occurrences, which tells a first join from a rejoin.
            return events.stream().filter(event::equals).count();
        }
    }
}
