/*
 * Static UI helpers: converting dp to pixels, finding an activity's content view, resolving a
 * themed colour, hiding the soft keyboard, and filling a token widget from a User with a click
 * that opens the payment screen. The snackbar helpers resolve a message and colour resource, then
 * hand off to makeSnackbar, which applies the background colour, white text and an optional retry
 * action.
 */
package app.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import hub.mtel.kissmatch.PaymentActivity;
import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.User;
import hub.mtel.kissmatch.widget.PieChart;

public abstract class UiUtils {

    public static int dpToPx(Context context, int dp) {
        // applyDimension multiplies by the screen density and the cast truncates; for example 20dp
        // at density 3.0 gives 60px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static View getContentView(Activity activity) {
        if (activity != null) {
            // android.R.id.content is the frame that holds the layout passed to setContentView.
            return activity.getWindow().getDecorView().findViewById(android.R.id.content);
        } else {
            return null;
        }
    }

    public static int resolveColor(Context context, AttributeSet attrs, int attrId, int defStyleAttr, int defStyleRes) {
        // Only one attribute is requested, so its value is at index 0. The default of 0
        // (transparent) is returned when the attribute is not set, and the array is recycled
        // because TypedArray instances are pooled.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{attrId}, defStyleAttr, defStyleRes);
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) (view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            // Uses the view's window token, so the view must be attached for the keyboard to be
            // hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the total of primary and secondary tokens, plus the secondary action count against its
     * threshold as text and as a pie-chart percentage.
     */
    public static void bindTokenView(ViewGroup container, final User user, final ActivityResultLauncher<Intent> launcher) {
        View tokenContainer = container.findViewById(R.id.token_container);
        tokenContainer.setVisibility(View.VISIBLE);
        String actionCount = user.getSecondaryTokensActionCount() + "/" + user.getSecondaryTokensActionThreshold();
        // Float division gives a percentage, e.g. 3 of 10 gives 30.0; a threshold of 0 yields
        // Infinity or NaN instead of throwing.
        float progress = (float) user.getSecondaryTokensActionCount() / user.getSecondaryTokensActionThreshold() * 100f;
        ((TextView) tokenContainer.findViewById(R.id.token_count)).setText(String.valueOf(user.getPrimaryTokens() + user.getSecondaryTokens()));
        ((TextView) tokenContainer.findViewById(R.id.token_action_counter)).setText(actionCount);
        ((PieChart) tokenContainer.findViewById(R.id.token_chart)).setProgress(progress, true);
        tokenContainer.setOnClickListener(v -> {
            // Launched through the caller's ActivityResultLauncher, so the payment screen's result
            // goes back to the caller's registered callback.
            launcher.launch(new Intent(v.getContext(), PaymentActivity.class).putExtra("user", user));
        });
    }

    public static void showErrorSnackbar(View container, int resMessage, int duration) {
        // Error helpers use the red snack colour and success helpers the green one.
        showColoredSnackbar(container, resMessage, R.color.snack_red, duration, null);
    }

    public static void showErrorSnackbarWithAction(View container, int resMessage, int duration, ErrorViews.ErrorListener errorListener) {
        showColoredSnackbar(container, resMessage, R.color.snack_red, duration, errorListener);
    }

    public static void showErrorText(View container, String text, int duration) {
        makeSnackbar(container, text, ContextCompat.getColor(container.getContext(), R.color.snack_red), duration, null);
    }

    public static void showSuccessSnackbar(View container, int resMessage, int duration) {
        showColoredSnackbar(container, resMessage, R.color.snack_green, duration, null);
    }

    public static void showSuccessText(View container, String text, int duration) {
        if (container != null) {
            makeSnackbar(container, text, ContextCompat.getColor(container.getContext(), R.color.snack_green), duration, null);
        }
    }

    public static void showColoredSnackbar(View container, int resMessage, int colorRes, int duration, ErrorViews.ErrorListener errorListener) {
        if (container != null) {
            // The string and colour resource ids are resolved to actual values before the shared
            // builder is called.
            makeSnackbar(container, container.getResources().getString(resMessage), ContextCompat.getColor(container.getContext(), colorRes), duration, errorListener);
        }
    }

    /**
     * color is a boxed Integer so that null can mean keeping Snackbar's default background.
     */
    public static void makeSnackbar(View container, String text, Integer color, int duration, ErrorViews.ErrorListener errorListener) {
        if (container == null) {
            return;
        }
        final Snackbar snackbar = Snackbar.make(container, text, duration);
        // The retry action is added only when a listener is given; tapping it calls onErrorAction.
        if (errorListener != null) {
            snackbar.setAction(R.string.error_retry_action, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorListener.onErrorAction();
                }
            });
        }
        if (color != null) {
            snackbar.getView().setBackgroundColor(color);
        }
        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
        // The text is forced to white so it stays readable on the red or green background.
        snackbarText.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
