/*
 * Tests the Kisses tab of MainActivity. kiss signs a man up through the API, has him kiss Ana,
 * then restores Ana's session. kisses opens the tab and waits for a fully laid-out list, and
 * answer picks an item from a kiss's menu and waits for the item to leave the list. The tests
 * cover accepting and declining received kisses and the rate prompt, whose timing depends on
 * SessionStore's accepted-kiss count and rated flag. They also cover paging by twelve, retrying
 * after a network error, and the sent tab's profile links and empty view.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import db.SessionStore;
import hub.mtel.kissmatch.domain.AccessToken;
import hub.mtel.kissmatch.domain.Conversation;
import io.realm.Realm;

/** The kisses inbox, MainActivity's Kisses tab: men kissed Ana, and she answers them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KissesTest extends AppTestCase {

    /** A man signs up and kisses Ana. */
    static void kiss(String name, AccessToken ana) {
        // Logs in with a provider identity built from the name and saves that session, so the
        // calls that follow act as the man.
        SessionStore.saveLogin(call(App.getApi().loginWithProvider("google:" + name + "@example.com", "google", "read write")));
        // Registers him as MALE with the given name, the value FEMALE, two nulls and "en".
        call(App.getApi().registerUser("MALE", name, "FEMALE", null, null, "en"));
        call(App.getApi().sendKiss(ana.getUserId()));
        SessionStore.saveLogin(ana);
    }

    /** Opens the Kisses tab and waits until its list holds count kisses and no more pages. */
    static MainActivity kisses(int count) {
        MainActivity main = openMain().get();
        main.findViewById(R.id.nav_kisses).performClick();
        // The adapter count and the laid-out child count must both equal count, so that every item
        // has a view that item can reach.
        await(() -> list(main) != null && list(main).getAdapter().getItemCount() == count && list(main).getChildCount() == count);
        return main;
    }

    static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.kisses_list);
    }

    static String name(MainActivity main, int position) {
        return text(item(main, position), R.id.kiss_item_name);
    }

    static View item(MainActivity main, int position) {
        // Throws if the position has no laid-out view; callers wait for the list first.
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the kiss and picks which of view profile, accept, decline; waits for its answer. */
    static void answer(MainActivity main, int position, int which) {
        // The count is read before the click, and the answer is done once the adapter holds one
        // item fewer.
        int count = list(main).getAdapter().getItemCount();
        item(main, position).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // which follows the menu order: 0 views the profile, 1 accepts, 2 declines.
        menu.getListView().performItemClick(null, which, which);
        await(() -> list(main).getAdapter().getItemCount() == count - 1);
    }

    static Dialog rateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is showing and contains the rate-yes button.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.rate_dialog_yes) != null ? dialog : null;
    }

    @Test
    public void receivedKissesAreAcceptedOrDeclinedAndSentOnesOpenProfiles() {
        AccessToken dan = login("dan@example.com", "Dan", "gender", "MALE");
        AccessToken ana = login("ana@example.com", "Ana");
        call(App.getApi().sendKiss(dan.getUserId()));
        kiss("Bob", ana);
        kiss("Carl", ana);
        MainActivity main = kisses(2);
        // The newest kiss, Carl's, is at the top.
        assertEquals("Carl, 0", name(main, 0));

        answer(main, 0, 1);
        assertEquals(main.getString(R.string.kisses_request_accepted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, SessionStore.getAcceptedKissCount());
        // the first accept asks for a rating; "no" closes the prompt
        rateDialog().findViewById(R.id.rate_dialog_no).performClick();
        assertNull(rateDialog());
        assertFalse(SessionStore.isAppRated());
        // the chats are synced: the conversation with Carl is stored
        await(() -> Realm.getDefaultInstance().where(Conversation.class).findAll().size() == 1);

        answer(main, 0, 2);
        assertEquals(main.getString(R.string.kisses_request_ignored), ShadowToast.getTextOfLatestToast());
        // After the decline, the server holds no received kisses for Ana.
        assertTrue(call(App.getApi().getReceivedKisses(1, 12)).isEmpty());

        main.findViewById(R.id.kisses_tab_sent).performClick();
        await(() -> list(main).getAdapter().getItemCount() == 1 && list(main).getChildCount() == 1);
        assertTrue(name(main, 0).startsWith("Dan, "));
        item(main, 0).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(dan.getUserId(), profile.getLongExtra("userId", -1));
    }

    @Test
    public void ratePromptComesOnTheFifthAndTenthAcceptUntilRated() {
        AccessToken ana = login("ana@example.com", "Ana");
        for (String name : new String[]{"Bob", "Carl", "Dan"}) kiss(name, ana);
        // Starting at 3, the next accept makes 4 with no prompt and the one after makes 5 with the
        // prompt; later, 9 becomes 10 with no prompt, because the app was rated by then.
        SessionStore.setAcceptedKissCount(3);
        MainActivity main = kisses(3);
        answer(main, 0, 1);
        assertNull(rateDialog());
        answer(main, 0, 1);
        // the fifth: "yes" opens the store listing
        rateDialog().findViewById(R.id.rate_dialog_yes).performClick();
        // Yes starts an intent for the app's store listing.
        assertEquals("market://details?id=hub.mtel.kissmatch", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(SessionStore.isAppRated());
        SessionStore.setAcceptedKissCount(9);
        answer(main, 0, 1);
        assertNull(rateDialog());
        assertEquals(10, SessionStore.getAcceptedKissCount());
        // each accept syncs the chats: the last sync would otherwise answer into the next test
        await(() -> Realm.getDefaultInstance().where(Conversation.class).findAll().size() == 3);
    }

    @Test
    public void inboxPagesByTwelveShowsEmptyAndRetriesAfterAnError() {
        AccessToken ana = login("ana@example.com", "Ana");
        // Thirteen kisses is one more than a page of twelve, with the newest, Man13, first.
        for (int i = 1; i <= 13; i++) kiss("Man" + i, ana);
        MainActivity main = openMain().get();
        // An unreachable address makes the tab's first load show the retry view.
        App.setServerAddress("127.0.0.1:1");
        main.findViewById(R.id.nav_kisses).performClick();
        await(() -> main.findViewById(R.id.error_retry) != null && main.findViewById(R.id.error_retry).isShown());

        App.setServerAddress(server.address());
        main.findViewById(R.id.error_retry).performClick();
        RecyclerView.Adapter<?> adapter = list(main).getAdapter();
        await(() -> adapter.getItemCount() == 13);
        // scrolling to the end loads the next page
        list(main).scrollToPosition(12);
        // Position 12 must hold a type 0 view before its holder is awaited.
        await(() -> adapter.getItemCount() == 13 && adapter.getItemViewType(12) == 0);
        await(() -> list(main).findViewHolderForAdapterPosition(12) != null);
        // Man1 kissed first, so he ends up last, at position 12.
        assertEquals("Man1, 0", name(main, 12));
        assertFalse(main.findViewById(R.id.kisses_empty).isShown());

        main.findViewById(R.id.kisses_tab_sent).performClick();
        await(() -> main.findViewById(R.id.kisses_empty).isShown());
        // Ana sent no kisses, so the sent tab is empty and the same adapter holds nothing.
        assertEquals(0, adapter.getItemCount());
    }
}
