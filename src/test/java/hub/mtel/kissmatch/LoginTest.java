/*
 * Tests the sign-in paths and where each one lands. Google and phone sign-in are driven through
 * their screens, and their result intent goes to landing. landing creates MainActivity from that
 * intent and reports the screen it forwards to, or MainActivity itself if it stays. The tests also
 * check that an unauthorized answer sends the app back to the login screen and clears the session
 * and Realm, and that the terms and privacy links open the app's URLs.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import db.SessionStore;
import hub.mtel.kissmatch.domain.AccessToken;
import hub.mtel.kissmatch.domain.ChatMessage;
import io.realm.Realm;

public class LoginTest extends AppTestCase {

    static String screenOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Where the launcher sends this login: MainActivity's gate, run as Android runs the intent. */
    static String landing(Intent afterLogin) {
        // Only create runs, since MainActivity decides in its creation whether to finish and
        // forward.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, afterLogin).create();
        if (main.get().isFinishing()) {
            // A finished gate names its landing in the next start intent.
            return screenOf(nextScreen());
        }
        main.destroy(); // its start-up requests end with it, instead of answering into the next test
        return MainActivity.class.getName();
    }

    private Intent signInWithGoogle(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_google).performClick();
        Intent picker = nextScreen();
        // Replays the account picker's result with the chosen email, as Android would deliver it.
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        Intent main = nextScreen();
        // The login screen marks its MainActivity intent with afterLogin.
        assertTrue(main.getBooleanExtra("afterLogin", false));
        return main;
    }

    @Test
    public void googleSignInLandsNewUserOnGenderStepAndCompleteUserOnMain() {
        assertEquals(RegisterGenderActivity.class.getName(), landing(signInWithGoogle("new@example.com")));

        login("ana@example.com", "Ana");
        // The session is cleared so that the Google sign-in runs again, this time for a user who
        // is already complete.
        SessionStore.clear();
        assertEquals(MainActivity.class.getName(), landing(signInWithGoogle("ana@example.com")));
    }

    @Test
    public void phoneSignInWithTheSmsCode() {
        PhoneLoginActivity phone = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        EditText number = phone.findViewById(R.id.phone_login_number_input);
        EditText code = phone.findViewById(R.id.phone_login_code_input);
        number.setText("123");
        phone.findViewById(R.id.phone_login_start).performClick();
        // A number like "123" is rejected before anything is sent.
        assertEquals(phone.getString(R.string.phone_login_invalid_number), String.valueOf(number.getError()));

        number.setText("+1 650-253-0000");
        phone.findViewById(R.id.phone_login_start).performClick();
        // Child 1 of the switcher is the code step.
        await(() -> ((ViewSwitcher) phone.findViewById(R.id.phone_login_switcher)).getDisplayedChild() == 1);
        String sms = PhoneAuthProvider.lastCodeSentTo("+16502530000");
        // The wrong code is the real one plus 1, wrapped at a million and padded to six digits:
        // "123456" becomes "123457", and "999999" becomes "000000".
        code.setText(String.format("%06d", (Integer.parseInt(sms) + 1) % 1000000));
        phone.findViewById(R.id.phone_login_verify).performClick();
        await(() -> code.getError() != null);
        assertEquals("Invalid code.", code.getError().toString());

        code.setText(sms);
        phone.findViewById(R.id.phone_login_verify).performClick();
        // A new phone user lands on the gender step.
        assertEquals(RegisterGenderActivity.class.getName(), landing(nextScreen()));
    }

    @Test
    public void unauthorizedAnswerLogsOutToLoginClearingRealmAndSession() {
        AccessToken token = login("gone@example.com", "Gone");
        ChatMessage message = new ChatMessage();
        message.setId("1");
        Realm.getDefaultInstance().executeTransaction(realm -> realm.insertOrUpdate(message));
        // The user is deleted on the server, so the app's next request with this token is
        // unauthorized.
        http("DELETE", "api/user", token.getAccessToken(), null);

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = nextScreen();
        if (next.getComponent() == null) {
            next = nextScreen(); // the notification permission prompt came before the first answer
        }
        assertEquals(LoginActivity.class.getName(), screenOf(next));
        // The login screen is started with CLEAR_TASK, which clears the back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(SessionStore.isLoggedIn());
        assertNull(Realm.getDefaultInstance().where(ChatMessage.class).findFirst());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirUrls() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both URLs are built for the same language tag.
        String language = App.getInstance().getLanguageTag();
        login.findViewById(R.id.login_terms).performClick();
        assertEquals(App.getInstance().getTermsUrl(language), nextScreen().getDataString());
        login.findViewById(R.id.login_privacy).performClick();
        assertEquals(App.getInstance().getPrivacyUrl(language), nextScreen().getDataString());
    }
}
