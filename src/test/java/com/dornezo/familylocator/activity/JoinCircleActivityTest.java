/*
 * Tests the join-by-code screen. The toolbar's join item must stay hidden until a typed code
 * resolves to a circle with members. Joining must add the user to that circle on the server and
 * broadcast the change. A second test checks the input rules: letters are upper-cased, nothing is
 * looked up before six characters, an unknown six-character code gives an error toast, and a
 * seventh character is refused. Each test signs in first and then calls open().
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.CircleEntity;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class JoinCircleActivityTest extends AppTest {

    /**
     * Set by open(), so each test has to call open() before using activity or code.
     */
    private JoinCircleActivity activity;
    private EditText code;

    private void open() {
        activity = Robolectric.buildActivity(JoinCircleActivity.class).setup().get();
        code = activity.findViewById(R.id.et_code);
    }

    /**
     * Reads the visibility of the join item in the toolbar menu. This stands for whether joining
     * is currently offered.
     */
    private boolean joinShown() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.join).isVisible();
    }

    /** Job 13: another user's code shows that circle's members; join from the menu. */
    @Test
    public void codeOfAnotherUsersCircleShowsMembersAndJoins() {
        // The circle is created by one user and joined by a second user signed in afterwards, so
        // the code always belongs to another user's circle.
        signIn("jc-owner", "Owen");
        CircleEntity circle = call(l -> LocatorFacade.getInstance().createCircle("Jc family", l));
        String invite = server.getCircle(circle.getId()).inviteCode;
        String uid = signIn("jc-joiner", "Jo").getUid();
        open();
        assertFalse(joinShown());
        // The code is typed in lower case on purpose, to show that the screen upper-cases it
        // before looking it up.
        code.setText(invite.toLowerCase());
        RecyclerView members = activity.findViewById(R.id.recycler);
        // One row is expected: the owner, who is the circle's only member at this point.
        await(() -> members.getChildCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.content_code).getVisibility());
        assertTrue(joinShown());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.join, 0);
        await(() -> activity.isFinishing());
        assertTrue(server.getCircle(circle.getId()).members.containsKey(uid));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("familylocator.maps.friendslocator.data.circle", broadcast.getAction());
        assertEquals(circle.getId(), broadcast.getStringExtra("changed_cid"));
    }

    /** Typed text is upper-cased; only a six-character code is looked up; an unknown one is refused. */
    @Test
    public void sixCharacterRuleAndUnknownCode() {
        signIn("jc-rule", "Rue");
        open();
        // Five characters are one short of a full code. No lookup starts, so no dialog has been
        // shown.
        code.setText("abcde");
        assertEquals("ABCDE", code.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // The sixth character completes the code and starts a lookup. The server knows no circle
        // with code ABCDE1, so it ends in the error toast.
        code.append("1");
        assertEquals("ABCDE1", code.getText().toString());
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // startsWith is used because the toast may carry extra detail after the fixed message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.join_circle_error_when_get_circle_info)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_code).getVisibility());
        assertFalse(joinShown());
        // A seventh character is dropped, which keeps the field at six characters.
        code.append("Z");
        assertEquals("ABCDE1", code.getText().toString());
    }
}
