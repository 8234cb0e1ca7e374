// Stand-in for Google Play services (play-services-location) LocationSettingsStatusCodes: SUCCESS, RESOLUTION_REQUIRED, ... from CommonStatusCodes.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    private LocationSettingsStatusCodes() {
    }
}
