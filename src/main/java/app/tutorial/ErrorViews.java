/*
 * Inflates an error panel from layout_error into a given container, with a title, an optional
 * image and an optional retry button, and fades it in. showError first removes any earlier panel,
 * found by the error_layout id, so repeated calls replace the panel rather than stacking another
 * one, as long as the layout carries that id. Tapping retry fades the panel out, removes it and
 * then calls the listener.
 */
package app.tutorial;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hub.mtel.kissmatch.R;

import java.lang.ref.WeakReference;

public abstract class ErrorViews {

    public interface ErrorListener {

        void onErrorAction();

    }

    public interface RetryListener {

        void onRetry();

    }

    public static View showConnectionError(ViewGroup rootView, RetryListener listener) {
        return showError(rootView, R.drawable.ic_error, R.string.error_connection_title, listener);
    }

    public static View showError(ViewGroup rootView, int imageResId, int errorTitleResId, RetryListener listener) {
        // A null container shows nothing and returns null.
        if (rootView == null) {
            return null;
        }

        removeErrorView(rootView);

        final LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        // The container is passed so that its layout params apply, but attachToRoot is false
        // because addView attaches the panel only after its content is set.
        final View errorView = inflater.inflate(R.layout.layout_error, rootView, false);

        TextView titleView = errorView.findViewById(R.id.error_title);
        titleView.setText(errorTitleResId);

        ImageView imageView = errorView.findViewById(R.id.error_image);
        // A value of -1 means no image, and the image view is then hidden instead of being left
        // empty.
        if (imageResId != -1) {
            imageView.setImageResource(imageResId);
        }
        else {
            imageView.setVisibility(View.GONE);
        }

        final View actionView = errorView.findViewById(R.id.error_retry);
        if (listener != null) {
            // Weak references let the container and the listener be collected while the click
            // handler still holds the panel; each is checked for null when the fade ends.
            final WeakReference<ViewGroup> rootViewRef = new WeakReference<>(rootView);
            final WeakReference<RetryListener> listenerRef = new WeakReference<>(listener);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    errorView.animate().alpha(0f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (rootViewRef.get() != null) {
                                rootViewRef.get().removeView(errorView);
                            }
                            if (listenerRef.get() != null) {
                                listenerRef.get().onRetry();
                            }
                        }
                    }).start();
                }
            });
        }
        else {
            actionView.setVisibility(View.GONE);
        }

        // Dodaj u root view
        rootView.addView(errorView);

        // Animiraj pojavljivanje
        errorView.setAlpha(0f);
        errorView.animate().alpha(1f).start();

        return errorView;
    }

    public static View showServerError(ViewGroup rootView, RetryListener listener) {
        return showError(rootView, R.drawable.ic_error, R.string.error_server_title, listener);
    }

    /**
     * The container must not be null; only the first view found with error_layout is removed.
     */
    public static void removeErrorView(ViewGroup rootView) {
        View errorView = rootView.findViewById(R.id.error_layout);
        if (errorView != null) {
            rootView.removeView(errorView);
        }
    }

}
