/*
 * Base fragment that keeps the fragment's Rx subscriptions in one CompositeDisposable and decides
 * how errors, progress and messages are shown. Subscriptions added through addSubscription live
 * from onCreate until resetSubscriptions or onDestroy disposes them, and onResume rebuilds the
 * container if it was disposed. showError, showThrowableInActivity and showErrorMessage turn a
 * throwable into a connection or server snackbar. showErrorState makes the same choice for error
 * views inside a container. Subclasses supply the retry and error callbacks through the two
 * overridable hooks.
 */
package app.chats;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import java.net.UnknownHostException;

import io.reactivex.rxjava3.observers.DisposableObserver;
import app.tutorial.ErrorViews;
import utils.NetworkUtils;
import app.tutorial.UiUtils;
import hub.mtel.kissmatch.BaseActivity;
import hub.mtel.kissmatch.R;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class BaseStateFragment extends Fragment {

    private CompositeDisposable subscriptions;

    @Override
    public void onResume() {
        // A disposed CompositeDisposable disposes anything added to it at once, so a fresh one is
        // needed for subscriptions added after resuming.
        if (subscriptions == null || subscriptions.isDisposed()) {
            this.subscriptions = new CompositeDisposable();
        }
        super.onResume();
    }

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container is created here so addSubscription works from onCreate onward, before the
        // first onResume.
        subscriptions = new CompositeDisposable();
    }

    @Override
    public void onDestroy() {
        // Stops every tracked subscription, including the inset observer from bindTopMargin, so
        // none can touch views after destruction.
        subscriptions.dispose();
        super.onDestroy();
    }

    public void showConnectionError(ViewGroup view) {
        ErrorViews.showConnectionError(view, getRetryListener());
    }

    protected void showServerError(ViewGroup view) {
        ErrorViews.showServerError(view, getRetryListener());
    }

    /**
     * Precondition: call only after onCreate, because subscriptions is null before then.
     */
    public void addSubscription(Disposable subscription) {
        this.subscriptions.add(subscription);
    }

    protected void dismissProgress() {
        // The reference is null until showProgressDialog has run.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void resetSubscriptions() {
        // Drops the current subscriptions but leaves a usable container so callers can keep
        // adding.
        subscriptions.dispose();
        subscriptions = new CompositeDisposable();
    }

    /**
     * Returns null by default; subclasses override it to give the snackbar action used by
     * showError and showServerErrorInActivity.
     */
    protected ErrorViews.ErrorListener getErrorCallback() {
        return null;
    }

    protected ErrorViews.RetryListener getRetryListener() {
        // A subclass opts in by implementing RetryListener; otherwise null is passed on to
        // ErrorViews.
        if (this instanceof ErrorViews.RetryListener) {
            return (ErrorViews.RetryListener) this;
        } else {
            return null;
        }
    }

    public Observable<Insets> getSystemBarInsets() {
        FragmentActivity activity = getActivity();
        // Only a BaseActivity host provides insets; any other host yields null, which
        // bindTopMargin checks.
        if (activity instanceof BaseActivity) {
            return ((BaseActivity) activity).getSystemBarInsets();
        } else {
            return null;
        }
    }

    public void showError(View contentView, @NonNull Throwable e) {
        ErrorViews.ErrorListener errorCallback = getErrorCallback();
        showErrorMessage(contentView, e, errorCallback);
    }

    public void showErrorMessage(View contentView, Throwable e, ErrorViews.ErrorListener errorCallback) {
        // For example, an UnknownHostException gets the connection title, and so does any
        // throwable raised while the device is offline; everything else gets the server title.
        if (isConnectionError(e)) {
            UiUtils.showErrorSnackbarWithAction(contentView, R.string.error_connection_title, Snackbar.LENGTH_LONG, errorCallback);
        } else {
            showServerErrorSnackbar(contentView, errorCallback);
        }
    }

    public void showThrowableInActivity(Throwable e) {
        View contentView = UiUtils.getContentView(getActivity());
        showError(contentView, e);
    }

    protected void showErrorState(@NonNull Throwable e, ViewGroup container) {
        if (isConnectionError(e)) {
            showConnectionError(container);
        } else {
            showServerError(container);
        }
    }

    /**
     * Because of the connectivity check, even a server failure is classed as a connection error
     * while offline. requireContext throws if the fragment is detached.
     */
    public boolean isConnectionError(@NonNull Throwable e) {
        return e instanceof UnknownHostException
                || !NetworkUtils.isConnected(requireContext());
    }

    /**
     * Applies the top system-bar inset as the view's top margin.
     */
    public void bindTopMargin(View view) {
        // Without the activity's insets the view keeps its layout margin.
        Observable<Insets> systemBarInsets = getSystemBarInsets();
        if (systemBarInsets != null) {
            // The observer is tracked so it is disposed together with the fragment.
            addSubscription(systemBarInsets.subscribeWith(new DisposableObserver<Insets>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(@NonNull Throwable e) {

                }

                @Override
                public void onNext(@NonNull Insets insets) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    // Only views whose parent uses margin layout params are changed. For example,
                    // a top inset of 63 px sets topMargin to 63, replacing the layout value.
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = insets.top;
                        // Setting the params again makes the new margin take effect.
                        view.setLayoutParams(layoutParams);
                    }
                }
            }));
        }
    }

    public void showMessage(@StringRes int messageRes) {
        // Shown on the activity's content view, not on this fragment's view.
        UiUtils.showErrorSnackbar(UiUtils.getContentView(getActivity()), messageRes, Snackbar.LENGTH_LONG);
    }

    public void showServerErrorInActivity() {
        View contentView = UiUtils.getContentView(getActivity());
        ErrorViews.ErrorListener errorCallback = getErrorCallback();
        showServerErrorSnackbar(contentView, errorCallback);
    }

    public void showServerErrorSnackbar(View contentView, ErrorViews.ErrorListener errorCallback) {
        UiUtils.showErrorSnackbarWithAction(contentView, R.string.error_server_title, Snackbar.LENGTH_LONG, errorCallback);
    }

    public void showToast(int toastRes) {
        Toast.makeText(getContext(), toastRes, Toast.LENGTH_LONG).show();
    }

    protected void showProgressDialog() {
        // The stored reference is overwritten, so dismissProgress only dismisses the most recent
        // dialog.
        progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.progress_text), true);
    }
}
