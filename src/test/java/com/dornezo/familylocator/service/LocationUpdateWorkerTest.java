/*
 * Checks LocationUpdateWorker against the local BackendServer. Each test signs in a fresh user and
 * puts a simulated fix on Robolectric's LocationManager shadow. It then runs the worker either
 * through WorkManager or by calling doWork directly, and reads the place the server stored for
 * that uid. The direct runs pin down which device states lead to an upload, and every one of them
 * is expected to return success. The last test checks that MainActivity cancels the periodic work
 * while it lives and enqueues it again when destroyed.
 */
package com.dornezo.familylocator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.activity.MainActivity;
import com.dornezo.familylocator.data.net.http.Https;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

import backend.BackendServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class LocationUpdateWorkerTest extends AppTest {
    private String uid;
    private ShadowLocationManager locations;

    @Before
    public void signedInUser() {
        // A random account id gives each test its own server user, so a place uploaded in an
        // earlier test can't satisfy serverPlace().
        uid = signIn("worker-" + UUID.randomUUID(), "Wes").getUid();
        // The shadow of the app's LocationManager lets the tests inject fixes and switch providers
        // on and off.
        locations = shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Waits until OkHttp has no call left, so an upload that was sent has been answered. */
    static void awaitHttpIdle() {
        try {
            // Https keeps its OkHttpClient in a private static field, read here by reflection so
            // the test can watch its dispatcher; a missing field fails the test as an
            // AssertionError.
            Field f = Https.class.getDeclaredField("okHttpClient");
            f.setAccessible(true);
            Dispatcher d = ((OkHttpClient) f.get(null)).dispatcher();
            // Running plus queued reaching zero means every call handed to this client has
            // finished, so an assertion that nothing was uploaded can safely follow.
            await(() -> d.runningCallsCount() + d.queuedCallsCount() == 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void deviceAt(String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // simulateLocation records the fix as that provider's last known location, which is what
        // the worker is expected to upload.
        locations.simulateLocation(l);
    }

    private BackendServer.Place serverPlace() {
        // Null until the server has received a place for this uid.
        return server.getUser(uid).lastPlace;
    }

    private ListenableWorker.Result runWorker() {
        // Built by hand with run attempt 0, an executor that runs tasks inline and null for the
        // last two arguments, so doWork runs on the test thread without WorkManager scheduling it.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null);
        return new LocationUpdateWorker(App.getInstance(), params).doWork();
    }

    @Test
    public void workerRunByWorkManagerUploadsLastKnownLocationAndCountsAsSucceeded() {
        // Fine permission and a GPS fix are set before enqueueing, so the upload should carry
        // 48.85, 2.35.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deviceAt(LocationManager.GPS_PROVIDER, 48.85, 2.35);
        OneTimeWorkRequest run = OneTimeWorkRequest.from(LocationUpdateWorker.class);
        WorkManager.getInstance().enqueue(run);
        // The upload goes over HTTP and is answered on OkHttp's threads, so the test polls the
        // server until the place appears.
        await(() -> serverPlace() != null);
        assertEquals(48.85, serverPlace().latitude, 1e-6);
        assertEquals(2.35, serverPlace().longitude, 1e-6);
        // a retry would leave the work enqueued in backoff, and a periodic one would lose its period
        await(() -> WorkManager.getInstance().getWorkInfoById(run.getId()).get().getState() == WorkInfo.State.SUCCEEDED);
    }

    @Test
    public void uploadsOnlyWithPermissionAnEnabledProviderAndAKnownFix() {
        // The network fix is in place before any permission is granted, so only the missing
        // permission stops the first run.
        deviceAt(LocationManager.NETWORK_PROVIDER, 10, 20);
        assertEquals(ListenableWorker.Result.success(), runWorker()); // no permission
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // All three providers are turned off, which models location being switched off entirely.
        for (String p : new String[]{LocationManager.PASSIVE_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            locations.setProviderEnabled(p, false);
        }
        assertEquals(ListenableWorker.Result.success(), runWorker()); // location switched off
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(ListenableWorker.Result.success(), runWorker()); // no GPS fix known yet
        // Waits out any request the three runs might have sent before checking that no place
        // reached the server.
        awaitHttpIdle();
        assertNull(serverPlace());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true); // passive off: best enabled provider
        // GPS is off and network is on, so the worker should take the network fix at 10, 20;
        // longitude 20 is what tells it apart.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        await(() -> serverPlace() != null);
        assertEquals(20, serverPlace().longitude, 1e-6);
    }

    @Test
    public void mainStopsPeriodicWorkWhileAliveAndStartsItOnDestroy() throws Exception {
        // setup() runs create through resume; the immediate pause, stop and destroy should leave
        // the periodic work enqueued.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop().destroy();
        assertEquals(WorkInfo.State.ENQUEUED, onlyPeriodicState());
        // A second MainActivity coming up cancels that same work, which is still the single entry
        // under the tag.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(WorkInfo.State.CANCELLED, onlyPeriodicState());
    }

    private static WorkInfo.State onlyPeriodicState() throws Exception {
        // Periodic work is looked up with the worker's class name as its tag; exactly one entry is
        // required, so a duplicate enqueue fails the size check.
        java.util.List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosByTag(LocationUpdateWorker.class.getName()).get();
        assertEquals(1, infos.size());
        return infos.get(0).getState();
    }
}
