/*
 * Declares a service that does no work of its own: binding yields no binder, and start requests
 * change nothing.
 */
package com.dornezo.familylocator.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class LocationUpdateService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, a killed process does not recreate the service.
        return START_NOT_STICKY;
    }
}
