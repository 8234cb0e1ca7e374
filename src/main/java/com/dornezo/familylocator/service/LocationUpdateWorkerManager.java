/*
 * Lazily created singleton that schedules and cancels the periodic location upload job.
 * startPeriodicUpdates enqueues a repeating LocationUpdateWorker request with network constraints,
 * and stopUpdates cancels what WorkManager holds for the app.
 */
package com.dornezo.familylocator.service;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class LocationUpdateWorkerManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private volatile static LocationUpdateWorkerManager instance;

    public static LocationUpdateWorkerManager getInstance() {
        if (instance == null) {
            synchronized (LocationUpdateWorkerManager.class) {
                if (instance == null) {
                    instance = new LocationUpdateWorkerManager();
                }
            }
        }
        return instance;
    }

    public void startPeriodicUpdates() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiredNetworkType(NetworkType.NOT_ROAMING)
                .build();


        PeriodicWorkRequest periodicWorkRequest =
                new PeriodicWorkRequest.Builder(LocationUpdateWorker.class, 5, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .build();

        // enqueue is not unique: each call adds another periodic request alongside any already
        // queued.
        WorkManager.getInstance().enqueue(periodicWorkRequest);
    }

    public void stopUpdates() {
        // cancelAllWork cancels every work request of the app, not only the location job.
        WorkManager.getInstance().cancelAllWork();
    }
}
