/*
 * Completes a logout after the push-token removal request: it closes the activity's progress
 * dialog and runs BaseActivity.logout, whether the request succeeds or fails.
 */
package hub.mtel.kissmatch;

import retrofit2.Response;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

class LogoutOnFailureObserver extends DisposableSingleObserver<Response> {

    final BaseActivity activity;

    LogoutOnFailureObserver(final BaseActivity baseActivity) {
        activity = baseActivity;
    }

    @Override
    public void onSuccess(final Response response) {
        activity.dismissProgressDialog();
        activity.logout();
    }

    @Override
    public void onError(final Throwable t) {
        activity.dismissProgressDialog();
        activity.logout();
    }
}
