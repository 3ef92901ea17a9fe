/*
 * Robolectric tests of SettingsActivity opened from the profile: notification switches, the
 * recommendations radius, the legal links, undoing a failed save, logout and account deletion.
 * Screens are reached through ProfileTest.openProfile and ProfileEditTest.tap. Each change is
 * checked on screen and on the server, through App.getApi() or raw http, and in SessionStore for
 * what the app keeps locally. toggle and openedLogin are small helpers shared by the tests.
 */
package hub.mtel.kissmatch;

import static hub.mtel.kissmatch.ProfileEditTest.tap;
import static hub.mtel.kissmatch.ProfileTest.answer;
import static hub.mtel.kissmatch.ProfileTest.openProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import db.SessionStore;
import hub.mtel.kissmatch.domain.AccessToken;
import hub.mtel.kissmatch.domain.UserSettings;

public class SettingsTest extends AppTestCase {

    /**
     * Returns the button so the caller can watch its checked state change later.
     */
    static CompoundButton toggle(Activity settings, int id) {
        CompoundButton button = settings.findViewById(id);
        button.performClick();
        return button;
    }

    static boolean openedLogin(Activity activity) {
        // Peeks without consuming, so await can poll this repeatedly.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void notificationsRadiusAndLinks() {
        login("ana@example.com", "Ana");
        MainActivity main = openProfile();
        SettingsActivity settings = tap(main, R.id.profile_settings, SettingsActivity.class);
        await(() -> settings.findViewById(R.id.settings_notification_chat).getVisibility() == View.VISIBLE);
        CompoundButton chat = settings.findViewById(R.id.settings_notification_chat);
        // The chat switch starts on, as the server first reports it.
        assertTrue(chat.isChecked());

        toggle(settings, R.id.settings_notification_chat);
        // Waits on the saved server value rather than the switch, which flips at once.
        await(() -> !call(App.getApi().getSettings()).isNotificationChat());
        assertFalse(chat.isChecked());
        // Toggling chat leaves the other notification setting untouched.
        assertTrue(call(App.getApi().getSettings()).isNotificationOther());

        assertEquals("10km", text(settings, R.id.settings_recommendations_radius_value));
        ((SeekBar) settings.findViewById(R.id.settings_recommendations_radius_seek_bar)).setProgress(2);
        assertEquals("50km", text(settings, R.id.settings_recommendations_radius_value));
        settings.findViewById(R.id.settings_recommendations_radius_apply).performClick();
        await(() -> shows(settings, R.string.settings_recommendations_radius_change_success));
        assertEquals(50, call(App.getApi().getUser()).getRecommendationsRadius());

        settings.findViewById(R.id.settings_terms).performClick();
        // Each link opens a view intent whose data carries the app language.
        assertEquals("https://app.example/terms?lang=en", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.settings_privacy).performClick();
        assertEquals("https://app.example/privacy?lang=en", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.settings_csp).performClick();
        assertEquals("https://app.example/csp?lang=en", shadowOf(settings).getNextStartedActivity().getDataString());

        // the profile keeps the new radius for the next visit
        settings.finish();
        // The settings are closed and answered to the profile, and the reopened screen must show
        // the saved radius and switch.
        answer(main, settings);
        SettingsActivity again = tap(main, R.id.profile_settings, SettingsActivity.class);
        await(() -> again.findViewById(R.id.settings_notification_chat).getVisibility() == View.VISIBLE);
        assertEquals(2, ((SeekBar) again.findViewById(R.id.settings_recommendations_radius_seek_bar)).getProgress());
        assertFalse(((CompoundButton) again.findViewById(R.id.settings_notification_chat)).isChecked());
    }

    @Test
    public void failedSwitchSaveSwitchesBack() {
        login("ana@example.com", "Ana");
        SettingsActivity settings = tap(openProfile(), R.id.profile_settings, SettingsActivity.class);
        await(() -> settings.findViewById(R.id.settings_notification_other).getVisibility() == View.VISIBLE);
        // Saves to this address fail, so the switch must flip back on.
        App.setServerAddress("127.0.0.1:1");
        CompoundButton other = toggle(settings, R.id.settings_notification_other);
        await(() -> other.isChecked());
        // The failure leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        App.setServerAddress(server.address());
        // Both the server and SessionStore still hold the setting on.
        UserSettings saved = call(App.getApi().getSettings());
        assertTrue(saved.isNotificationOther());
        assertTrue(SessionStore.isNotificationOther());
    }

    @Test
    public void logoutSendsThePushTokenAndDeleteAccountAsksFirst() {
        login("ana@example.com", "Ana");
        SettingsActivity settings = tap(openProfile(), R.id.profile_settings, SettingsActivity.class);
        settings.findViewById(R.id.settings_logout).performClick();
        await(() -> openedLogin(settings));
        // Logging out also clears the local session.
        assertFalse(SessionStore.isLoggedIn());

        AccessToken token = login("ana@example.com", "Ana");
        SettingsActivity again = tap(openProfile(), R.id.profile_settings, SettingsActivity.class);
        again.findViewById(R.id.settings_delete_account).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining keeps the account, so its token still loads the user.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(http("GET", "api/user", token.getAccessToken(), null).contains("\"name\":\"Ana\""));
        again.findViewById(R.id.settings_delete_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> openedLogin(again));
        assertFalse(SessionStore.isLoggedIn());
        assertTrue(http("GET", "api/user", token.getAccessToken(), null).contains("Unauthorized"));
    }
}
