/*
 * Lets the user create a username if none was passed in, then share it with other apps. With an
 * empty or missing "username" extra, the creation form is shown and its save button sends the
 * typed name to the API. When a username is passed, the share button is shown right away. A
 * successful save hides the form, reports the new name to the caller through the activity result,
 * and reveals the share button for that name.
 */
package hub.mtel.kissmatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.tutorial.UiUtils;
import java.net.HttpURLConnection;
import retrofit2.Response;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;

public class ShareProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_profile);
        findViewById(R.id.share_profile_back).setOnClickListener(v -> finish());

        final String existingUsername = getIntent().getStringExtra("username");
        // TextUtils.isEmpty treats both a missing extra and an empty string as no username.
        if (TextUtils.isEmpty(existingUsername)) {
            findViewById(R.id.share_profile_create_username).setVisibility(View.VISIBLE);
            final EditText editText = findViewById(R.id.share_profile_username_input);
            findViewById(R.id.share_profile_username_save).setOnClickListener(v -> {
                final String username = editText.getText().toString();
                // An empty field is ignored without feedback; any other text is sent exactly as
                // typed.
                if (!TextUtils.isEmpty(username)) {
                    UiUtils.hideKeyboard(editText);
                    saveUsername(username);
                }
            });
        } else {
            showShareAction(existingUsername);
        }

        final View root = findViewById(R.id.share_profile_root);
        // Both the title and the back button move down by the full system-bar top inset so they
        // sit below it.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            final ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams)
                    findViewById(R.id.share_profile_toolbar_title).getLayoutParams();
            final ViewGroup.MarginLayoutParams backParams = (ViewGroup.MarginLayoutParams)
                    findViewById(R.id.share_profile_back).getLayoutParams();
            titleParams.topMargin = insets.top;
            backParams.topMargin = insets.top;
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void saveUsername(String username) {
        showProgressDialog();
        final Disposable disposable = App.getApi().updateUsername(username)
                .subscribeWith(new DisposableSingleObserver() {
                    public void handleResponse(Response response) {
                        dismissProgressDialog();
                        if (!response.isSuccessful()) {
                            // HTTP 400 is reported as the name being taken; any other unsuccessful
                            // code gets the generic server error.
                            if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                showSnackbarRes(R.string.share_profile_username_not_unique);
                            } else {
                                showServerError();
                            }
                        } else {
                            // The caller gets the saved name in a "username" extra with RESULT_OK.
                            setResult(Activity.RESULT_OK, new Intent().putExtra("username", username));
                            findViewById(R.id.share_profile_create_username).setVisibility(View.GONE);
                            showSuccessSnackbar(R.string.share_profile_username_saved);
                            showShareAction(username);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        dismissProgressDialog();
                        showError(t);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((Response) o);
                    }
                });
        addDisposable(disposable);
    }

    private void showShareAction(String username) {
        final View share = findViewById(R.id.share_profile_action);
        share.setVisibility(View.VISIBLE);
        // Each click builds a new plain-text send intent, letting the system pick the receiving
        // app.
        share.setOnClickListener(v -> {
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text is a formatted string with the username and the app link filled in
            // as its two arguments.
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.share_username_intent_title, username, "https://app.example/get-app"));
            sendIntent.setType("text/plain");
            try {
                startActivity(sendIntent);
            } catch (Exception e) {
                // No app available to share with; ignore.
            }
        });
    }
}
