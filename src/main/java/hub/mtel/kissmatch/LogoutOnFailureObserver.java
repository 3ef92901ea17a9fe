package hub.mtel.kissmatch;

import ye.l0_2;

import cc.b_2;

/**
 * Closes the progress dialog and logs out on both success and failure, so a token send always ends
 * in logout.
 */
class LogoutOnFailureObserver extends b_2<l0_2> {

    final BaseActivity activity;

    LogoutOnFailureObserver(final BaseActivity baseActivity) {
        activity = baseActivity;
    }

    @Override
    public void onSuccess(final l0_2 response) {
        activity.dismissProgressDialog();
        activity.logout();
    }

    @Override
    public void onError(final Throwable t) {
        activity.dismissProgressDialog();
        activity.logout();
    }
}
