/*
 * Checks that checkGooglePlayServices shows no dialog when run on a set-up LoginActivity in the
 * test environment.
 */
package com.dornezo.familylocator.component;

import static org.junit.Assert.assertNull;

import com.dornezo.familylocator.activity.LoginActivity;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class GoogleServiceHelperTest extends AppTest {

    @Test
    public void availablePlayServicesShowNoDialog() {
        GoogleServiceHelper.checkGooglePlayServices(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
