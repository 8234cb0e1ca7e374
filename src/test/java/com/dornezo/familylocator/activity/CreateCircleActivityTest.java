/*
 * Drives the circle-creation screen twice in one test. First the name field is left empty, and the
 * screen must refuse it and stay open. Then a name padded with spaces must reach the server
 * trimmed, and the app must announce the new circle with a broadcast. The server's state is read
 * directly through the shared server field from AppTest.
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;

public class CreateCircleActivityTest extends AppTest {

    /** Job 14: an empty name is refused with a toast; a named circle is created and announced. */
    @Test
    public void createsNamedCircleAndRefusesEmptyName() {
        String uid = signIn("cc-1", "Cleo").getUid();
        CreateCircleActivity activity = Robolectric.buildActivity(CreateCircleActivity.class).setup().get();
        activity.findViewById(R.id.btn_create).performClick();
        // The refusal toast is polled for rather than read at once, so the check still holds if
        // the toast is posted after the click returns.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.create_circle_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Zero circles for this user shows that the refused click sent nothing that created a
        // circle.
        assertEquals(0, server.circlesOf(uid).size());

        ((EditText) activity.findViewById(R.id.et_circle_name)).setText(" Cc family ");
        activity.findViewById(R.id.btn_create).performClick();
        // The screen finishing marks the end of creation. Only then is the server list read, so
        // get(0) has an entry to return.
        await(activity::isFinishing);
        BackendServer.Circle circle = server.circlesOf(uid).get(0);
        assertEquals("Cc family", circle.name);
        // Only the last recorded broadcast is checked, which is the one sent by this create.
        // Earlier broadcasts may sit before it in the list.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("familylocator.maps.friendslocator.data.circle", sent.get(sent.size() - 1).getAction());
        assertEquals(circle.id, sent.get(sent.size() - 1).getStringExtra("changed_cid"));
    }
}
