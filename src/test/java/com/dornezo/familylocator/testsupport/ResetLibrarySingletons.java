package com.dornezo.familylocator.testsupport;

import com.bumptech.glide.Glide;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one sandbox class loader per SDK, so static singletons of libraries survive from one test
 * to the next while the Application is created anew for every test. WorkManager 1.0.0 then throws
 * "WorkManager is already initialized" from Application.onCreate in the second test, and Glide keeps the first
 * test's Application. Runs inside the sandbox before each test's Application is created
 * (registered in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin).
 */
public class ResetLibrarySingletons implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Class<?> impl = Class.forName("androidx.work.impl.WorkManagerImpl");
            for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
                Field f = impl.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Glide.tearDown();
        if (Boolean.getBoolean("spike.debug")) {
            System.out.println("ResetLibrarySingletons loaded by " + getClass().getClassLoader());
        }
    }
}
