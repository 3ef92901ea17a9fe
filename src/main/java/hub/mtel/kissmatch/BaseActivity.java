/*
 * Shared base for the app's screens. It keeps a disposable set for the activity's lifetime,
 * listens to App.getBus() so that a 401 status code logs the user out, and offers helpers for
 * errors, messages, a progress dialog and a toolbar with its own title view. Errors are sorted
 * into connection and server kinds by isConnectionError, then shown either as a snackbar or as an
 * ErrorViews view inside a given layout. Logout clears the default Realm and SessionStore and
 * starts LoginActivity in a fresh task, optionally after asking the server to drop the push token.
 * System-bar insets are republished through an Observable for subscribers.
 */
package hub.mtel.kissmatch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import db.SessionStore;

import io.realm.Realm;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import app.tutorial.ErrorViews;
import utils.NetworkUtils;
import app.tutorial.UiUtils;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Starts at Insets.NONE, so a subscriber that arrives before any insets are applied gets a
     * zero value at once, and later subscribers get the latest value.
     */
    private final BehaviorSubject<Insets> systemBarInsets = BehaviorSubject.createDefault(Insets.NONE);
    /**
     * Set by showProgressDialog and dismissed by dismissProgressDialog; it stays null until a
     * dialog is first shown.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate and disposed in onDestroy, so addDisposable needs onCreate to have run
     * first.
     */
    protected CompositeDisposable disposables;
    /**
     * Set from the toolbar's first child by setupToolbar; once set, both setTitle overloads write
     * here instead of the framework title.
     */
    private TextView titleView;

    /**
     * Ties a subscription to this activity's lifetime so that onDestroy disposes it.
     */
    public void addDisposable(Disposable d) {
        disposables.add(d);
    }

    /**
     * Does nothing when no dialog has been shown yet.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Override to provide an error listener for error snackbars.
     *
     * @return an ErrorListener, or null if not applicable
     */
    @Nullable
    protected ErrorViews.ErrorListener getErrorHandler() {
        return null;
    }

    @Nullable
    protected ErrorViews.RetryListener getRetryListener() {
        // Subclasses that implement RetryListener get themselves as the retry listener
        // automatically. All others pass null.
        return this instanceof ErrorViews.RetryListener ? (ErrorViews.RetryListener) this : null;
    }

    public Observable<Insets> getSystemBarInsets() {
        return systemBarInsets;
    }

    /**
     * Uses the subclass's getErrorHandler as the snackbar action; with the default, null is passed
     * on to UiUtils.
     */
    public void showErrorView(View root, Throwable throwable) {
        showErrorViewWith(root, throwable, getErrorHandler());
    }

    public void showErrorViewWith(View root, Throwable throwable, @Nullable ErrorViews.ErrorListener onRetry) {
        // Connection errors get the connection title and all other errors the server title, both
        // as long snackbars carrying onRetry.
        if (isConnectionError(throwable)) {
            UiUtils.showErrorSnackbarWithAction(root, R.string.error_connection_title, Snackbar.LENGTH_LONG, onRetry);
        } else {
            showServerErrorWith(root, onRetry);
        }
    }

    public void showError(Throwable throwable) {
        showErrorView(UiUtils.getContentView(this), throwable);
    }

    /**
     * Unlike showErrorViewWith, this puts the ErrorViews error views inside root and wires them to
     * getRetryListener instead of showing a snackbar.
     */
    protected void showErrorIn(Throwable throwable, @NonNull ViewGroup root) {
        if (isConnectionError(throwable)) {
            showConnectionError(root);
        } else {
            showServerError(root);
        }
    }

    public boolean isConnectionError(Throwable t) {
        // True for an UnknownHostException, or for any throwable while NetworkUtils reports no
        // connection, so a server failure that arrives while offline still counts as a connection
        // error.
        return t instanceof UnknownHostException || !NetworkUtils.isConnected(this);
    }

    protected void observeInsets(View root) {
        // Each inset dispatch to root publishes the system-bar insets; returning CONSUMED marks
        // them used so root's children do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            systemBarInsets.onNext(windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()));
            return WindowInsetsCompat.CONSUMED;
        });
    }

    public void logoutAndRemovePushToken() {
        startLogout(true);
    }

    /**
     * With false, this logs out at once and leaves the push token alone. With true, it fetches the
     * token, asks the server to remove it, and LogoutOnFailureObserver logs out whether that call
     * succeeds or fails.
     */
    public void startLogout(final boolean removePushToken) {
        if (!removePushToken) {
            logout();
            return;
        }
        showProgressDialog();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed token fetch still logs out, after closing the dialog.
            if (!task.isSuccessful()) {
                dismissProgressDialog();
                logout();
                return;
            }
            String token = task.getResult();
            if (token != null) {
                // The token is sent with the platform label "ANDROID"; LogoutOnFailureObserver
                // then closes the dialog and logs out on either outcome.
                App.getApi().removePushToken(token, "ANDROID")
                        .subscribeWith(new LogoutOnFailureObserver(this));
            }
        });
    }

    protected void logout() {
        // Every Realm object is deleted in one transaction, and the instance opened here is
        // closed, before the session is cleared.
        Realm instance = Realm.getDefaultInstance();
        instance.executeTransaction(realm -> {
            realm.deleteAll();
        });
        instance.close();
        SessionStore.clear();

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from the
        // login screen cannot return to a signed-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // When this activity is already finishing, navigation is skipped, but the data above is
        // still cleared.
        if (!isFinishing()) {
            startActivity(intent);
        }
    }

    public void setupToolbarRes(int toolbarId, @StringRes int titleRes) {
        setupToolbar(toolbarId, getString(titleRes));
    }

    public void setupToolbar(int toolbarId, String title) {
        // The layout must contain toolbarId. The Up arrow is turned on and the built-in title
        // hidden, because the title is shown in the toolbar's own first child.
        Toolbar toolbar = findViewById(toolbarId);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Casts child 0 to TextView, so the toolbar layout must put a TextView first; a toolbar
        // with no children leaves titleView null, and setTitle then falls back to the framework.
        titleView = (TextView) toolbar.getChildAt(0);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void showSnackbarRes(@StringRes int messageRes) {
        UiUtils.showErrorSnackbar(UiUtils.getContentView(this), messageRes, Snackbar.LENGTH_LONG);
    }

    public void showMessage(@StringRes int messageRes) {
        // Same as showSnackbarRes, so messages use the error snackbar style.
        showSnackbarRes(messageRes);
    }

    public void showServerErrorSnackbar(ViewGroup root) {
        // Shows the server snackbar with no action listener.
        showServerErrorWith(root, null);
    }

    public void showServerError() {
        View root = UiUtils.getContentView(this);
        // The snackbar action comes from getErrorHandler, which is null unless a subclass
        // overrides it.
        showServerErrorWith(root, getErrorHandler());
    }

    public void showServerErrorWith(View root, @Nullable ErrorViews.ErrorListener onRetry) {
        UiUtils.showErrorSnackbarWithAction(root, R.string.error_server_title, Snackbar.LENGTH_LONG, onRetry);
    }

    public void showToast(@StringRes int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showSuccessSnackbar(@StringRes int messageRes) {
        UiUtils.showSuccessSnackbar(UiUtils.getContentView(this), messageRes, Snackbar.LENGTH_LONG);
    }

    public void showConnectionError(ViewGroup root) {
        // Shows the in-layout connection error view, with retry handled by getRetryListener.
        ErrorViews.showConnectionError(root, getRetryListener());
    }

    protected void showServerError(ViewGroup root) {
        ErrorViews.showServerError(root, getRetryListener());
    }

    protected void showProgressDialog() {
        // Once the activity is finishing, no dialog is created and progressDialog keeps its
        // earlier value.
        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_text), true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The set must exist before the bus subscription below is added to it.
        disposables = new CompositeDisposable();

        // Status codes from App.getBus() are handled on the main thread, because a 401 starts
        // LoginActivity.
        disposables.add(App.getBus().observeOn(AndroidSchedulers.mainThread())
                .subscribe(statusCode -> {
                    handleStatusCode(statusCode);
                }));

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Ends the bus subscription and all work added through addDisposable, so their callbacks
        // stop after the activity is destroyed.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow turned on in setupToolbar simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(int titleId) {
        // Once setupToolbar has found a title view, the title goes there, because the action bar's
        // own title is hidden.
        if (titleView != null) {
            titleView.setText(titleId);
            return;
        }
        super.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
            return;
        }
        super.setTitle(title);
    }

    private void handleStatusCode(int statusCode) {
        // Only 401 is acted on. It logs out through startLogout(false) without contacting the
        // push service.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            startLogout(false);
        }
    }
}
