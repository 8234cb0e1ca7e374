/*
 * Robolectric test of the circle info screen. It passes a circle with two members as the "circle"
 * extra, then checks the action bar title and the order of the member rows. Last, it checks that
 * starting the screen with no extra finishes it.
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class CircleInfoActivityTest extends AppTest {

    /** Job 15: the circle's name as title and its members listed; no circle closes the screen. */
    @Test
    public void showsTitleAndMembers() {
        // The circle gets no id, because the assertions read only its name and members.
        CircleEntity circle = new CircleEntity();
        circle.setName("Ci family");
        circle.setUsers(Arrays.asList(user("Ada"), user("Ben")));
        CircleInfoActivity activity = Robolectric.buildActivity(CircleInfoActivity.class,
                new Intent().putExtra("circle", circle)).setup().get();
        assertEquals("Ci family", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.rv_circle_members);
        // Rows appear only after layout, so the test waits for both before reading children by
        // position.
        await(() -> list.getChildCount() == 2);
        assertEquals("Ada", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Ben", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());

        // Built with no intent at all, so there is no circle extra.
        assertTrue(Robolectric.buildActivity(CircleInfoActivity.class).setup().get().isFinishing());
    }

    private static UserEntity user(String name) {
        UserEntity u = new UserEntity();
        // Each member gets its own uid, built from the name.
        u.setUid("ci-" + name);
        u.setName(name);
        return u;
    }
}
