/*
 * Simulates app opens at chosen dates and hours and counts the RatingDialogs each open shows.
 * While the app is marked rated, no open prompts. After the flag is cleared, the test expects one
 * prompt on the third open, then one on the first open of days 1, 3 and 7. Later opens on those
 * days get nothing, and so do other days. Day counting runs across the year end.
 */
package com.dornezo.familylocator.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.dornezo.familylocator.activity.InformationActivity;
import com.dornezo.familylocator.testsupport.AppTest;
import com.dornezo.familylocator.ui.dialog.RatingDialog;
import com.dornezo.familylocator.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

/** RatingManager is instrumented so that its System.currentTimeMillis follows SystemClock. */
@Config(instrumentedPackages = "com.dornezo.familylocator.component.RatingManager")
public class RatingManagerTest extends AppTest {
    /**
     * The activity dialogs are shown on; it is set at the start of the test, before open is
     * called.
     */
    private Activity top;

    /** One app open at the given day (of December 2030 or later) and hour; returns the prompts shown. */
    private long open(int day, int hour) {
        Calendar at = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds; Calendar is lenient, so day 32 rolls to Jan
        // 1 2031 and day 37 to Jan 6.
        at.clear();
        at.set(2030, Calendar.DECEMBER, day, hour, 0);
        // This sets Robolectric's clock, which the instrumented RatingManager reads as the current
        // time.
        SystemClock.setCurrentTimeMillis(at.getTimeInMillis());
        long before = prompts();
        RatingManager.checkAndShowRating(top);
        // One second lets any delayed dialog show before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return prompts() - before;
    }

    private static long prompts() {
        // getShownDialogs accumulates across the test, so open returns a difference rather than
        // this count.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof RatingDialog).count();
    }

    @Test
    public void promptsOnThirdOpenAndOnDays137AcrossYearEndOnceEach() {
        top = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // Marked rated, three opens on the same day must not prompt.
        RatingManager.setRated(top);
        assertEquals(0, open(30, 8) + open(30, 9) + open(30, 10));
        // Clears the stored flag directly so counting starts again.
        PrefUtils.putBoolean(top, "pref_is_rated", false);

        assertEquals(0, open(30, 11)); // first open: install day
        assertEquals(0, open(30, 12));
        assertEquals(1, open(30, 13)); // third open
        assertEquals(0, open(30, 14));
        // Dec 31 is one calendar day after the Dec 30 install.
        assertEquals(1, open(31, 9)); // day 1
        assertEquals(0, open(31, 10));
        assertEquals(0, open(32, 9)); // Jan 1 2031: day 2
        assertEquals(1, open(33, 9)); // day 3
        // Day 3 already prompted at 09:00, so a later open the same day stays silent.
        assertEquals(0, open(33, 23));
        // Day 35 is Jan 4, day 5 after install, which gets no prompt.
        assertEquals(0, open(35, 9));
        // Jan 6 at 00:00 is only 6 days and 13 hours after the 11:00 install, yet it prompts, so
        // days count by calendar date.
        assertEquals(1, open(37, 0)); // day 7
        assertEquals(0, open(37, 1));
        assertEquals(0, open(38, 9));
    }
}
