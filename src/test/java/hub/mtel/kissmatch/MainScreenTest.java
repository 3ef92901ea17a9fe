/*
 * Drives the main screen under Robolectric against the server that AppTestCase's http and login
 * reach. Each test first builds server state (users, kisses, messages, usernames), then opens
 * MainActivity through main() and waits until the views and SessionStore reach the expected state.
 * Every screen opened is kept in the shared screens list and torn down after each test, so one
 * test can open several screens in turn and the next test still starts with none running. The
 * referral tests go through referralDialog and submit, which find the dialog by its input field,
 * type a username and press OK.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.chats.ChatAndRoomsFragment;
import app.chats.KissTimeFragment;
import app.chats.KissesFragment;
import app.chats.MatchesFragment;
import app.chats.ProfileFragment;
import db.SessionStore;
import hub.mtel.kissmatch.domain.AccessToken;
import hub.mtel.kissmatch.domain.AstroSign;
import hub.mtel.kissmatch.domain.ChatMessage;
import hub.mtel.kissmatch.domain.Conversation;
import io.realm.Realm;

/**
 * Robolectric's native graphics mode draws views with the real Android graphics stack instead of
 * its legacy shadows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTestCase {

    private static final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    /** A screen left open would take its last answers in the next test: a referral dialog, stored settings. */
    @After
    public void closeScreens() {
        // Pause, stop, destroy is the order Android itself uses, so each screen's teardown
        // callbacks run before the list is emptied.
        screens.forEach(screen -> screen.pause().stop().destroy());
        screens.clear();
    }

    /**
     * Builds MainActivity with the given intent, runs it through create, start and resume with
     * setup(), and returns only once the bottom navigation is visible, the state every test starts
     * checking from.
     */
    private static MainActivity main(Intent intent) {
        screens.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        // The controller just added is always the last element, so this is the screen opened by
        // this call.
        MainActivity main = screens.get(screens.size() - 1).get();
        await(() -> main.findViewById(R.id.navigation).getVisibility() == View.VISIBLE);
        return main;
    }

    private static Fragment shownTab(MainActivity main) {
        // The fragment now in the main container, which is what selecting a tab replaces.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private int tokens(AccessToken user) {
        // Reads primaryTokens from the server's own user answer, so the balance checked does not
        // depend on anything the app cached.
        return JsonParser.parseString(http("GET", "api/user", user.getAccessToken(), null)).getAsJsonObject().get("primaryTokens").getAsInt();
    }

    @Test
    public void afterLoginTheChatsAreStoredReadAndTheSettingsCached() {
        AccessToken bob = login("bob@example.com", "Bob");
        AccessToken ana = login("ana@example.com", "Ana");
        // Referral offer switched off, so no referral dialog opens over this screen.
        SessionStore.setReferralAvailable(false);
        // The logged-in user kisses the first user, who accepts and sends one message; the screen
        // then opens as the second user, the last one logged in.
        http("POST", "api/kisses/" + bob.getUserId(), ana.getAccessToken(), form());
        http("POST", "api/kisses/" + ana.getUserId() + "/accept", bob.getAccessToken(), form());
        http("POST", "api/messages/" + ana.getUserId(), bob.getAccessToken(), form("content", "Hi Ana"));

        // afterLogin is set as after a fresh login; the checks below expect that load to store the
        // chat with all its messages marked read.
        MainActivity main = main(new Intent().putExtra("afterLogin", true));
        Realm realm = Realm.getDefaultInstance();
        // the chats, the settings, the two configurations and the language come in separate answers
        await(() -> realm.where(ChatMessage.class).findAll().size() == 2 && SessionStore.getConfiguration() != null
                && SessionStore.getCallConfiguration() != null && !SessionStore.shouldLoadNotificationSettings()
                && App.getInstance().getLocale().toString().equals(SessionStore.getPushLanguage()));
        // One match gives one conversation, nothing is unread so the chat badge stays hidden, and
        // Kiss Time is the tab shown first.
        assertEquals(1, realm.where(Conversation.class).findAll().size());
        assertEquals(0, realm.where(ChatMessage.class).equalTo("read", Boolean.FALSE).findAll().size());
        assertEquals(View.GONE, main.findViewById(R.id.nav_chat_counter).getVisibility());
        assertTrue(shownTab(main) instanceof KissTimeFragment);
        assertEquals(AstroSign.GEMINI, SessionStore.getAstroSign());

        // A message sent after that first load stays unread, so a second screen opened without
        // afterLogin must show a badge of 1.
        http("POST", "api/messages/" + ana.getUserId(), bob.getAccessToken(), form("content", "Still there?"));
        TextView counter = main(new Intent()).findViewById(R.id.nav_chat_counter);
        await(() -> counter.getVisibility() == View.VISIBLE);
        assertEquals("1", counter.getText().toString());
    }

    @Test
    public void eachTabShowsItsFragmentAndTabIdOpensOne() {
        login("ana@example.com", "Ana");
        SessionStore.setReferralAvailable(false);
        // No sun sign needs to be fetched here, so only the tab handling is under test.
        SessionStore.setAstrologicalSunSign(AstroSign.GEMINI); // stored on an earlier start, as when a push opens a tab
        // tabId in the intent picks the tab shown at start, here the profile, which must also be
        // the selected item.
        MainActivity main = main(new Intent().putExtra("tabId", R.id.nav_profile));
        assertTrue(shownTab(main) instanceof ProfileFragment);
        assertTrue(main.findViewById(R.id.nav_profile).isSelected());
        // The arrays are read in parallel: clicking tabs[i] must bring up fragments[i] and leave
        // that tab selected; nav_main comes last and must bring back KissTimeFragment.
        int[] tabs = {R.id.nav_matches, R.id.nav_kisses, R.id.nav_chat, R.id.nav_main};
        Class<?>[] fragments = {MatchesFragment.class, KissesFragment.class, ChatAndRoomsFragment.class, KissTimeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            await(() -> true);
            assertEquals(fragments[i], shownTab(main).getClass());
            assertTrue(main.findViewById(tabs[i]).isSelected());
        }
    }

    @Test
    public void userWithBirthTimeButNoSunSignGetsItFromTheBirthDate() {
        // The extra login arguments set birthPlace to null, and no sun sign is stored before the
        // screen opens, so the GEMINI checked afterwards comes from the screen's own start-up.
        login("ana@example.com", "Ana", "birthPlace", null);
        SessionStore.setReferralAvailable(false);
        main(new Intent());
        assertEquals(AstroSign.GEMINI, SessionStore.getAstroSign());
    }

    @Test
    public void referralDialogReportsUnknownAndUsedNamesCreditsOnceAndCanBeGivenUp() {
        AccessToken bob = login("bob@example.com", "Bob");
        // The first user takes the username bob, the name the referral will use.
        http("POST", "api/user/username", bob.getAccessToken(), form("username", "bob"));
        AccessToken ana = login("ana@example.com", "Ana");
        // Unlike the other tests the referral offer is left on, and the screen is expected to open
        // the dialog by itself.
        MainActivity main = main(new Intent());
        Dialog dialog = referralDialog();
        // A blank name keeps the dialog open; an unknown one shows the not-found text inside the
        // dialog's own view tree.
        submit(dialog, "");
        assertTrue(dialog.isShowing());
        submit(dialog, "nobody");
        await(() -> showsText(dialog.getWindow().getDecorView(), main.getString(R.string.friend_referral_username_not_found)));
        // A known name closes the dialog, shows the success text for 5 tokens and lifts the
        // balance from 10 to 15, after which the offer is marked used in SessionStore.
        submit(dialog, "bob");
        await(() -> !dialog.isShowing());
        await(() -> shows(main, main.getString(R.string.friend_referral_success, 5)));
        assertEquals(15, tokens(ana));
        assertFalse(SessionStore.isReferralAvailable());

        // A third user is first credited for naming bob through the API, which takes their balance
        // to 15.
        AccessToken cid = login("cid@example.com", "Cid");
        http("POST", "api/referral", cid.getAccessToken(), form("username", "bob"));
        main(new Intent());
        // Naming bob again in the dialog shows the limit text; closing it still marks the offer
        // used, and the balance stays 15 with no second credit.
        Dialog late = referralDialog();
        submit(late, "bob");
        await(() -> showsText(late.getWindow().getDecorView(), main.getString(R.string.friend_referral_username_limit)));
        late.findViewById(R.id.friend_referral_close).performClick();
        assertFalse(late.isShowing());
        assertFalse(SessionStore.isReferralAvailable());
        assertEquals(15, tokens(cid));
    }

    private static Dialog referralDialog() {
        // The latest dialog must also contain the referral input, so a different dialog that
        // happens to be latest is never returned.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.friend_referral_input) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void submit(Dialog dialog, String username) {
        ((TextView) dialog.findViewById(R.id.friend_referral_input)).setText(username);
        // The text is set before OK is pressed, so a blank username is sent the same way as any
        // other.
        dialog.findViewById(R.id.friend_referral_ok).performClick();
        await(() -> true);
    }
}
