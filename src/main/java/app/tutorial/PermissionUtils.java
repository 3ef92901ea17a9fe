/*
 * Checks runtime permissions: whether every named permission is granted to the app, and whether
 * every entry in a request's result array is a grant.
 */
package app.tutorial;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public abstract class PermissionUtils {


    public static boolean hasAllPermissions(Context context, String... permissions) {
        // A null or empty list counts as not granted, so callers never proceed on an empty check.
        if (permissions == null || permissions.length == 0) {
            return false;
        }
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean allGranted(int[] grantResults) {
        // Empty results, such as those from an interrupted request, count as denied.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    
}
