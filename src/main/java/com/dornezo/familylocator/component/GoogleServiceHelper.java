/*
 * Checks whether Google Play services can be used on this device. When they can't, it shows the
 * library's error dialog for the returned status over the given activity.
 */
package com.dornezo.familylocator.component;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleServiceHelper {

    public static void checkGooglePlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            // 1010 is passed as the request code that the library attaches to the dialog's
            // resolution.
            GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 1010).show();
        }
    }
}
