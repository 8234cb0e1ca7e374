/*
 * Checks that WebActivity loads the "url" extra into its web view with JavaScript on and file
 * access off, and loads nothing when the extra is missing.
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebActivityTest extends AppTest {

    /**
     * Builds and sets up a fresh activity for the intent and returns its web view.
     */
    private static WebView open(Intent intent) {
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get().findViewById(R.id.web_view);
    }

    @Test
    public void loadsThePageOfTheUrlExtraWithoutFileAccess() {
        WebView web = open(new Intent().putExtra("url", "https://help.example/faq.html"));
        assertEquals("https://help.example/faq.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(false, web.getSettings().getAllowFileAccess());

        // With no "url" extra, no page is loaded at all.
        assertNull(shadowOf(open(new Intent())).getLastLoadedUrl());
    }
}
