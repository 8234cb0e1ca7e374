/*
 * Checks that ReportHelper.logEvent reaches both the FirebaseAnalytics and AppsFlyer loggers, with
 * the analytics entry tagged by ReportUtils' install id; the checks read log output. A second test
 * checks that a generated install id survives a simulated restart because it is read back from
 * preferences.
 */
package com.dornezo.familylocator.component.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.testsupport.AppTest;
import com.dornezo.familylocator.util.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

public class ReportHelperTest extends AppTest {

    /**
     * True if any log entry under the tag contains the text.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void eventReachesAnalyticsUnderInstallIdAndAppsFlyer() {
        String id = ReportUtils.getUserId(App.getInstance());
        ReportHelper.logEvent("menu_open", "drawer");
        // Both loggers write asynchronously, hence the wait.
        await(() -> logged("FirebaseAnalytics", "user " + id + " event menu_open") && logged("AppsFlyer", "event menu_open"));
        assertTrue(logged("FirebaseAnalytics", "menu_open=drawer"));
    }

    /** Without an Android id or serial the id is random, so only the stored copy keeps it stable. */
    @Test
    public void installIdIsKeptAcrossLaunches() throws Exception {
        App app = App.getInstance();
        // Removes every source of an existing id: no ANDROID_ID, an empty stored preference and a
        // cleared static cache, so getUserId has to generate one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        PrefUtils.putString(app, "pref_stat_user_id", "");
        Field cached = ReportUtils.class.getDeclaredField("userId");
        cached.setAccessible(true);
        cached.set(null, null);
        String id = ReportUtils.getUserId(app);
        // The id must be 32 lowercase hex characters; it is passed as the message so a failure
        // shows it.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        cached.set(null, null); // a new process
        // With the cache cleared, the only way to get the same id is the stored preference.
        assertEquals(id, ReportUtils.getUserId(app));
    }
}
