/*
 * Creates a circle as a signed-in user and reads its invite code straight from the server. It then
 * opens the invite screen with that circle id in the "cid" extra. Finally it checks that the code
 * appears on screen and that the share button starts a chooser wrapping a send intent that carries
 * the code.
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InviteMembersActivityTest extends AppTest {

    /** Job 16: the circle's invite code from the server is shown and shared through a chooser. */
    @Test
    public void showsAndSharesInviteCode() {
        signIn("im-1", "Ivy");
        CircleEntity circle = call(l -> LocatorFacade.getInstance().createCircle("Im family", l));
        String invite = server.getCircle(circle.getId()).inviteCode;
        InviteMembersActivity activity = Robolectric.buildActivity(InviteMembersActivity.class,
                new Intent().putExtra("cid", circle.getId())).setup().get();
        TextView code = activity.findViewById(R.id.tv_invite_code);
        // The code is filled in only after the screen fetches it, so the test polls the view
        // instead of reading it once.
        await(() -> invite.equals(code.getText().toString()));

        activity.findViewById(R.id.btn_share_code).performClick();
        // The share button is expected to start exactly one activity, and that activity is the
        // chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent is nested inside the chooser under EXTRA_INTENT. The text check
        // only requires that it contains the code, so the wording around the code may change.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(invite));
    }
}
