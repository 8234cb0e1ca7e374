// Stand-in for the AppsFlyer SDK AppsFlyerLib: attribution calls only go to logcat (tag "AppsFlyer").
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", "event " + eventName + " " + eventValues);
    }

    /**
     * Tracks an app open from the activity.
     */
    public void sendDeepLinkData(Activity activity) {
        Log.i("AppsFlyer", "app open from " + activity.getClass().getSimpleName());
    }
}
