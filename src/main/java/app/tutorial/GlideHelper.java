/*
 * Returns Glide's request manager for a context, fragment or activity, cast to AppRequestManager
 * so that callers get the app's builder types; the cast fails unless Glide creates that class.
 */
package app.tutorial;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public abstract class GlideHelper {

    public static AppRequestManager requestManagerFor(Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    public static AppRequestManager requestManagerFor(Fragment fragment) {
        return (AppRequestManager) Glide.with(fragment);
    }

    public static AppRequestManager requestManagerFor(FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }

}
