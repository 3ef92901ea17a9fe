/*
 * Runs a chat call between two users inside one app process. openChats opens Ana's chat from the
 * Chat tab and a second chat screen that plays Bob's side, both in the same chat room, and a
 * RoomTest.Peer joins that room to count signalling events. openCall checks the intent a chat
 * starts, pauses that chat and opens the call screen. Every call screen is kept in calls so the
 * @After method can take all screens down, since their sockets would otherwise live on into the
 * next test.
 */
package hub.mtel.kissmatch;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hub.mtel.kissmatch.domain.Conversation;
import io.realm.Realm;

/** Ana's and Bob's phones are two app screens: Ana's chat with Bob, and Bob's chat with Ana. */
public class CallTest extends ChatTestCase {

    /**
     * Controllers rather than activities, so tests can pause, resume and destroy the chats.
     */
    ActivityController<ChatActivity> anaChat, bobChat;
    /**
     * Joins after both screens and counts each event name that goes through the room.
     */
    RoomTest.Peer wire;
    /**
     * Every call screen opened, in order; a test that closes one itself removes it first so
     * closeCallsAndChats does not destroy it twice.
     */
    final List<ActivityController<CallActivity>> calls = new ArrayList<>();

    @Test
    public void aVideoCallFromTheChatRingsIsAnsweredConnectsAndHangsUpOnBothSides() throws Exception {
        openChats();
        anaChat.get().findViewById(R.id.chat_call_video).performClick();
        // A video call asks for the camera and the microphone together, camera first, before any
        // call screen opens.
        assertArrayEquals(new String[] {CAMERA, RECORD_AUDIO}, shadowOf(anaChat.get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        // Robolectric does not answer a permission request on its own, so the test grants both
        // permissions and hands the chat the result with request code 1.
        anaChat.get().onRequestPermissionsResult(1, new String[] {CAMERA, RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        CallActivity caller = openCall(anaChat, true, true);
        await(() -> shows(bobChat.get(), "Video call from Ana"));
        // While an invite is ringing, the callee's own call buttons are off.
        assertFalse(bobChat.get().findViewById(R.id.chat_call_video).isEnabled());

        bobChat.get().findViewById(R.id.chat_call_answer).performClick();
        CallActivity callee = openCall(bobChat, false, true);
        // Both call timers running means both sides connected, and at least 8 new-ice events show
        // candidates went through the room before the counts below are read.
        await(() -> started(caller) && started(callee) && wire.count("new-ice") >= 8);
        // Each handshake step travels exactly once: invite, answer, then the media offer and its
        // answer.
        for (String event : new String[] {"call-invite", "call-answer", "call-offer", "call-offer-answer"}) {
            assertEquals(event, 1, wire.count(event));
        }

        AudioManager audio = (AudioManager) caller.getSystemService(Context.AUDIO_SERVICE);
        caller.findViewById(R.id.call_mute).performClick();
        assertTrue(audio.isMicrophoneMute() && caller.findViewById(R.id.call_mute).isActivated());
        caller.findViewById(R.id.call_speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn() || caller.findViewById(R.id.call_speaker).isActivated());
        caller.findViewById(R.id.call_camera_toggle).performClick();
        // The camera side is read from the private frontCamera field because no view shows it;
        // false after one switch means the back camera.
        assertFalse(ReflectionHelpers.<Boolean>getField(caller, "frontCamera"));

        callee.findViewById(R.id.call_hangup).performClick();
        await(caller::isFinishing);
        // The callee's screen may finish after a short delay, so 300 ms of looper time run before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(callee.isFinishing());
        // the microphone muted in the call is unmuted when the call screen closes
        close(calls.remove(0));
        assertFalse(audio.isMicrophoneMute());
    }

    @Test
    public void aDeclinedOrUnansweredCallEndsTheCallersScreen() throws Exception {
        // Granted before the tap so the audio call starts without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        openChats();
        anaChat.get().findViewById(R.id.chat_call_audio).performClick();
        CallActivity declined = openCall(anaChat, true, false);
        await(() -> shows(bobChat.get(), "Call from Ana"));
        bobChat.get().findViewById(R.id.chat_call_decline).performClick();
        // Declining turns the callee's call buttons back on at once, without waiting for the
        // caller.
        assertTrue(bobChat.get().findViewById(R.id.chat_call_audio).isEnabled());
        await(declined::isFinishing);
        close(calls.remove(0));
        // openCall paused the chat; it is resumed so the second tap acts on a foreground screen.
        anaChat.resume();
        long rang = System.currentTimeMillis();
        anaChat.get().findViewById(R.id.chat_call_audio).performClick();
        CallActivity unanswered = openCall(anaChat, true, false);
        // Two invites in all, one per call, show the second ring went out before the wait begins.
        await(() -> wire.count("call-invite") == 2);
        // the caller gives up after 30 seconds of ringing and tells the other side
        while (!unanswered.isFinishing() && System.currentTimeMillis() - rang < 40_000) {
            // Looper time and wall time advance together by 100 ms each round, so about 400 rounds
            // cover the 40-second limit, and a 30-second timer fires near round 300 on either
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(unanswered.isFinishing());
        // More than 29 seconds of real time shows the caller did not give up early.
        assertTrue(System.currentTimeMillis() - rang > 29_000);
        // One hangup event per call: the declined one and the one given up.
        await(() -> wire.count("call-hangup") == 2);
        await(() -> bobChat.get().findViewById(R.id.chat_call_container).getVisibility() == View.GONE);
        assertTrue(bobChat.get().findViewById(R.id.chat_call_audio).isEnabled());
    }

    /** Ana opens her chat with Bob from the Chat tab; Bob's phone shows his chat with Ana; a scripted socket listens in. */
    void openChats() throws Exception {
        MainActivity main = chatTab("Hi Ana");
        RecyclerView list = main.findViewById(R.id.conversation_list);
        list.getChildAt(0).findViewById(R.id.conversation_container).performClick();
        anaChat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Both phones share one Realm here, so Bob's side of the conversation is a second row,
        // keyed by Ana's user id and carrying the token of Ana's conversation with Bob; the shared
        // token puts both screens into one chat room.
        Realm realm = Realm.getDefaultInstance();
        Conversation withAna = new Conversation();
        withAna.setUserId(ana.getUserId());
        withAna.setName("Ana");
        withAna.setToken(realm.where(Conversation.class).equalTo("userId", bob.getUserId()).findFirst().getToken());
        realm.executeTransaction(r -> r.insertOrUpdate(withAna));
        bobChat = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class).putExtra("userId", ana.getUserId())).setup();
        // the call buttons are enabled while the partner is in the chat
        await(() -> anaChat.get().findViewById(R.id.chat_call_video).isEnabled() && bobChat.get().findViewById(R.id.chat_call_audio).isEnabled());
        // The listening socket joins the same chat: room only after both screens are open.
        wire = new RoomTest.Peer(server.address());
        wire.join("chat:" + withAna.getToken());
    }

    /** The chat opens the call screen with the room, role and kind, and goes to the background. */
    CallActivity openCall(ActivityController<ChatActivity> chat, boolean caller, boolean video) {
        Intent intent = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the check
        // instead of passing.
        assertEquals(caller, intent.getBooleanExtra("isCaller", !caller));
        assertEquals(video, intent.getBooleanExtra("video", !video));
        // The chat is paused, as Android would pause it on opening a screen over it, before the
        // call screen is built.
        chat.pause();
        calls.add(Robolectric.buildActivity(CallActivity.class, intent).setup());
        return calls.get(calls.size() - 1).get();
    }

    /** The screens' sockets close with them; the chat's would otherwise reconnect to the next test's server. */
    @After
    public void closeCallsAndChats() {
        calls.forEach(CallTest::close);
        close(anaChat);
        close(bobChat);
        wire.socket.close();
    }

    static void close(ActivityController<? extends BaseActivity> screen) {
        // Only a resumed screen may be paused; screens that openCall already paused go straight to
        // stop and destroy, which keeps the lifecycle steps in order.
        if (screen.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) screen.pause();
        screen.stop().destroy();
    }

    static boolean started(Activity call) {
        // Reads the call timer's private mStarted flag by reflection; it turns true when the timer
        // is started.
        return ReflectionHelpers.<Boolean>getField(call.findViewById(R.id.call_timer), "mStarted");
    }
}
