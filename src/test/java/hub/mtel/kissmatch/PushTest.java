/*
 * Robolectric tests of push handling. Each data message is built as the push host would build it
 * and handed to a fresh PushMessagingService on a thread of its own. The tests check what is
 * stored in Realm and what is posted, as seen through the notification shadow. Chat notifications
 * use the sender's user id as the tag and id 2, and kiss notifications use id 3. connect sets up a
 * shared conversation, bobWrites posts through the server and returns the JSON that a chat push
 * carries, and push delivers it. The tests also cover silencing, replying from the notification
 * through ChatReplyService, and token registration through WorkManager's unique work.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import db.SessionStore;
import hub.mtel.kissmatch.domain.AccessToken;
import hub.mtel.kissmatch.domain.ChatMessage;
import hub.mtel.kissmatch.domain.Conversation;
import hub.mtel.kissmatch.push.PushMessagingService;
import hub.mtel.kissmatch.service.ChatReplyService;
import io.realm.Realm;

/** Pushes as the push host delivers them, replies from the notification, and push-token registration. */
public class PushTest extends AppTestCase {

    /**
     * Tokens of the two test accounts, filled by connect or by the test itself.
     */
    private AccessToken ana, bob;
    /**
     * Realm instance opened on the test thread; the assertions read what the service stored
     * through it.
     */
    private final Realm realm = Realm.getDefaultInstance();

    @Before
    public void noChatOpen() {
        // The field is static, so a chat left open by an earlier test would silence every chat
        // push; each test starts with no chat open.
        PushMessagingService.openChatUserId = -1; // as ChatActivity.onPause leaves it
    }

    /** Ana, the app's user, kissed Bob and he accepted: they share a conversation on the server. */
    private void connect() {
        bob = login("bob@example.com", "Bob");
        // The account that logs in last becomes the app's session, so the app's user is ana and
        // bob is the other side.
        ana = login("ana@example.com", "Ana");
        call(App.getApi().sendKiss(bob.getUserId()));
        // The acceptance is posted raw with bob's token, because the app's API acts only as ana.
        http("POST", "api/kisses/" + ana.getUserId() + "/accept", bob.getAccessToken(), form());
    }

    /** Bob writes to Ana: the server's answer is the chatMessage that the push carries. */
    private String bobWrites(String text) {
        return http("POST", "api/messages/" + ana.getUserId(), bob.getAccessToken(), form("content", text));
    }

    /** Hands a data message to the messaging service as the push host does: on a thread of its own. */
    private static void push(String... data) {
        // Arguments are read as key, value, key, value. An odd count runs past the array on data[i
        // + 1].
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        // onMessageReceived runs off the main thread, as the push host calls it. Joining through
        // await keeps the assertions from running before the service has stored and posted.
        Thread host = new Thread(() -> service.onMessageReceived(new RemoteMessage.Builder("kissmatch@fcm.googleapis.com").setData(map).build()));
        host.start();
        await(() -> !host.isAlive());
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    private static Notification shown(long tag, int id) {
        // Notifications are looked up by tag, the user id as a string, and by numeric id. The
        // lookup yields null once one is cancelled.
        return notifications().getNotification(String.valueOf(tag), id);
    }

    private static String text(Notification n, String key) {
        // A missing extra comes back as the text "null", not as Java null.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private int messages(boolean fromMe) {
        // Counts stored messages by direction: false means incoming, true means sent by the app's
        // user.
        return realm.where(ChatMessage.class).equalTo("fromMe", fromMe).findAll().size();
    }

    @Test
    public void chatPushIsStoredShownAndOpensTheChat() {
        connect();
        long bobId = bob.getUserId();
        push("action", "CHAT_MESSAGE_RECEIVED", "chatMessage", bobWrites("Hi Ana"));
        assertEquals("Bob", realm.where(Conversation.class).equalTo("userId", bobId).findFirst().getName());
        Notification n = shown(bobId, 2);
        assertEquals("chat", n.getChannelId());
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
        // The chat channel must exist with high importance, so chat pushes can appear as heads-up
        // notifications.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager().getNotificationChannel("chat").getImportance());
        assertEquals("Bob", text(n, Notification.EXTRA_TITLE));
        assertEquals("Hi Ana", text(n, Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon()); // posted again with Bob's photo

        push("action", "CHAT_MESSAGE_RECEIVED", "chatMessage", bobWrites("Are you there?"));
        n = shown(bobId, 2);
        // The second message updates the same tagged notification rather than adding one, and its
        // lines list both messages in arrival order.
        assertEquals(1, notifications().size());
        assertEquals(2, messages(false));
        assertArrayEquals(new CharSequence[]{"Hi Ana", "Are you there?"}, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        // a tap opens the chat over the main screen's chat tab
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), tap[0].getComponent().getClassName());
        assertEquals(R.id.nav_chat, tap[0].getIntExtra("tabId", -1));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, tap[1]).setup();
        assertEquals("Bob", text(chat.get(), R.id.chat_toolbar_text));
        // Opening the chat cancels its notification and marks every stored message read.
        assertNull(shown(bobId, 2));
        assertEquals(0, realm.where(ChatMessage.class).equalTo("read", false).findAll().size());
        // Pausing the chat resets openChatUserId, as the setup method expects.
        chat.pause();
    }

    @Test
    public void settingsMuteOpenChatAndLogoutSilencePushes() {
        connect();
        long bobId = bob.getUserId();
        // With all three notification switches off, no push of any kind is shown, yet the chat
        // message is still stored.
        SessionStore.setNotificationSettings(false, false, false);
        push("action", "CHAT_MESSAGE_RECEIVED", "chatMessage", bobWrites("chat off"));
        push("action", "RELATIONSHIP_REQUEST_RECEIVED", "user", "99", "message", "Someone kissed you");
        push("action", "NEWS", "message", "Audio rooms are open");
        assertEquals(0, notifications().size());
        assertEquals(1, messages(false)); // stored all the same

        SessionStore.setNotificationSettings(true, true, true);
        // Muting a single chat hides its pushes while storing continues: two incoming messages by
        // now.
        SessionStore.setChatMuted(bobId, true);
        push("action", "CHAT_MESSAGE_RECEIVED", "chatMessage", bobWrites("muted"));
        assertEquals(0, notifications().size());
        assertEquals(2, messages(false));

        // Without a session, the push is neither shown nor stored, so the count stays at 2.
        SessionStore.clear(); // logged out
        push("action", "CHAT_MESSAGE_RECEIVED", "chatMessage", bobWrites("logged out"));
        assertEquals(0, notifications().size());
        assertEquals(2, messages(false));

        SessionStore.saveLogin(ana);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", bobId)).setup();
        push("action", "CHAT_MESSAGE_RECEIVED", "chatMessage", bobWrites("chat open"));
        assertEquals(0, notifications().size());
        chat.pause();
    }

    @Test
    public void unreadableChatPushSyncsAndNotifiesEachUnmutedChat() {
        // cid logs in before connect, so ana, who logs in last, stays the app's user.
        AccessToken cid = login("cid@example.com", "Cid");
        connect();
        call(App.getApi().sendKiss(cid.getUserId()));
        http("POST", "api/kisses/" + ana.getUserId() + "/accept", cid.getAccessToken(), form());
        // These messages reach the server with no push delivered, so only a sync can bring them
        // in.
        bobWrites("Hi Ana");
        http("POST", "api/messages/" + ana.getUserId(), cid.getAccessToken(), form("content", "Hello"));
        SessionStore.setChatMuted(cid.getUserId(), true);

        // The chatMessage JSON lacks the fields of a real message, so the service syncs every chat
        // from the server instead. That brings two conversations and four incoming messages. Only
        // bob's chat is notified, because cid's is muted.
        push("action", "CHAT_MESSAGE_RECEIVED", "chatMessage", "{\"id\":\"7\",\"date\":\"yesterday\"}");
        assertEquals(2, realm.where(Conversation.class).findAll().size());
        assertEquals(4, messages(false)); // two "connected" notes and two messages
        assertArrayEquals(new CharSequence[]{"Bob and Ana are connected", "Hi Ana"},
                shown(bob.getUserId(), 2).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals(1, notifications().size());
    }

    @Test
    public void relationshipPushOpensKissesOrChatTab() {
        AccessToken cid = login("cid@example.com", "Cid");
        connect(); // Bob accepted Ana's kiss
        // cid kisses ana but is never accepted, unlike bob.
        http("POST", "api/kisses/" + ana.getUserId(), cid.getAccessToken(), form());

        push("action", "RELATIONSHIP_REQUEST_RECEIVED", "user", String.valueOf(cid.getUserId()), "message", "Cid sent you a kiss");
        Notification received = shown(cid.getUserId(), 3);
        assertEquals("default", received.getChannelId());
        assertEquals("Cid sent you a kiss", text(received, Notification.EXTRA_TEXT));
        // A received kiss uses the default channel and opens the kisses tab.
        assertEquals(R.id.nav_kisses, shadowOf(received.contentIntent).getSavedIntent().getIntExtra("tabId", -1));

        push("action", "RELATIONSHIP_REQUEST_ACCEPTED", "user", String.valueOf(bob.getUserId()), "message", "Bob kissed you back");
        Notification accepted = shown(bob.getUserId(), 3);
        assertEquals("Bob kissed you back", text(accepted, Notification.EXTRA_TEXT));
        // An accepted kiss opens the chat tab. Its push also syncs the chats, which is why bob's
        // conversation is stored.
        assertEquals(R.id.nav_chat, shadowOf(accepted.contentIntent).getSavedIntent().getIntExtra("tabId", -1));
        assertEquals("Bob", realm.where(Conversation.class).findFirst().getName()); // the chats were synced
        // Two notifications remain because their tags, cid's id and bob's id, differ.
        assertEquals(2, notifications().size());
    }

    @Test
    public void otherPushShowsNotificationThatOpensTheApp() {
        login("ana@example.com", "Ana");
        push("action", "NEWS", "message", "Audio rooms are open");
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("default", n.getChannelId());
        assertEquals("Audio rooms are open", text(n, Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    /** Types the text into the notification's reply field and sends it, as the system does. */
    private static void reply(Notification n, String text) {
        // The service is started from a copy of the reply action's saved intent, not from the
        // PendingIntent itself.
        Intent intent = new Intent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        Bundle typed = new Bundle();
        // The typed text goes under the remote input's own result key, which is where the service
        // reads it.
        typed.putCharSequence(n.actions[0].getRemoteInputs()[0].getResultKey(), text);
        RemoteInput.addResultsToIntent(n.actions[0].getRemoteInputs(), intent, typed);
        // The service is started directly with one command, as the system would start it.
        Robolectric.buildService(ChatReplyService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void replyFromTheNotificationIsSentStoredAndClearsIt() {
        connect();
        push("action", "CHAT_MESSAGE_RECEIVED", "chatMessage", bobWrites("Dinner tonight?"));
        reply(shown(bob.getUserId(), 2), "Yes!");
        // A successful reply cancels the notification. The reply is on the server, and it is
        // stored as sent and read.
        await(() -> shown(bob.getUserId(), 2) == null);
        assertTrue(http("GET", "api/messages", bob.getAccessToken(), null).contains("\"content\":\"Yes!\""));
        ChatMessage sent = realm.where(ChatMessage.class).equalTo("fromMe", true).findFirst();
        assertEquals("Yes!", sent.getText());
        assertTrue(sent.isRead());
    }

    @Test
    public void failedReplyPostsTheNotificationAgain() {
        connect();
        push("action", "CHAT_MESSAGE_RECEIVED", "chatMessage", bobWrites("Dinner tonight?"));
        Notification before = shown(bob.getUserId(), 2);
        // Once bob blocks ana, sending the reply fails.
        http("POST", "api/users/" + ana.getUserId() + "/block", bob.getAccessToken(), form());
        reply(before, "Yes!");
        // The notification is posted again as a new object, so the test compares identity.
        await(() -> shown(bob.getUserId(), 2) != before);
        Notification again = shown(bob.getUserId(), 2);
        assertEquals("Dinner tonight?", text(again, Notification.EXTRA_TEXT));
        // The reposted notification carries the original message and a fresh reply input, and
        // nothing is stored as sent.
        assertEquals("testReply", again.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals(0, messages(true));
    }

    /** The push token the server holds for the user (the stand-in's state: no endpoint reads it back). */
    private String serverPushToken(AccessToken user) {
        try {
            // Reads the token by reflection through the server's "backend" field, its "users" map
            // keyed by user id, and each user's "pushToken" field. Renamed fields fail the test
            // with an AssertionError.
            Object backend = field(server, "backend");
            return (String) field(((Map<?, ?>) field(backend, "users")).get(user.getUserId()), "pushToken");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static WorkInfo registration() {
        try {
            // Registration runs as the unique work "PushRegistrationWorker". Its first WorkInfo is
            // read through a blocking get on the future.
            return WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosForUniqueWork("PushRegistrationWorker").get().get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void newTokenOrMainScreenStartRegistersTheToken() {
        ana = login("ana@example.com", "Ana");
        // The token comes from FirebaseMessaging and is passed on as a new token would be.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken(token);
        await(() -> registration().getState().isFinished());
        assertEquals(token, serverPushToken(ana));

        // Removing the token on the server makes the next registration visible.
        http("POST", "api/push-token/remove", ana.getAccessToken(), form("token", token, "platform", "ANDROID"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting MainActivity asks for a permission under request code 123. Reporting it as
        // granted triggers registration again.
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> token.equals(serverPushToken(ana)));

        // a try that cannot reach the server is tried again
        App.setServerAddress("127.0.0.1:1");
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken(token);
        await(() -> registration().getRunAttemptCount() == 1 && registration().getState() != WorkInfo.State.RUNNING);
        assertEquals(WorkInfo.State.ENQUEUED, registration().getState());
    }
}
