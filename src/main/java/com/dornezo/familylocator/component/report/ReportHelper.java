/*
 * Single entry point for event reporting that sends each event to both Analytics and AppsFlyer,
 * each gated by its own static switch, using the application context from App.
 */
package com.dornezo.familylocator.component.report;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.component.report.analytics.Analytics;
import com.dornezo.familylocator.component.report.appsflyer.AppsFlyer;

public class ReportHelper {

    /**
     * google analytics report switch
     */
    private static boolean analyticsEnabled = true;

    /**
     * AppsFlyer report switch
     */
    private static boolean appsFlyerEnabled = true;

    //=============================== Public Method ===================================//

    public static void logEvent(@NonNull String eventName){
        // Null or empty names are dropped before reaching either backend, despite the @NonNull
        // hint.
        if(TextUtils.isEmpty(eventName)) return;
        if(analyticsEnabled){
            // The one-argument form passes an empty extra, so Analytics records the event name as
            // a parameter key with an empty value.
            Analytics.logEvent(App.getContext(), eventName, "");
        }
        if(appsFlyerEnabled){
            AppsFlyer.logEvent(App.getContext(), eventName, "");
        }
    }

    public static void logEvent(@NonNull String eventName, String plusParam){
        if(TextUtils.isEmpty(eventName)) return;
        if(analyticsEnabled){
            Analytics.logEvent(App.getContext(), eventName, plusParam);
        }
        if(appsFlyerEnabled){
            // AppsFlyer does not use plusParam, so only the event name reaches it.
            AppsFlyer.logEvent(App.getContext(), eventName, plusParam);
        }
    }

}
