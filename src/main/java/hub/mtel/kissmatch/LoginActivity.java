/*
 * Login screen whose only sign-in path is Google, with underlined links to the terms and privacy
 * pages. A click signs out any cached Google account, starts the sign-in intent with request code
 * 1, and the result is handled in onActivityResult and then handleSignInResult. On success the
 * server auth code is passed to loginWithProvider and the resulting request goes to performLogin.
 * Any failure shows the server error.
 */
package hub.mtel.kissmatch;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.tutorial.StoreLauncher;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class LoginActivity extends RoutingActivity {

    // Login with google
    private GoogleSignInClient signInClient;

    /**
     * Logs in only when getServerAuthCode() gives a non-null value, which is sent with provider
     * "google" and scope "read write". Any other outcome, including ApiException, shows the server
     * error.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which lands in
            // the catch below.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null && account.getServerAuthCode() != null) {
                String code = account.getServerAuthCode();
                App.getInstance().logEvent("Log in Google");
                performLogin(App.getApi().loginWithProvider(code, "google", "read write"));
                // Returning here is the only path that skips showServerError below.
                return;
            }
        } catch (ApiException e) {
            // Signed out or exception
        }
        showServerError();
    }

    private void placeholder() {
    }

    /**
     * Asks for email and a server auth code for the client id stored in resources. When an account
     * is cached it is signed out first, and the sign-in intent starts only after that sign-out
     * completes.
     */
    private void setupGoogleSignIn() {
        String clientId = getString(R.string.google_client_id);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(clientId)
                .build();
        signInClient = GoogleSignIn.getClient(this, gso);
        findViewById(R.id.login_google).setOnClickListener(v -> {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null) {
                signInClient.signOut().addOnCompleteListener(task -> startActivityForResult(signInClient.getSignInIntent(), 1));
            } else {
                startActivityForResult(signInClient.getSignInIntent(), 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1) {
            throw null;
        }
        // Turns the returned intent into a task that handleSignInResult unwraps.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task);
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_login);
        setupToolbarRes(R.id.toolbar_default, R.string.login_title);
        // The login text and divider are hidden on this screen.
        findViewById(R.id.login_text).setVisibility(View.GONE);
        findViewById(R.id.login_divider).setVisibility(View.GONE);
        // The language tag is read once and reused by both link handlers.
        final String language = App.getInstance().getLanguageTag();
        setupGoogleSignIn();
        placeholder();
        TextView terms = findViewById(R.id.login_terms);
        // The underline flag is added to the existing paint flags so the others are kept.
        terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        terms.setOnClickListener(view -> StoreLauncher.openUrl(this, App.getInstance().getTermsUrl(language)));
        TextView privacy = findViewById(R.id.login_privacy);
        privacy.setPaintFlags(privacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacy.setOnClickListener(view -> StoreLauncher.openUrl(this, App.getInstance().getPrivacyUrl(language)));
    }

}
