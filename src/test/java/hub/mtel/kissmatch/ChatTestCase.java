/*
 * Base class for chat tests. It builds Ana and her partners on the server, then drives
 * MainActivity and ChatActivity through Robolectric. Every screen that launch or openChatTab opens
 * goes to the front of screens, so closeScreens tears them down newest first after each test, and
 * close takes out one that the test finished itself. chatTab must run before bobSays, which reads
 * bob.
 */
package hub.mtel.kissmatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import db.SessionStore;
import hub.mtel.kissmatch.domain.AccessToken;

/** Ana, the app's user, kisses men who accept (Bob, the partner of most tests): they share a conversation on the server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ChatTestCase extends AppTestCase {

    /**
     * Both stay null until chatTab, or a subclass test, sets them; bobSays dereferences bob.
     */
    protected AccessToken ana, bob;
    /**
     * Kept newest first, because every screen is inserted at index 0.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Screens left open would follow the next test's database. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /** Android destroys a finished screen. */
    protected void close(Activity finished) {
        // The destroy call sits inside the predicate so that only the matching controller is torn
        // down, in the same pass that removes it; that keeps closeScreens from destroying it a
        // second time.
        screens.removeIf(screen -> screen.get() == finished && screen.pause().stop().destroy() != null);
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume before the test touches it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        return screen.get();
    }

    /** Connects Ana and Bob, Bob writes the messages, and the app opens its Chat tab. */
    protected MainActivity chatTab(String... bobWrites) {
        ana = login("ana@example.com", "Ana");
        bob = connect("bob@example.com", "Bob", bobWrites);
        return openChatTab();
    }

    /** Ana kisses a new man, who accepts and writes the messages. */
    protected AccessToken connect(String email, String name, String... writes) {
        AccessToken partner = login(email, name, "gender", "MALE", "birthDate", "1990-04-02");
        // The partner's login left his session stored, so Ana's is saved back first; the app API
        // then sends the kiss as Ana.
        SessionStore.saveLogin(ana);
        call(App.getApi().sendKiss(partner.getUserId()));
        // The accept goes out as a raw request with the partner's token, since the app's session
        // belongs to Ana.
        http("POST", "api/kisses/" + ana.getUserId() + "/accept", partner.getAccessToken(), form());
        for (String text : writes) {
            // Each message is a separate POST in the given order, so the last text written becomes
            // the conversation's newest message.
            http("POST", "api/messages/" + ana.getUserId(), partner.getAccessToken(), form("content", text));
        }
        return partner;
    }

    /** The app starts, shows its tabs once it has the user, and its Chat tab is tapped. */
    protected MainActivity openChatTab() {
        ActivityController<MainActivity> app = openMain();
        screens.add(0, app);
        MainActivity main = app.get();
        main.findViewById(R.id.nav_chat).performClick();
        // The list is null until the Chat tab's view exists, so both conditions are awaited.
        await(() -> rows(main) != null && rows(main).getChildCount() > 0);
        return main;
    }

    /** Opens the chat with Bob from the Chat tab, as a tap on his row does. */
    protected ChatActivity openChat(MainActivity main) {
        rows(main).getChildAt(0).findViewById(R.id.conversation_container).performClick();
        // performClick only records the intent, and launch builds the activity from it.
        ChatActivity chat = launch(ChatActivity.class, nextStarted());
        await(() -> messages(chat).getChildCount() > 0);
        return chat;
    }

    /** A request from Bob's phone. */
    protected String bobSays(String method, String path, String... form) {
        // Only POST sends a form body; for other methods the form arguments are ignored and the
        // body is null.
        return http(method, path, bob.getAccessToken(), method.equals("POST") ? form(form) : null);
    }

    protected static RecyclerView rows(MainActivity main) {
        return main.findViewById(R.id.conversation_list);
    }

    protected static RecyclerView messages(ChatActivity chat) {
        return chat.findViewById(R.id.chat_message_list);
    }

    protected static Intent nextStarted() {
        // Pops the next recorded start intent, so each call sees a different intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
