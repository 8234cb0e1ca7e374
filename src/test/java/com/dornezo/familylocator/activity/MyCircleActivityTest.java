/*
 * Exercises the circle list screen end to end on the fake backend. The test signs in, creates two
 * circles through LocatorFacade and opens MyCircleActivity. It swipes the first row left and
 * confirms the dialog, then checks that the server and the facade's local list both lost that
 * circle. Finally it taps the remaining row and checks that CircleInfoActivity is started with
 * that circle.
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MyCircleActivityTest extends AppTest {

    /** Job 12: the list, swipe a row and leave its circle, tap a row for the circle's info. */
    @Test
    public void swipeLeavesCircleAndTapOpensInfo() {
        // The uid is kept so the server-side membership can be checked after leaving.
        String uid = signIn("mc-1", "Mia").getUid();
        LocatorFacade f = LocatorFacade.getInstance();
        // The created entity is kept only for its id, which is looked up on the server later.
        CircleEntity first = call(l -> f.createCircle("Mc first", l));
        call(l -> f.createCircle("Mc second", l));
        MyCircleActivity activity = Robolectric.buildActivity(MyCircleActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows are bound after data arrives, so wait for both before reading child views.
        await(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("Mc first", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        // The swipe exposes the row's delete image; clicking it opens an AlertDialog whose
        // positive button confirms leaving.
        swipeLeft(row);
        row.findViewById(R.id.img_deleteCircle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getChildCount() == 1);
        // Passes whether the server dropped the circle entirely or kept it without this user as a
        // member.
        assertFalse(server.getCircle(first.getId()) != null && server.getCircle(first.getId()).members.containsKey(uid));
        assertEquals(1, f.getCircleEntityList().size());
        assertEquals("Mc second", f.getCircleEntityList().get(0).getName());

        // After removal, child 0 is the former second row, "Mc second".
        list.getChildAt(0).findViewById(R.id.layout_circlecontent).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(CircleInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Mc second", ((CircleEntity) info.getSerializableExtra("circle")).getName());
    }

    /** Drags the row 200 px to the left and lets go, as a finger does. */
    private static void swipeLeft(View row) {
        // All four events share down time t and are spaced 10 ms apart, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        // x runs 300, 250, 150, 100 (200 px left in total), while y stays at 20.
        int[] xs = {300, 250, 150, 100};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Events go straight to the row view with meta state 0.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 20, 0));
        }
    }
}
