/*
 * Forwards event names to the AppsFlyer SDK from a ThreadPool thread.
 */
package com.dornezo.familylocator.component.report.appsflyer;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.dornezo.familylocator.util.ThreadPool;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyer {

    public static void logEvent(final Context context, final String name, final String plusParam){
        if(TextUtils.isEmpty(name)) return;
        ThreadPool.execute(() -> trackEvent(name, context));
    }

    private static void trackEvent(String name, Context context){
        Map<String, Object> property = new HashMap<>();
        // The only property maps the event name to itself, e.g. "share" gives {share: share}, and
        // plusParam is not used.
        property.put(name, name);
        AppsFlyerLib.getInstance().trackEvent(context, name, property);
    }

}
