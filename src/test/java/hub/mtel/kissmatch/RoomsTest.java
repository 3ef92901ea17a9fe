/*
 * Robolectric tests of the Rooms tab in MainActivity against a live server: paging, the create
 * dialog's checks, retiming and deleting the user's own room, search that waits for typing to
 * pause, and the empty, error and refresh states. othersRooms seeds rooms owned by other users
 * before the app's user logs in. roomsTab then navigates to the tab and keeps the activity in
 * main, which pickTime and closeMain rely on. Rows are read through row, name and details, and
 * clicks use RoomTest's find through tapView. The search test replaces RxJava's computation
 * scheduler with debounce so that time advances only when the test says so.
 */
package hub.mtel.kissmatch;

import static hub.mtel.kissmatch.RoomTest.find;
import static hub.mtel.kissmatch.RoomTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import db.SessionStore;
import hub.mtel.kissmatch.domain.AccessToken;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/** The Rooms tab of the Chat section, opened from the main screen's navigation. */
public class RoomsTest extends AppTestCase {

    /**
     * Set by roomsTab and destroyed after each test.
     */
    ActivityController<MainActivity> main;

    @Test
    public void roomsComePagedAndTheUsersOwnRoomIsCreatedRetimedAndDeleted() {
        // Twenty-one rooms need two pages, since only 20 show before scrolling.
        othersRooms(21, "Room ");
        AccessToken ana = login("ana@example.com", "Ana");
        RecyclerView list = roomsTab();
        await(() -> rooms(list) == 20);
        list.scrollToPosition(20);
        // A total of 21 items equal to 21 rooms means no extra loading row is left.
        await(() -> rooms(list) == 21 && list.getAdapter().getItemCount() == 21);

        tapView(R.id.rooms_create);
        await(() -> find(R.id.room_create_name) != null);
        ((EditText) find(R.id.room_create_name)).setText("Ana's room");
        ((Spinner) find(R.id.room_create_language_spinner)).setSelection(1);
        tapView(R.id.room_create_time);
        pickTime(23, 58);
        tapView(R.id.room_create_action);
        // The user's own room is listed first.
        await(() -> row(list, 0) != null && name(row(list, 0)).equals("Ana's room"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.room_mine).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.room_mine).getVisibility());
        // Creating is disabled while the user owns a room, and is enabled again after deletion.
        assertFalse(main.get().findViewById(R.id.rooms_create).isEnabled());
        // Details read language · live time · listener count.
        assertEquals("Español · 23:58 · 0 listening", details(row(list, 0)));

        row(list, 0).findViewById(R.id.room_edit_time).performClick();
        pickTime(23, 59);
        await(() -> details(row(list, 0)).contains("23:59"));

        row(list, 0).performClick();
        // getNextStartedActivity consumes the intent, so it can be checked only once.
        Intent join = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), join.getComponent().getClassName());
        assertTrue(join.getBooleanExtra("owner", false));
        assertEquals("Ana's room", join.getStringExtra("name"));
        JsonArray onServer = JsonParser.parseString(http("GET", "api/rooms", ana.getAccessToken(), null)).getAsJsonArray();
        assertEquals(onServer.get(0).getAsJsonObject().get("token").getAsString(), join.getStringExtra("token"));

        row(list, 0).findViewById(R.id.room_delete).performClick();
        assertTrue(shows(null, "Delete this room?"));
        tap("Delete");
        // With the own room gone, the others' "Room 1" is first again.
        await(() -> name(row(list, 0)).equals("Room 1"));
        assertTrue(main.get().findViewById(R.id.rooms_create).isEnabled());
        // limit=50 fetches all 21 rooms beyond the 20 in one page.
        assertEquals(21, JsonParser.parseString(http("GET", "api/rooms?limit=50", ana.getAccessToken(), null)).getAsJsonArray().size());
    }

    @Test
    public void theCreateDialogShowsAnErrorForEachMissingField() {
        login("ana@example.com", "Ana");
        RecyclerView list = roomsTab();
        // With no rooms, the list still holds one row, the empty state.
        await(() -> list.getAdapter().getItemCount() == 1);
        tapView(R.id.rooms_create);
        await(() -> find(R.id.room_create_name) != null);
        // Submitting with both fields empty shows only the name error; the time error appears once
        // the name is filled.
        tapView(R.id.room_create_action);
        assertEquals(View.VISIBLE, find(R.id.room_create_name_error).getVisibility());
        assertEquals(View.GONE, find(R.id.room_create_time_error).getVisibility());

        ((EditText) find(R.id.room_create_name)).setText("Ana's room");
        tapView(R.id.room_create_action);
        assertEquals(View.GONE, find(R.id.room_create_name_error).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.room_create_time_error).getVisibility());

        tapView(R.id.room_create_time);
        pickTime(9, 5);
        assertEquals(View.GONE, find(R.id.room_create_time_error).getVisibility());
        // Picking a time clears its error and shows it zero-padded, so 9:05 reads 09:05.
        assertEquals("09:05", ((TextView) find(R.id.room_create_time)).getText().toString());
        tapView(R.id.room_create_cancel);
        await(() -> find(R.id.room_create_name) == null);
        // Cancel creates nothing on the server.
        assertEquals("[]", http("GET", "api/rooms", SessionStore.getAccessToken(), null));
    }

    @Test
    public void searchWaitsForTypingToPauseAndEmptyAndFailedListsRecover() {
        othersRooms(3, "Jazz night ");
        othersRooms(1, "Chess club ");
        login("ana@example.com", "Ana");
        // Set before the tab opens, so the search pipeline uses the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> debounce); // the typing pause on a test clock
        RecyclerView list = roomsTab();
        await(() -> rooms(list) == 4);

        EditText search = main.get().findViewById(R.id.rooms_search_input);
        search.setText("ja");
        // Each change restarts the pause: "ja" waits 400 ms and "jazz" waits 400 ms, so no search
        // has run yet and all 4 rooms remain.
        debounce.advanceTimeBy(400, TimeUnit.MILLISECONDS);
        search.setText("jazz");
        debounce.advanceTimeBy(400, TimeUnit.MILLISECONDS);
        await(() -> true);
        // While the pause is still running, no progress is shown.
        assertEquals(View.GONE, main.get().findViewById(R.id.rooms_progress).getVisibility());
        assertEquals(4, rooms(list));
        // 500 ms after "jazz" the search fires and leaves the 3 Jazz rooms, so the pause is over
        // 400 ms and at most 500 ms.
        debounce.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        await(() -> rooms(list) == 3);

        search.setText("opera");
        debounce.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        // No match gives the single empty-state row with its message.
        await(() -> list.getAdapter().getItemCount() == 1 && shows(main.get(), "No rooms yet"));

        // Requests to this address fail, so reloading with the cleared query shows the retry row.
        App.setServerAddress("127.0.0.1:1");
        search.setText("");
        debounce.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        await(() -> main.get().findViewById(R.id.error_retry) != null);
        // The address is restored before retrying, so the retry loads all 4 rooms.
        App.setServerAddress(server.address());
        tapView(R.id.error_retry);
        await(() -> rooms(list) == 4 && main.get().findViewById(R.id.error_retry) == null);

        othersRooms(1, "Blues corner ");
        SwipeRefreshLayout swipe = main.get().findViewById(R.id.rooms_swipe_refresh);
        // Calls the refresh listener from SwipeRefreshLayout's private field, since the test does
        // not perform a swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // 5 is the 3 Jazz rooms, the Chess room and the new Blues room.
        await(() -> rooms(list) == 5);
    }

    @After
    public void closeMain() {
        // main is null when a test fails before roomsTab.
        if (main != null) main.pause().stop().destroy();
    }

    /** Users who are not the app's user each create a room "prefix N", live at 23:59 UTC. */
    void othersRooms(int count, String prefix) {
        for (int i = 1; i <= count; i++) {
            // Each owner's login name is built from the prefix without spaces plus the index, so
            // the seeded users are distinct.
            String token = login(prefix.replace(" ", "") + i + "@example.com", prefix + i, false).getAccessToken();
            http("POST", "api/rooms", token, form("name", prefix + i, "languageId", "2", "liveTime", "23:59"));
        }
    }

    RecyclerView roomsTab() {
        // Each wait lets the previous step's views attach before the next one is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> main.get().findViewById(R.id.navigation).isShown());
        main.get().findViewById(R.id.nav_chat).performClick();
        await(() -> main.get().findViewById(R.id.rooms_tab) != null);
        main.get().findViewById(R.id.rooms_tab).performClick();
        await(() -> main.get().findViewById(R.id.rooms_list) != null);
        return main.get().findViewById(R.id.rooms_list);
    }

    /** Rooms shown, counted from the server's rooms the list holds. */
    static int rooms(RecyclerView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only view type 0 counts as a room; the empty, loading and error rows do not.
            if (list.getAdapter().getItemViewType(i) == 0) n++;
        }
        return n;
    }

    /** The row at the position, scrolled into view; null until it is laid out. */
    static View row(RecyclerView list, int position) {
        // Scrolls first so a holder can exist; until layout runs, the position has none.
        list.scrollToPosition(position);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String name(View row) {
        return text(row, R.id.room_name);
    }

    static String details(View row) {
        return text(row, R.id.room_details);
    }

    static void tapView(int id) {
        // performClick returns true only if a click listener ran, so a view with no handler fails
        // here.
        assertTrue(find(id).performClick());
        await(() -> true);
    }

    /** The user sets the time picker that the Rooms tab shows to hour:minute and confirms. */
    void pickTime(int hour, int minute) {
        // The picker lives in the child fragment manager of the fragment shown in main_fragment,
        // under the tag "TimePicker".
        var tabs = main.get().getSupportFragmentManager().findFragmentById(R.id.main_fragment).getChildFragmentManager();
        await(() -> tabs.findFragmentByTag("TimePicker") != null);
        TimePickerDialog picker = (TimePickerDialog) tabs.findFragmentByTag("TimePicker");
        // Calls the time-set listener directly instead of moving the dial; seconds are always 0.
        picker.getOnTimeSetListener().onTimeSet(picker, hour, minute, 0);
        picker.dismiss();
        await(() -> true);
    }
}
