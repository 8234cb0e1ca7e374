/*
 * Static helpers that look up packages and contexts: whether a package is installed, this app's
 * version name, and the Activity behind a context.
 */
package com.dornezo.familylocator.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * A package counts as installed when getPackageInfo finds it. NameNotFoundException means
     * false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Unwraps context wrappers (a dialog's themed context, for example) down to the activity, or null. */
    public static Activity getActivity(Context context) {
        // Walks each wrapper's base context in turn. An Application is a wrapper but not an
        // Activity, so the walk goes past it to its base and ends with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the app's own package cannot be looked up.
            return "";
        }
    }
}
