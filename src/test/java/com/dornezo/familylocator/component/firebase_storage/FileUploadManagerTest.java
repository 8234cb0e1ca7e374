/*
 * Checks how FileUploadManager.uploadImage reports to its listener. An empty path fails at once. A
 * real file succeeds with a url to a file of the same size, and the 30-second timeout must not add
 * a failure afterwards. When storage is silent past 30 seconds, exactly one failure is reported
 * and the late result is dropped.
 */
package com.dornezo.familylocator.component.firebase_storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUploadManagerTest extends AppTest {
    /**
     * Outcomes in arrival order: the success url, or "failure".
     */
    private final List<String> outcomes = new ArrayList<>();
    private final OnImageUploadListener listener = new OnImageUploadListener() {
        public void onSuccess(String url) { outcomes.add(url); }
        public void onFailure() { outcomes.add("failure"); }
    };

    /**
     * Writes a fresh 3-byte image into the cache folder and returns its path.
     */
    private static String photo() throws Exception {
        File f = new File(App.getInstance().getCacheDir(), "me.png");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f.getPath();
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void emptyPathFailsAtOnceAndFinishedUploadIsNotAlsoTimedOut() throws Exception {
        FileUploadManager uploads = new FileUploadManager();
        uploads.uploadImage("", listener);
        // The failure is reported synchronously, before any looper time passes.
        assertEquals(Arrays.asList("failure"), outcomes);
        uploads.uploadImage(photo(), listener);
        // 31 s covers both the upload and the timeout; exactly two outcomes shows no failure
        // followed the success.
        idle(31);
        assertEquals(2, outcomes.size());
        // The success url parses to a file path holding the 3 uploaded bytes.
        assertEquals(3, new File(Uri.parse(outcomes.get(1)).getPath()).length());
    }

    @Test
    public void storageSilentFor30SecondsFailsOnceAndItsLateResultIsDropped() throws Exception {
        new FileUploadManager().uploadImage(photo(), listener);
        // The clock jumps 31 s without running queued work, so the timeout is already due when the
        // backlog runs; only the failure may be recorded.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        idle(1);
        assertEquals(Arrays.asList("failure"), outcomes);
    }
}
