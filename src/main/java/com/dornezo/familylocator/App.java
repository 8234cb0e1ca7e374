/*
 * Keeps one Application object reachable through static getters and registers that object for its
 * own activity lifecycle callbacks. At startup it initialises the database, WorkManager and the
 * analytics user id, in that order. The callbacks keep a list of live activities and the one
 * resumed last, so other code can find an activity without holding one.
 */
package com.dornezo.familylocator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dornezo.familylocator.component.report.analytics.Analytics;
import com.dornezo.familylocator.data.db.AppDatabase;

import java.util.ArrayList;
import java.util.List;

import androidx.work.Configuration;
import androidx.work.WorkManager;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Null until onCreate runs, so getInstance and getContext return null before the application
     * is created.
     */
    private static App instance;

    /**
     * Live activities in creation order; the last one is on top.
     */
    private final List<Activity> activities = new ArrayList<>();

    /**
     * The activity resumed last, kept until it is destroyed.
     */
    private Activity currentActivity;

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the init calls below, so any code they reach that calls getInstance or
        // getContext already gets this object.
        instance = this;
        // Only activities created after this registration are recorded in the list.
        registerActivityLifecycleCallbacks(this);
        AppDatabase.init();
        // No manifest merger here, so work-runtime's own initializer provider never runs.
        WorkManager.initialize(this, new Configuration.Builder().build());
        Analytics.setAnalyticsUserId(this);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The newest still-live activity, which can differ from getCurrentActivity. For example, if A
     * and then B are created and B is destroyed while current, this returns A and
     * getCurrentActivity returns null until A resumes.
     */
    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        // Only the destroyed activity is cleared, so an activity resumed later stays current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
