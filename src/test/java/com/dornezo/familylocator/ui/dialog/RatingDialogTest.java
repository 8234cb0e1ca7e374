/*
 * Checks when RatingDialog appears and what a star choice does. The prompt shows only on the third
 * MainActivity start, with each start destroyed before the next and given a second of looper time.
 * Four stars opens the Play Store page, marks the app rated and hides the main screen's rate
 * banner. Three stars, chosen from the drawer's rate item, opens FeedbackDialog instead with no
 * store page, yet still counts as rated.
 */
package com.dornezo.familylocator.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.MainActivity;
import com.dornezo.familylocator.component.RatingManager;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.UUID;

public class RatingDialogTest extends AppTest {

    @Before
    public void user() {
        // Each test signs in a new account, so MainActivity has a user to load.
        signIn("rate-" + UUID.randomUUID(), "Rae");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static long shown(Class<?> type) {
        // Counts every dialog of this type shown so far, so a repeated prompt would push the count
        // past one.
        return ShadowDialog.getShownDialogs().stream().filter(type::isInstance).count();
    }

    private static void chooseStar(Dialog rating, int stars) {
        ((ViewGroup) rating.findViewById(R.id.rating_bar)).getChildAt(stars - 1).performClick();
        idle(100);
    }

    /** The store page opened by the screen, if any (it may also have asked for permissions). */
    private static Intent storePage(MainActivity main) {
        // Each getNextStartedActivity call consumes one started intent, so the loop returns the
        // first VIEW intent and leaves any later ones unread.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void thirdOpenPromptsAndHighRatingOpensStoreAndHidesBanner() {
        ActivityController<MainActivity> controller = null;
        for (int open = 1; open <= 3; open++) {
            // The previous screen is torn down before the next opens, so each pass counts as one
            // separate open.
            if (controller != null) controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            idle(1000);
            // Opens 1 and 2 show no prompt; open 3 shows exactly one.
            assertEquals(open == 3 ? 1 : 0, shown(RatingDialog.class));
        }
        MainActivity main = controller.get();
        View banner = main.findViewById(R.id.item_banner_rateview);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The prompt is the latest dialog, and four stars counts as a high rating.
        chooseStar(ShadowDialog.getLatestDialog(), 4);
        assertEquals("https://play.google.com/store/apps/details?id=familylocator.maps.friendslocator", storePage(main).getDataString());
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(RatingManager.isRated(main));
    }

    @Test
    public void lowRatingFromDrawerOpensFeedbackInstead() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.rate));
        Dialog rating = ShadowDialog.getLatestDialog();
        // Three stars counts as low, so the rating dialog closes and feedback opens in its place.
        chooseStar(rating, 3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(rating.isShowing());
        assertNull(storePage(main));
        assertTrue(RatingManager.isRated(main));
        // A low rating still hides the banner, since the app now counts as rated.
        assertEquals(View.GONE, main.findViewById(R.id.item_banner_rateview).getVisibility());
    }
}
