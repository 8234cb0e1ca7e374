/*
 * Checks how ApiException.handleExceptionCode reacts to server codes while a screen is showing,
 * and what changes when none is. Each test starts signed in with InformationActivity set up.
 * confirm reads the latest dialog, presses its positive button and returns the activity that the
 * press started. The codes seen here lead to a forced sign-out with a dialog leading to
 * SplashActivity (610 and the rejected token), an update dialog (310), or nothing visible (404).
 */
package com.dornezo.familylocator.data.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.dornezo.familylocator.activity.InformationActivity;
import com.dornezo.familylocator.activity.SplashActivity;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

public class ApiExceptionTest extends AppTest {
    private UserEntity user;
    private ActivityController<InformationActivity> screen;

    @Before
    public void signedInOnAScreen() {
        // A random uid keeps this user apart from the users of other tests on the same server.
        user = signIn("err-" + UUID.randomUUID(), "Eve");
        screen = Robolectric.buildActivity(InformationActivity.class).setup();
    }

    /** Checks the shown dialog's message, presses its button and returns the screen it opens. */
    private Intent confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that work posted by the button's click handler runs before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((Activity) screen.get()).getNextStartedActivity();
    }

    @Test
    public void rejectedTokenSignsOutAndDialogLeadsToSplash() {
        // Only the token changes, so the request reaches the server and is refused there.
        user.setToken("expired");
        LocatorFacade.getInstance().setCurrentUser(user);
        attempt(l -> LocatorFacade.getInstance().getCircleInviteCode("1", l));
        assertNull(LocatorFacade.getInstance().getCurrentUser());
        Intent next = confirm("Your session has expired. Please sign in again.");
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void lowVersionOffersStoreOtherCodesDoNothingAndNoScreenStillSignsOut() {
        // 404 has no handling of its own here: no dialog appears.
        ApiException.handleExceptionCode(404);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ApiException.handleExceptionCode(310);
        // The update dialog opens the app's store listing, and the user stays signed in.
        assertEquals("https://play.google.com/store/apps/details?id=familylocator.maps.friendslocator",
                confirm("Please update the app to keep using it.").getDataString());
        assertNotNull(LocatorFacade.getInstance().getCurrentUser());

        // With the screen destroyed and the dialog history reset, 610 still signs the user out but
        // has nowhere to show a dialog.
        screen.pause().stop().destroy();
        ShadowAlertDialog.reset();
        ApiException.handleExceptionCode(610);
        assertNull(LocatorFacade.getInstance().getCurrentUser());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
