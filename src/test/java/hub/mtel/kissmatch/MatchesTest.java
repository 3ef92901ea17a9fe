/*
 * Exercises the Matches tab end to end: choosing who fills each comparison slot, paying for a
 * comparison that the screen polls until it is ready, saving it, the form for entering another
 * person, the no-tokens path, and the saved-matches list with its paging, error and empty states.
 * openMatches must run first in every test, since it logs in, routes RxJava's computation
 * scheduler to the debounce scheduler and stores the opened screen in main, which pick, fillForm
 * and the assertions all read. Time is advanced by hand: idle for dialogs, awaitPolling for the
 * comparison poll, and debounce.advanceTimeBy for the place search.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import db.SessionStore;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import hub.mtel.kissmatch.domain.AstroSign;

/** The astrological comparison on the Matches tab, the person form and the saved matches. */
public class MatchesTest extends AppTestCase {

    /**
     * Set by openMatches; every helper and test works on this one screen.
     */
    private MainActivity main;

    /** Ana (Gemini, 10 tokens) opens the Matches tab. */
    private void openMatches() {
        login("ana@example.com", "Ana");
        SessionStore.setAstrologicalSunSign(AstroSign.GEMINI);
        // Every computation scheduler RxJava hands out becomes debounce, so a debounce in the
        // place search fires only when a test advances debounce's clock; the handler must be in
        // place before the screen builds its streams.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> debounce);
        main = openOnTab(R.id.nav_matches);
        // the slots show once the tab has the configuration (its prices), the tokens once it has the user
        await(() -> main.findViewById(R.id.matches_content).isShown() && "10".equals(text(main, R.id.token_count)));
    }

    /** Taps a slot and, in the picker dialog it opens, the row with this id. */
    private void pick(int slot, int row) {
        // Idling after each click lets the picker dialog open, and then the row's click take
        // effect, before the caller checks the slot.
        main.findViewById(slot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper a second at a time, as the polling delay needs. */
    private static void awaitPolling(BooleanSupplier condition) {
        // Each pass moves the main looper's clock forward one second so delayed messages come due;
        // await repeats the pass until the condition holds.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    private static int drawable(View image) {
        // Robolectric's drawable shadow records the resource id the drawable was created from,
        // which is compared with the sign's drawable resource.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static String snackbar(Activity activity) {
        TextView view = activity.findViewById(R.id.snackbar_text);
        // Null when no snackbar is showing, so tests can wait both for one to appear and for it to
        // go away.
        return view == null ? null : view.getText().toString();
    }

    /** Pays a standard comparison of Ana with someone born on that day, through the Api. */
    private static long compareWith(String name, String birthDate) {
        // Only the name, the date, 12:00 and 1L are filled, the rest passed as null; call() runs
        // the request, and the returned id is what fetchComparison and unlockComparison take
        // later.
        return call(App.getApi().compare(null, null, null, null, name, birthDate, "12:00", 1L, null)).body().getId();
    }

    @Test
    public void compareMyInfoWithACelebrityPollsUntilReadyAndSaves() {
        openMatches();
        // Picking own info fills the first slot with the user's name and the Gemini icon.
        pick(R.id.matches_slot_image_first, R.id.matches_pick_my_info);
        assertEquals("Ana", text(main, R.id.matches_name_first));
        assertEquals(AstroSign.GEMINI.getDrawableRes(), drawable(main.findViewById(R.id.matches_slot_image_first)));

        pick(R.id.matches_slot_image_second, R.id.matches_pick_celebrity);
        // The celebrity pick starts CelebritiesActivity; the test builds it from that same intent,
        // taps the first list row and hands the row's result back to the main screen as Android
        // would.
        Intent request = shadowOf(main).getNextStartedActivity();
        CelebritiesActivity celebrities = Robolectric.buildActivity(CelebritiesActivity.class, request).setup().get();
        RecyclerView list = celebrities.findViewById(R.id.celebrities_list);
        await(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(celebrities).getResultIntent());
        assertEquals("Marilyn Monroe", text(main, R.id.matches_name_second));
        // With both slots filled the title switches to the picked-pair text and the price reads 4.
        assertEquals(main.getString(R.string.matches_compare_picked_title), text(main, R.id.matches_compare_title));
        assertEquals("4", text(main, R.id.matches_compare_price));

        main.findViewById(R.id.matches_compare_action).performClick();
        View result = main.findViewById(R.id.matches_result_container);
        // The result panel appears only once polling finds the comparison ready, and the compare
        // panel is then hidden.
        awaitPolling(() -> result.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.matches_compare_container).getVisibility());
        assertEquals("Ana", text(main, R.id.matches_result_name_first));
        assertEquals("Marilyn Monroe", text(main, R.id.matches_result_name_second));
        assertEquals(AstroSign.GEMINI.getDrawableRes(), drawable(main.findViewById(R.id.matches_result_astro_image_second)));
        // The percent must be a positive whole number with no leading zero, followed by %.
        assertTrue(text(main, R.id.matches_result_percent).matches("[1-9][0-9]*%"));
        // The balance falls by the price shown: 10 − 4 = 6.
        await(() -> "6".equals(text(main, R.id.token_count)));

        // Saving costs 1, so the server balance ends at 6 − 1 = 5; the save opens
        // SavedMatchesActivity, stores one match and shows the compare panel again.
        assertEquals("1", text(main, R.id.matches_compare_save_price));
        main.findViewById(R.id.matches_compare_save).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(SavedMatchesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.matches_compare_container).getVisibility());
        assertEquals(1, call(App.getApi().getSavedMatches(1, 20)).size());
        assertEquals(5, call(App.getApi().fetchCurrentUser()).getPrimaryTokens());
    }

    /** Fills the person form as a user does: the name, 05.03.1990 and 14:30 in the pickers, "Bel" typed and its first suggestion picked. */
    private DatePickerDialog fillForm(View dialog, String name) {
        ((TextView) dialog.findViewById(R.id.matches_person_name)).setText(name);
        // Both pickers are DialogFragments found by their tags; the day goes through
        // onDayOfMonthSelected and the time is set on the radial layout, each confirmed with its
        // OK button.
        dialog.findViewById(R.id.matches_person_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) main.getSupportFragmentManager().findFragmentByTag("DatePicker");
        date.onDayOfMonthSelected(1990, Calendar.MARCH, 5);
        date.requireDialog().findViewById(R.id.mdtp_ok).performClick();
        dialog.findViewById(R.id.matches_person_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) main.getSupportFragmentManager().findFragmentByTag("TimePicker");
        ((RadialPickerLayout) time.requireDialog().findViewById(R.id.mdtp_time_picker)).setTime(new Timepoint(14, 30));
        time.requireDialog().findViewById(R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AutoCompleteTextView place = dialog.findViewById(R.id.matches_person_location);
        // The search starts only after the 500 ms debounce, moved on by hand because openMatches
        // routed the computation scheduler to debounce; the test then waits for suggestions to
        // reach the adapter.
        place.setText("Bel");
        debounce.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        await(() -> place.getAdapter().getCount() > 0);
        // The drop-down needs a short idle to lay out before its first item can be clicked, which
        // puts the picked place in the field.
        place.showDropDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        // The date picker is returned so a caller can check its date limits.
        return date;
    }

    @Test
    public void enteredPersonGetsTheSignFromTheServer() {
        openMatches();
        pick(R.id.matches_slot_image_second, R.id.matches_enter_info);
        // The person form is found by its fragment tag, and its view holds the fields and error
        // labels.
        DialogFragment form = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MatchPerson");
        View dialog = form.requireView();
        fillForm(dialog, "Marko");
        // The date shows as day, month and year separated by dots, with a trailing dot.
        assertEquals("05.03.1990.", text(dialog, R.id.matches_person_date));
        assertEquals("14:30", text(dialog, R.id.matches_person_time));
        assertEquals("Belgrade, Serbia", text(dialog, R.id.matches_person_location));
        dialog.findViewById(R.id.matches_person_confirm).performClick();

        // Confirm sends the person; the form is removed only once the answer is in, and the slot
        // then shows the sign the server returned, PISCES for 05.03.1990.
        await(() -> !form.isAdded());
        assertEquals("Marko", text(main, R.id.matches_name_second));
        assertEquals(AstroSign.PISCES.getDrawableRes(), drawable(main.findViewById(R.id.matches_slot_image_second)));
        pick(R.id.matches_slot_image_first, R.id.matches_pick_my_info);
        // Own info against an entered person is priced 2, against the 4 of the celebrity
        // comparison, and the compare button is enabled.
        assertEquals("2", text(main, R.id.matches_compare_price));
        assertTrue(main.findViewById(R.id.matches_compare_action).isEnabled());
    }

    @Test
    public void personFormShowsEachMissingFieldAndSendsNothing() {
        openMatches();
        pick(R.id.matches_slot_image_first, R.id.matches_enter_info);
        DialogFragment form = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MatchPerson");
        View dialog = form.requireView();
        int[] errors = {R.id.matches_person_name_error, R.id.matches_person_date_error, R.id.matches_person_time_error,
                R.id.matches_person_location_error};

        // Confirm on an empty form shows all four errors, each with the same required-field text.
        dialog.findViewById(R.id.matches_person_confirm).performClick();
        for (int error : errors) {
            assertEquals(View.VISIBLE, dialog.findViewById(error).getVisibility());
            assertEquals(main.getString(R.string.error_field_required), text(dialog, error));
        }

        // two letters typed don't search
        AutoCompleteTextView place = dialog.findViewById(R.id.matches_person_location);
        place.setText("Be");
        debounce.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        call(App.getApi().searchPlaces("")); // answers come in order: a search started by the pause would be in by now
        assertEquals(0, place.getAdapter().getCount());

        // everything but the name: only its error, and nothing is sent
        DatePickerDialog date = fillForm(dialog, "");
        dialog.findViewById(R.id.matches_person_confirm).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(errors[0]).getVisibility());
        for (int i = 1; i < errors.length; i++) {
            assertEquals(View.GONE, dialog.findViewById(errors[i]).getVisibility());
        }
        // No progress view and the form still open mean no request was made, and the first slot's
        // name stays INVISIBLE.
        assertEquals(View.GONE, dialog.findViewById(R.id.matches_person_confirm_progress).getVisibility());
        assertTrue(form.isAdded());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.matches_name_first).getVisibility());
        // a place typed over the picked one is not taken for it
        place.setText("Paris");
        dialog.findViewById(R.id.matches_person_confirm).performClick();
        // Only the location error is checked here, since the other fields still hold what fillForm
        // picked.
        assertEquals(View.VISIBLE, dialog.findViewById(errors[3]).getVisibility());

        // the birth date picker ends 18 years back
        Calendar latest = Calendar.getInstance();
        latest.add(Calendar.YEAR, -18);
        // Year and day of year are compared instead of whole Calendars, since the two are made at
        // different instants; 1 January of the following year lies past the limit.
        assertEquals(latest.get(Calendar.YEAR), date.getMaxDate().get(Calendar.YEAR));
        assertEquals(latest.get(Calendar.DAY_OF_YEAR), date.getMaxDate().get(Calendar.DAY_OF_YEAR));
        assertTrue(date.isOutOfRange(latest.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1));
    }

    @Test
    public void withoutTokensCompareAndSaveShowNoTokens() {
        openMatches();
        // Three comparisons made through the Api cost 2 each, leaving 10 − 6 = 4 tokens.
        compareWith("Petar", "1990-03-05");
        compareWith("Jovan", "1991-03-05");
        compareWith("Mira", "1992-03-05");
        // The result a celebrity pick returns, built directly so CelebritiesActivity need not be
        // opened.
        Intent celebrity = new Intent().putExtra("id", 2L).putExtra("name", "Elvis Presley").putExtra("sign", "CAPRICORN");

        // 4 tokens left: the celebrity comparison takes them all, and saving it finds none
        pick(R.id.matches_slot_image_first, R.id.matches_pick_my_info);
        pick(R.id.matches_slot_image_second, R.id.matches_pick_celebrity);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, celebrity);
        main.findViewById(R.id.matches_compare_action).performClick();
        // The comparison takes the last 4 tokens; saving then shows the no-tokens snackbar and
        // starts no activity, and the wait for the snackbar to leave clears it before the next
        // step.
        awaitPolling(() -> main.findViewById(R.id.matches_result_container).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.matches_compare_save).performClick();
        await(() -> main.getString(R.string.global_no_tokens).equals(snackbar(main)));
        assertNull(shadowOf(main).getNextStartedActivity());
        awaitPolling(() -> snackbar(main) == null);

        // a new comparison is refused
        main.findViewById(R.id.nav_matches).performClick();
        await(() -> "0".equals(text(main, R.id.token_count)));
        pick(R.id.matches_slot_image_first, R.id.matches_pick_my_info);
        pick(R.id.matches_slot_image_second, R.id.matches_pick_celebrity);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, celebrity);
        main.findViewById(R.id.matches_compare_action).performClick();
        await(() -> main.getString(R.string.global_no_tokens).equals(snackbar(main)));
        // The result panel stays hidden and the server holds no saved match.
        assertEquals(View.GONE, main.findViewById(R.id.matches_result_container).getVisibility());
        assertEquals(0, call(App.getApi().getSavedMatches(1, 20)).size());
    }

    @Test
    public void savedMatchesLoadPageByPage() {
        openMatches();
        // A coins_pile purchase is credited first so that 21 comparisons and unlocks can be paid
        // for; testPurchase supplies the purchase token sendPurchase takes.
        call(App.getApi().sendPurchase("coins_pile", BillingClient.testPurchase("coins_pile").getPurchaseToken()));
        for (int i = 1; i <= 21; i++) {
            long id = compareWith("P" + i, "1990-03-05");
            // Each comparison is fetched before it is unlocked, and every unlock must succeed, so
            // 21 matches end up saved.
            call(App.getApi().fetchComparison(id));
            assertTrue(call(App.getApi().unlockComparison(id)).isSuccessful());
        }
        main.findViewById(R.id.matches_saved).performClick();
        SavedMatchesActivity saved = Robolectric.buildActivity(SavedMatchesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = saved.findViewById(R.id.saved_matches_list);
        // The newest match comes first, so the top row names P21.
        await(() -> list.getAdapter().getItemCount() == 21);
        assertEquals("Ana & P21", text(list.getChildAt(0), R.id.saved_match_names));

        // Scrolling to the end moves the item count from 21 to 22 and back to 21; position 20, the
        // last of the 21 matches, then holds the oldest, P1, and the empty view stays hidden.
        list.scrollToPosition(20);
        await(() -> list.getAdapter().getItemCount() == 22);
        list.scrollToPosition(21);
        await(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana & P1", text(list.findViewHolderForAdapterPosition(20).itemView, R.id.saved_match_names));
        assertEquals(View.GONE, saved.findViewById(R.id.saved_matches_empty).getVisibility());
    }

    @Test
    public void savedMatchesShowTheErrorWithRetryAndTheEmptyView() {
        openMatches();
        // Nothing answers on port 1 of the loopback address, so the first load fails and the error
        // layout with its retry button appears, with the progress view hidden.
        App.setServerAddress("127.0.0.1:1");
        main.findViewById(R.id.matches_saved).performClick();
        SavedMatchesActivity saved = Robolectric.buildActivity(SavedMatchesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> saved.findViewById(R.id.error_retry) != null);
        assertEquals(View.GONE, saved.findViewById(R.id.saved_matches_progress).getVisibility());

        // Pointed back at the test server, retry loads an empty list: the error layout is removed,
        // the empty view shows and the screen stays open.
        App.setServerAddress(server.address());
        saved.findViewById(R.id.error_retry).performClick();
        awaitPolling(() -> saved.findViewById(R.id.saved_matches_empty).getVisibility() == View.VISIBLE);
        assertNull(saved.findViewById(R.id.error_layout));
        assertFalse(saved.isFinishing());
    }
}
