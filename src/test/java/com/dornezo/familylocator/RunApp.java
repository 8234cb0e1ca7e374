package com.dornezo.familylocator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendServer;

/**
 * Not a test: the app's start. Its name matches none of Surefire's default includes, so a plain
 * `mvn test` skips it; run it with `mvn -q test -Dtest=RunApp`. Starts the backend stand-in on
 * 127.0.0.1, points the API setting at it, starts the manifest's launcher activity in Robolectric,
 * follows the activities that it starts and prints the screen that it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        BackendServer server = new BackendServer(0);
        String base = "http://127.0.0.1:" + server.start();
        System.setProperty("locator.api.base", base);
        System.setProperty("locator.feedback.base", base);
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            Activity activity = null;
            for (int hop = 0; hop < 5 && intent != null && intent.getComponent() != null; hop++) {
                String cls = intent.getComponent().getClassName();
                System.out.println("start " + cls);
                activity = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                intent = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("screen " + activity.getClass().getName());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
