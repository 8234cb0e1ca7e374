package com.dornezo.familylocator.testsupport;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one sandbox class loader per SDK, so static singletons survive from one test
 * to the next while the Application is created anew for every test: WorkManager would throw
 * "already initialized", Glide would keep the old Application, and the app's own database and data
 * layer would keep the previous test's user. Runs inside the sandbox before each test's
 * Application is created (registered in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin).
 */
public class ResetLibrarySingletons implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        clear("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance");
        clear("com.dornezo.familylocator.data.db.AppDatabase", "instance");
        clear("com.dornezo.familylocator.data.LocatorFacade", "instance");
        Glide.tearDown();
        FirebaseAuth.getInstance().signOut();
        AccessToken.setCurrentAccessToken(null);
    }

    private static void clear(String className, String... fields) {
        try {
            Class<?> c = Class.forName(className);
            for (String name : fields) {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
