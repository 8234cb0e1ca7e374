// Stand-in for Firebase Analytics FirebaseAnalytics: events go to logcat (tag "FirebaseAnalytics").
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private volatile String userId;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void logEvent(String name, Bundle params) {
        // Event names go unchecked here; Firebase Analytics rejects invalid ones.
        Log.i("FirebaseAnalytics", "user " + userId + " event " + name + " " + params);
    }
}
