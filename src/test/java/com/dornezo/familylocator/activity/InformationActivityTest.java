/*
 * Opens the information screen and checks its two text views against fixed strings: the app name
 * and a version line.
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InformationActivityTest extends AppTest {

    /** Job 17: the app's name and the manifest's version. */
    @Test
    public void showsAppNameAndVersion() {
        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertEquals("Family Locator", ((TextView) activity.findViewById(R.id.tv_app_name)).getText().toString());
        // The version text is compared with a literal, so a change to the shown version also needs
        // a change here.
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
    }
}
