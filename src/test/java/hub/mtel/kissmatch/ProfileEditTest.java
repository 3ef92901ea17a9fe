/*
 * Covers the profile edit and share screens reached from the profile tab. tap() clicks a button,
 * checks which screen the started intent names and opens it; answer() from ProfileTest then hands
 * that screen's result back to the main screen. Each test checks both the user stored on the
 * server and what the profile shows afterwards. row() finds an about question's answer input by
 * its label.
 */
package hub.mtel.kissmatch;

import static hub.mtel.kissmatch.ProfileTest.answer;
import static hub.mtel.kissmatch.ProfileTest.openProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import hub.mtel.kissmatch.domain.User;

public class ProfileEditTest extends AppTestCase {

    /** Taps a button and opens the screen it starts for a result, as Android would. */
    static <T extends Activity> T tap(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        // peek leaves the started intent queued instead of removing it.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        // Fails at once if the button started some other screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /** The answer input of the about row labelled label. */
    static TextView row(Activity edit, String label) {
        ViewGroup list = edit.findViewById(R.id.profile_edit_list);
        // The search starts at the second child; a label with no matching row fails the test with
        // the label as its message.
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(text(row, R.id.question_edit_label))) {
                return row.findViewById(R.id.question_edit_input);
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void editAgeRangeAndAnswers() {
        // The extra login pairs set agePreferenceMin to 25 and music to Jazz, which the edit
        // screen must show on opening.
        login("ana@example.com", "Ana", "agePreferenceMin", "25", "music", "Jazz");
        MainActivity main = openProfile();
        ProfileEditActivity edit = tap(main, R.id.profile_info_edit, ProfileEditActivity.class);
        assertEquals("25", text(edit, R.id.profile_edit_age_pref_min));
        assertEquals("Jazz", row(edit, "Music").getText().toString());

        type(edit, R.id.profile_edit_age_pref_min, "30");
        type(edit, R.id.profile_edit_age_pref_max, "45");
        row(edit, "Music").setText("Rock");
        row(edit, "Smoking").setText("Never");
        edit.findViewById(R.id.profile_edit_button).performClick();
        // The screen finishes only on a successful save, after which the server must hold 30, 45
        // and Rock.
        await(edit::isFinishing);
        User saved = call(App.getApi().getUser());
        assertEquals(30, saved.getAgePreferenceMin());
        assertEquals(45, saved.getAgePreferenceMax());
        assertEquals("Rock", saved.getMusic());

        answer(main, edit);
        // Once the result is handed back, the profile shows the range as Age 30–45 and the new
        // answers, and Jazz is gone.
        assertEquals("Age 30–45", text(main, R.id.profile_age_range));
        View props = main.findViewById(R.id.profile_props_container);
        assertTrue(showsText(props, "Rock"));
        assertTrue(showsText(props, "Never"));
        assertFalse(showsText(props, "Jazz"));
    }

    @Test
    public void ageChecksShowEachErrorAndSendNothing() {
        login("ana@example.com", "Ana");
        ProfileEditActivity edit = tap(openProfile(), R.id.profile_info_edit, ProfileEditActivity.class);
        // Each case is min, max and the expected error: 17 on either side is below the minimum,
        // and an equal pair fails the larger-than-min check; the screen must stay open every time.
        String[][] cases = {
                {"17", "", edit.getString(R.string.interested_in_validation_min_value)},
                {"", "17", edit.getString(R.string.interested_in_validation_min_value)},
                {"30", "30", edit.getString(R.string.interested_in_validation_larger_min)},
        };
        for (String[] c : cases) {
            type(edit, R.id.profile_edit_age_pref_min, c[0]);
            type(edit, R.id.profile_edit_age_pref_max, c[1]);
            edit.findViewById(R.id.profile_edit_button).performClick();
            assertEquals(View.VISIBLE, edit.findViewById(R.id.profile_edit_age_pref_error).getVisibility());
            assertEquals(c[2], text(edit, R.id.profile_edit_age_pref_error));
            assertFalse(edit.isFinishing());
        }
        // 18 and 19 pass, so the error hides and the save finishes the screen.
        type(edit, R.id.profile_edit_age_pref_min, "18");
        type(edit, R.id.profile_edit_age_pref_max, "19");
        edit.findViewById(R.id.profile_edit_button).performClick();
        assertEquals(View.GONE, edit.findViewById(R.id.profile_edit_age_pref_error).getVisibility());
        await(edit::isFinishing);
        assertEquals(18, call(App.getApi().getUser()).getAgePreferenceMin());
    }

    @Test
    public void shareProfileCreatesAUsernameThenSharesIt() {
        // Another user takes the username ana first, so the share screen's attempt with it must be
        // refused.
        login("taken@example.com", "Taken");
        call(App.getApi().updateUsername("ana"));
        login("ana@example.com", "Ana");
        MainActivity main = openProfile();
        // back from editing: the profile now holds the user the edit screen returned
        ProfileEditActivity edit = tap(main, R.id.profile_info_edit, ProfileEditActivity.class);
        edit.findViewById(R.id.profile_edit_back).performClick();
        answer(main, edit);

        ShareProfileActivity share = tap(main, R.id.profile_earn_coins_button, ShareProfileActivity.class);
        // With no username yet, the share screen shows the create form and hides the share action.
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_profile_create_username).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.share_profile_action).getVisibility());
        type(share, R.id.share_profile_username_input, "ana");
        share.findViewById(R.id.share_profile_username_save).performClick();
        // The taken name shows the not-unique message and nothing is stored on the server.
        await(() -> shows(share, R.string.share_profile_username_not_unique));
        assertNull(call(App.getApi().getUser()).getUsername());

        type(share, R.id.share_profile_username_input, "ana_kiss");
        share.findViewById(R.id.share_profile_username_save).performClick();
        // A free name is stored and swaps the create form for the share action.
        await(() -> share.findViewById(R.id.share_profile_action).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, share.findViewById(R.id.share_profile_create_username).getVisibility());
        assertEquals("ana_kiss", call(App.getApi().getUser()).getUsername());
        share.findViewById(R.id.share_profile_action).performClick();
        // Sharing starts an ACTION_SEND whose text carries the new username.
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Find me on KissMatch as ana_kiss: https://app.example/get-app", send.getStringExtra(Intent.EXTRA_TEXT));

        // the profile passes the new username the next time
        answer(main, share);
        ShareProfileActivity again = tap(main, R.id.profile_earn_coins_button, ShareProfileActivity.class);
        // The second visit goes straight to the share action, without the create form.
        assertEquals(View.VISIBLE, again.findViewById(R.id.share_profile_action).getVisibility());
    }
}
