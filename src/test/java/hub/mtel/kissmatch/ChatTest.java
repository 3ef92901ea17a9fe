/*
 * Tests ChatActivity from Ana's side, with Bob played through bobSays HTTP calls and, for live
 * events, a Socket.IO client. chatTab is given the messages the chat starts with, and openChat
 * opens it from the Chat tab. Checks read the adapter count, where position 0 is the newest
 * message, and the server's message list is read back to confirm what was sent, kept or deleted.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import app.tutorial.TutorialManager;
import db.SessionStore;
import hub.mtel.kissmatch.domain.ChatMessage;
import hub.mtel.kissmatch.domain.Conversation;
import io.realm.Realm;
import io.socket.client.IO;
import io.socket.client.Socket;

public class ChatTest extends ChatTestCase {

    @Test
    public void chatShowsMessagesAndSendsTextAndKiss() {
        ChatActivity chat = openChat(chatTab("Hi Ana", "How are you?"));
        RecyclerView list = messages(chat);
        assertEquals("Bob", text(chat, R.id.chat_toolbar_text));
        // The adapter holds one more item than there are messages: two starting messages give 3.
        await(() -> shown(chat) == 3);
        View newest = list.getLayoutManager().findViewByPosition(0);
        assertEquals("How are you?", text(newest, R.id.chat_message_text));
        // Position 0 is the newest message yet sits lower on screen, so the list is laid out from
        // the bottom up.
        assertTrue(newest.getTop() > list.getLayoutManager().findViewByPosition(1).getTop());

        // A tap with the input still empty sends nothing: the count only reaches 4 after the text
        // below goes out.
        chat.findViewById(R.id.chat_send_message).performClick();
        input(chat).setText("Fine, and you?");
        chat.findViewById(R.id.chat_send_message).performClick();
        await(() -> shown(chat) == 4);
        chat.findViewById(R.id.chat_send_kiss).performClick();
        await(() -> shown(chat) == 5);
        // The kiss button sends a fixed text as a message, shown as the newest item, and leaves
        // the input empty.
        assertEquals("\uD83D\uDC8B", text(list.getLayoutManager().findViewByPosition(0), R.id.chat_message_text));
        assertEquals("", input(chat).getText().toString());
        String seen = bobSays("GET", "api/messages");
        assertTrue(seen.contains("Fine, and you?") && seen.contains("\uD83D\uDC8B"));
        // split yields one more part than there are separators, so 6 parts mean five "content"
        // keys in the server's answer.
        assertEquals(6, seen.split("\"content\"").length);
    }

    @Test
    public void refusedMessagesShowTheServersWordOrStayLocal() {
        ChatActivity chat = openChat(chatTab("Hi Ana"));
        // Bob blocks Ana through the API first, so the next send is refused.
        bobSays("POST", "api/users/" + ana.getUserId() + "/block");
        input(chat).setText("Hello?");
        chat.findViewById(R.id.chat_send_message).performClick();
        await(() -> shows(chat, "Bob is not available"));
        // A refused message stays in the input so it can be sent again.
        assertEquals("Hello?", input(chat).getText().toString());

        // With Bob's account deleted, the same text sent again ends up as a local row instead of
        // an error.
        http("DELETE", "api/user", bob.getAccessToken(), null);
        chat.findViewById(R.id.chat_send_message).performClick();
        await(() -> shown(chat) == 3);
        ChatMessage kept = Realm.getDefaultInstance().where(ChatMessage.class).equalTo("fromMe", true).findFirst();
        assertEquals("Hello?", kept.getText());
        assertTrue(kept.getId().startsWith("nu-"));
    }

    @Test
    public void photosFromCameraAndGalleryOpenFullScreen() throws Exception {
        ChatActivity chat = openChat(chatTab("Send a photo"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chat.findViewById(R.id.chat_take_photo).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        // No camera runs: the test writes a JPEG where the chat told the camera to save, then
        // reports success with no data, as a camera app does.
        Files.write(new File(chat.imageUri.getPath()).toPath(), jpeg());
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        await(() -> shown(chat) == 3);

        File picked = new File(chat.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg());
        chat.findViewById(R.id.chat_upload_photo).performClick();
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The gallery's answer is the picked file's URI in the result data.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> shown(chat) == 4);
        // Three parts mean two "IMAGE" entries on the server, one per photo.
        assertEquals(3, bobSays("GET", "api/messages").split("\"IMAGE\"").length);

        View image = messages(chat).getLayoutManager().findViewByPosition(0).findViewById(R.id.chat_message_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        Intent full = nextStarted();
        assertEquals(PhotoFullScreenActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getStringExtra("url").contains("/images/"));
    }

    @Test
    public void partnersMessageArrivesLiveAndOwnOneIsDeleted() throws Exception {
        ChatActivity chat = openChat(chatTab());
        // The chat room is the conversation's token with a chat: prefix.
        String room = "chat:" + Realm.getDefaultInstance().where(Conversation.class).findFirst().getToken();
        IO.Options options = new IO.Options();
        // Websocket only, so the client does not start with polling.
        options.transports = new String[]{"websocket"};
        Socket bobsPhone = IO.socket("http://" + server.address() + "/", options);
        // join is sent on every connect, so a reconnect joins the room again.
        bobsPhone.on("connect", args -> bobsPhone.emit("join", new JSONObject(Map.of("room", room))));
        bobsPhone.connect();
        try {
            // both in the room: the call buttons come on
            await(() -> chat.findViewById(R.id.chat_call_audio).isEnabled());
            bobSays("POST", "api/messages/" + ana.getUserId(), "content", "Are you there?");
            // Bob's message posted over HTTP arrives live: with no starting messages the count
            // goes from 1 to 2.
            await(() -> shown(chat) == 2);
        } finally {
            // Disconnecting in finally keeps the socket from outliving a failed test.
            bobsPhone.disconnect();
        }
        View live = messages(chat).getLayoutManager().findViewByPosition(0);
        assertEquals("Are you there?", text(live, R.id.chat_message_text));
        live.findViewById(R.id.chat_message_avatar).performClick();
        Intent profile = nextStarted();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.getUserId(), profile.getLongExtra("userId", -1));

        input(chat).setText("Oops");
        chat.findViewById(R.id.chat_send_message).performClick();
        await(() -> shown(chat) == 3);
        // A long press on your own newest message opens a menu whose first item deletes it.
        messages(chat).getLayoutManager().findViewByPosition(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        await(() -> shown(chat) == 2);
        assertFalse(bobSays("GET", "api/messages").contains("Oops"));
    }

    @Test
    public void settingsPanelMutesReportsAndDeletes() {
        ChatActivity chat = openChat(chatTab("Hi Ana"));
        View panel = chat.findViewById(R.id.chat_setting_container);
        // Tapping the toolbar title opens the settings panel.
        chat.findViewById(R.id.chat_toolbar_text).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        TextView mute = chat.findViewById(R.id.chat_mute);
        mute.performClick();
        assertTrue(SessionStore.isChatMuted(bob.getUserId()));
        // While muted, the button's label reads unmute.
        assertEquals(chat.getString(R.string.action_unmute), mute.getText().toString());
        mute.performClick();
        assertFalse(SessionStore.isChatMuted(bob.getUserId()));

        chat.findViewById(R.id.chat_report_content).performClick();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.dialog_input)).setText("Rude words");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> chat.getString(R.string.user_report_success).equals(ShadowToast.getTextOfLatestToast()));

        // The panel is opened again before deleting.
        chat.findViewById(R.id.chat_toolbar_text).performClick();
        chat.findViewById(R.id.chat_delete).performClick();
        await(chat::isFinishing);
        assertEquals(0, Realm.getDefaultInstance().where(ChatMessage.class).findAll().size());
        assertEquals("[]", bobSays("GET", "api/messages"));
    }

    @Test
    public void suggestionsWithOnceOnlyHelpAskLanguageFirst() throws Exception {
        // The private static instance is cleared by reflection, so the next use of TutorialManager
        // builds a fresh one.
        Field tutorials = TutorialManager.class.getDeclaredField("instance");
        tutorials.setAccessible(true);
        tutorials.set(null, null); // a new install
        MainActivity main = chatTab();
        ChatActivity first = openChat(main);
        await(() -> first.findViewById(R.id.chat_suggestion).getVisibility() == View.VISIBLE);
        // A second of looper time lets the help overlay, which comes up after a delay, appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View help = first.getWindow().getDecorView().findViewById(R.id.tutorial_container);
        assertEquals(View.VISIBLE, help.getVisibility());
        // A touch at (1, 1) on the overlay dismisses it; another second lets its removal run,
        // after which it has no parent.
        help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(help.getParent());
        first.findViewById(R.id.chat_back).performClick();
        close(first);
        // the next time only the button shows
        ChatActivity chat = openChat(main);
        await(() -> chat.findViewById(R.id.chat_suggestion).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Second chat: the help overlay is not in the window at all.
        assertNull(chat.getWindow().getDecorView().findViewById(R.id.tutorial_container));

        chat.findViewById(R.id.chat_suggestion).performClick();
        AlertDialog languages = latestDialog();
        ((Spinner) languages.findViewById(R.id.chat_suggestion_lang_spinner)).setSelection(1);
        // Picking a language in the spinner opens the suggestions dialog; latestDialog waits for a
        // dialog other than the language one.
        AlertDialog suggestions = latestDialog(languages);
        ViewGroup lines = suggestions.findViewById(R.id.chat_suggestions);
        assertEquals("Hi Bob! A Aries like you must have a story to tell.", ((TextView) lines.getChildAt(0)).getText().toString());
        ((Spinner) suggestions.findViewById(R.id.chat_suggestions_lang_spinner)).setSelection(2);
        // Changing the language inside the suggestions dialog opens a new dialog with Spanish
        // lines.
        AlertDialog spanish = latestDialog(suggestions);
        ((ViewGroup) spanish.findViewById(R.id.chat_suggestions)).getChildAt(1).performClick();
        // Tapping the second line copies it into the input, and the chosen language is remembered
        // in SessionStore.
        assertEquals("¿Qué te hizo sonreír hoy, Bob?", input(chat).getText().toString());
        assertEquals("es", SessionStore.getChatSuggestionLanguage());

        chat.findViewById(R.id.chat_send_message).performClick();
        await(() -> shown(chat) == 2);
        // Once the conversation has a message, the button refuses with a notice.
        chat.findViewById(R.id.chat_suggestion).performClick();
        await(() -> shows(chat, "Chat suggestions are only for the start of a conversation"));
    }

    private static int shown(ChatActivity chat) {
        // Counts adapter items, so it includes the extra item beside the messages.
        return messages(chat).getAdapter().getItemCount();
    }

    private static EditText input(ChatActivity chat) {
        return chat.findViewById(R.id.chat_input);
    }

    private static AlertDialog latestDialog(AlertDialog... previous) {
        // Waits for a showing AlertDialog that is not previous[0]; with no argument any showing
        // one counts, so an older dialog still open would be accepted.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog latest && latest.isShowing() && (previous.length == 0 || latest != previous[0]));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
