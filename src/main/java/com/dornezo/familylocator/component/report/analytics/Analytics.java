/*
 * Sends Firebase Analytics events from a ThreadPool thread rather than the caller's thread, and
 * sets the Firebase user id to the id from ReportUtils.
 */
package com.dornezo.familylocator.component.report.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dornezo.familylocator.component.report.ReportUtils;
import com.dornezo.familylocator.util.ThreadPool;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    public static void setAnalyticsUserId(Context context){
        FirebaseAnalytics.getInstance(context).setUserId(ReportUtils.getUserId(context));
    }

    /**
     * The lock covers only queueing the task, because the event itself is logged later on a pool
     * thread.
     */
    public static synchronized void logEvent(final Context context, final String name, final String plusParam){
        if(TextUtils.isEmpty(name)) return;
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                // The event name doubles as the single parameter key, e.g. logEvent(ctx, "share",
                // "sms") logs event share with {share: sms}.
                params.putString(name, plusParam);
                FirebaseAnalytics.getInstance(context).logEvent(name, params);
            }
        });
    }
}
