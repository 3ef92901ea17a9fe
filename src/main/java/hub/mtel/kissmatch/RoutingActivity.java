/*
 * Runs a login Single behind a progress dialog. On success it saves the returned token and
 * restarts the task at MainActivity marked afterLogin; on failure it shows the error and the
 * screen stays.
 */
package hub.mtel.kissmatch;

import android.content.Intent;

import db.SessionStore;

import hub.mtel.kissmatch.domain.AccessToken;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;

/**
 * Base of the login screens. It stores the login that the server returns and opens MainActivity,
 * whose gate then sends an incomplete account to its first missing onboarding step.
 */
public abstract class RoutingActivity extends BaseActivity {

    protected void performLogin(Single<AccessToken> login) {
        showProgressDialog();
        addDisposable(login.subscribeWith(new DisposableSingleObserver<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                dismissProgressDialog();
                // Saved before MainActivity starts, so the first requests made there can read the
                // login from SessionStore.
                SessionStore.saveLogin(token);
                Intent intent = new Intent(RoutingActivity.this, MainActivity.class);
                intent.putExtra("afterLogin", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                showError(e);
            }
        }));
    }
}
