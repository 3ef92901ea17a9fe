/*
 * Tests the Chat tab's conversation list against a live server and Realm. The tests cover row
 * contents and order, the badge that clears when a chat is read, switching between the rooms and
 * chats tabs, and the block and delete actions that a swipe or long press reveals behind a dialog.
 * After a block, the list is shown to redraw from a message written straight into Realm.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import hub.mtel.kissmatch.domain.ChatMessage;
import io.realm.Realm;

public class ConversationsTest extends ChatTestCase {

    @Test
    public void chatTabListsConversationsAndOpensThem() {
        ana = login("ana@example.com", "Ana");
        connect("carl@example.com", "Carl", "Hey");
        bob = connect("bob@example.com", "Bob", "Hi Ana", "How are you?");
        MainActivity main = openChatTab();
        // Carl was connected first and Bob last, so two rows are expected, with Bob on top.
        await(() -> rows(main).getChildCount() == 2);
        // newest first
        View bobRow = rows(main).getChildAt(0), carlRow = rows(main).getChildAt(1);
        assertEquals("Carl", text(carlRow, R.id.conversation_user));
        assertEquals("Hey", text(carlRow, R.id.conversation_message));
        // The count is one more than the messages written in connect: Carl wrote one and shows 2,
        // Bob wrote two and shows 3.
        assertEquals("2", text(carlRow, R.id.conversation_count));
        assertEquals("Bob", text(bobRow, R.id.conversation_user));
        assertEquals("How are you?", text(bobRow, R.id.conversation_message));
        assertEquals("3", text(bobRow, R.id.conversation_count));
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.conversation_astro_sign).getVisibility());

        bobRow.findViewById(R.id.conversation_image).performClick();
        Intent profile = nextStarted();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.getUserId(), profile.getLongExtra("userId", -1));

        // opening the chat marks its messages read, and the badge goes
        openChat(main);
        // The badge is hidden as INVISIBLE, not GONE.
        await(() -> rows(main).getChildAt(0).findViewById(R.id.conversation_count).getVisibility() == View.INVISIBLE);
        assertEquals("2", text(rows(main).getChildAt(1), R.id.conversation_count));
        // Only Carl's two messages stay unread, since only Bob's chat was opened.
        assertEquals(2, Realm.getDefaultInstance().where(ChatMessage.class).equalTo("read", false).findAll().size());

        // The rooms tab removes the conversation list from the view tree, and going back to chats
        // rebuilds it, so its rows are awaited again.
        main.findViewById(R.id.rooms_tab).performClick();
        await(() -> main.findViewById(R.id.rooms_list) != null);
        assertNull(main.findViewById(R.id.conversation_list));
        main.findViewById(R.id.chats_tab).performClick();
        await(() -> rows(main) != null && rows(main).getChildCount() == 2);
        assertFalse(main.findViewById(R.id.rooms_tab).isSelected());
    }

    @Test
    public void swipeOrLongPressRevealsBlockAndDeleteBehindAConfirm() {
        MainActivity main = chatTab("Hi Ana");
        swipeLeft(rows(main), rows(main).getChildAt(0));
        // the row is drawn again, revealed
        View row = rows(main).getChildAt(0);
        assertTrue(row.findViewById(R.id.conversation_action_delete).isClickable());
        row.findViewById(R.id.conversation_action_delete).performClick();
        // Cancelling the delete dialog leaves the single row in place.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // a tap hides the actions again
        row.findViewById(R.id.conversation_container).performClick();
        assertFalse(row.findViewById(R.id.conversation_action_block).isClickable());
        assertEquals(1, rows(main).getChildCount());

        // A long press reveals the same actions that the swipe did.
        row.findViewById(R.id.conversation_container).performLongClick();
        row.findViewById(R.id.conversation_action_block).performClick();
        // Confirming the block empties the list and Realm, and the server then refuses Bob's
        // messages.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> rows(main).getChildCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.conversation_empty).getVisibility());
        assertEquals(0, Realm.getDefaultInstance().where(ChatMessage.class).findAll().size());
        assertTrue(bobSays("POST", "api/messages/" + ana.getUserId(), "content", "?").contains("not available"));

        // a message without a date from someone not yet among the conversations takes the freed row
        ChatMessage message = new ChatMessage();
        message.setId("unknown");
        message.setUserId(999);
        Realm.getDefaultInstance().executeTransaction(realm -> realm.insertOrUpdate(message));
        await(() -> rows(main).getChildCount() == 1);
        // With no known user and no date, both texts are empty.
        assertEquals("", text(rows(main).getChildAt(0), R.id.conversation_user));
        assertEquals("", text(rows(main).getChildAt(0), R.id.conversation_date));
    }

    private static void swipeLeft(RecyclerView list, View row) {
        // The swipe runs along the row's vertical centre.
        float y = row.getY() + row.getHeight() / 2f;
        // Eleven events 10 ms apart: DOWN at the list's full width when i is 0, MOVE for i from 1
        // to 9 (i = 5 is at half the width, at 50 ms), and UP at x = 0 when i is 10.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, list.getWidth() * (1 - i / 10f), y, 0));
        }
        // Idling the main looper for a second lets the row's settle animation finish before it is
        // read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static AlertDialog dialog() {
        // Waits for a dialog, then assumes the latest one is an AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
