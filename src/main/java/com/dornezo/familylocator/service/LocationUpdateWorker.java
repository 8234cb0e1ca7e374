/*
 * Runs as a WorkManager job that reads the device's last known location and posts it to the
 * backend. doWork calls reportLastLocation, which checks location permission and picks a provider.
 * It uses the passive provider, or the best enabled coarse-accuracy provider if the passive one is
 * disabled. It then reads that provider's cached fix without asking for a new one. A found fix
 * becomes a PlaceEntity holding only latitude and longitude and goes to
 * LocatorFacade.uploadUserLocation, whose listener only logs the outcome.
 */
package com.dornezo.familylocator.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.component.PermissionManager;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.PlaceEntity;
import com.dornezo.familylocator.data.net.DataRequestListener;

public class LocationUpdateWorker extends Worker {

    public LocationUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("worker-->", "doWork");
        reportLastLocation();
        // Returns SUCCESS on every run, whether or not a location was found or uploaded, so the
        // periodic work keeps its period.
        return Result.success();
    }

    /**
     * The lint suppression rests on the hasLocationPermission check at the top. Each failed check
     * returns quietly, and doWork still reports success.
     */
    @SuppressLint("MissingPermission")
    private void reportLastLocation() {
        boolean hasPermission = PermissionManager.hasLocationPermission(getApplicationContext());
        if (!hasPermission) {
            return;
        }
        LocationManager locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        // The passive provider only delivers fixes that other requests already obtained, so it is
        // tried first and asks for no new positioning.
        String providerName = locationManager.getProvider(LocationManager.PASSIVE_PROVIDER).getName();
        boolean enable = locationManager.isProviderEnabled(providerName);
        if (!enable) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // With enabledOnly true, getBestProvider returns null when no enabled provider meets
            // the criteria; the recheck below handles that null.
            providerName = locationManager.getBestProvider(criteria, true);
        }

        // Checked again because the fallback provider from getBestProvider may differ from the
        // passive one, or be null when no provider is enabled.
        enable = providerName != null && locationManager.isProviderEnabled(providerName);
        if (!enable) {
            return;
        }

        // getLastKnownLocation gives a cached fix, which may be old, or null when the provider has
        // none; null ends the run without an upload.
        Location location = locationManager.getLastKnownLocation(providerName);
        if (location != null) {
            Log.d("worker-->", "getLatitude:" + location.getLatitude());
            Log.d("worker-->", "getLongitude:" + location.getLongitude());
            PlaceEntity place = new PlaceEntity();
            place.setLatitude(location.getLatitude());
            place.setLongitude(location.getLongitude());
            uploadLocation(place);
        }
    }

    private void uploadLocation(PlaceEntity place) {
        // Both callbacks only log: the returned user id is unused, and a failure is not retried
        // within this run.
        LocatorFacade.getInstance().uploadUserLocation(place, new DataRequestListener.DataListener<String>() {
            @Override
            public void start() {

            }

            @Override
            public void success(String userId) {
                onUploadSuccess(userId);
            }

            @Override
            public void failed(Exception e) {
                Log.d("worker-->", "uploadLocation-failed");
                e.printStackTrace();
            }

            public void onUploadSuccess(String userId) {
                Log.d("worker-->", "uploadLocation-success");
            }
        });
    }
}
