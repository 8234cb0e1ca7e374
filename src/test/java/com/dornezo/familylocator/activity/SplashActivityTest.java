/*
 * Checks SplashActivity's delayed hand-off, driving time through Robolectric's main looper. With
 * no stored user it opens LoginActivity, but only while in front: stopping drops the pending
 * hand-off, and coming back restarts the full wait. With a stored user it opens MainActivity,
 * copies the launch extras "type" and "cid", and finishes itself.
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class SplashActivityTest extends AppTest {

    /**
     * Advances the main looper's clock by ms and runs every task due within that span.
     */
    private static void idleMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void withoutUserOpensLoginAfter700msButNotWhileHidden() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = c.get();
        idleMs(600);
        // Stopped at 600 ms, short of the wait; the further 1000 ms would have fired any surviving
        // 700 ms task, so a null result proves the task was dropped.
        c.pause().stop();
        idleMs(1000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Back in front the full wait starts again.
        c.restart().resume();
        // 600 ms after resume there is still nothing, but at 750 ms Login has started, so the
        // delay counts from resume and not from the first start.
        idleMs(600);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleMs(150);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withStoredUserOpensMainWithLaunchExtras() {
        // A stored session sends the splash down the main-screen path.
        signIn("splash-user", "Sam");
        Intent launch = new Intent().putExtra("type", "check_in").putExtra("cid", "c-42");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        idleMs(750);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("check_in", main.getStringExtra("type"));
        assertEquals("c-42", main.getStringExtra("cid"));
        assertTrue(splash.isFinishing());
    }
}
