/*
 * Tests the profile screen's three actions. Renaming goes through an edit dialog, and only the
 * save menu item pushes the name to the facade, the fake server and the action bar title. Logout
 * clears the local session but leaves the server account. Deleting asks for confirmation and then
 * removes the server user. Both exits end on LoginActivity started with FLAG_ACTIVITY_CLEAR_TASK.
 */
package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class UserProfileActivityTest extends AppTest {

    /**
     * Both fields are set by open, which every test must call before using the helpers.
     */
    private String uid;
    private UserProfileActivity profile;

    private void open(String account, String name) {
        uid = signIn(account, name).getUid();
        profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
    }

    /** Waits for the login screen on a cleared task and checks that the local session is gone. */
    private void assertBackAtLogin() {
        // A one-element array lets the lambda keep the intent it saw, since getNextStartedActivity
        // removes each intent it returns.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(profile).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // Bit test: the flag must be among the intent's flags, whatever other flags are set.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(LocatorFacade.getInstance().getCurrentUser());
    }

    @Test
    public void changedNameIsSavedOnServer() {
        open("profile-name", "Pat");
        assertEquals("Pat", ((TextView) profile.findViewById(R.id.tv_user_name)).getText().toString());
        // The tip line is the login_with string filled with the provider name and the signed-in
        // account's address.
        assertEquals(profile.getString(R.string.login_with, "Google", "profile-name@example.com"),
                ((TextView) profile.findViewById(R.id.tv_tip)).getText().toString());

        // Each round reopens the dialog; the middle name equals the stored one, so setting the
        // unchanged name must also close the dialog and update the label.
        for (String name : new String[]{"Patrick", "Pat", "Patty"}) { // back to the stored name, then on
            profile.findViewById(R.id.rela_user_name_modify).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.et)).setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the posted dialog dismissal and label update before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertEquals(name, ((TextView) profile.findViewById(R.id.tv_user_name)).getText().toString());
        }

        shadowOf(profile).clickMenuItem(R.id.save);
        // The save goes through the facade asynchronously, so wait on the local user before
        // checking the server.
        await(() -> "Patty".equals(LocatorFacade.getInstance().getCurrentUser().getName()));
        assertEquals("Patty", server.getUser(uid).name);
        assertEquals("Patty", profile.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void logoutEndsSessionAndOpensLogin() {
        open("profile-logout", "Lou");
        profile.findViewById(R.id.tv_logout).performClick();
        assertBackAtLogin();
        // Logout must not delete the server account, unlike the delete test below.
        assertNotNull(server.getUser(uid));
    }

    @Test
    public void deleteAccountRemovesItFromServer() {
        open("profile-delete", "Dee");
        profile.findViewById(R.id.tv_delete_account).performClick();
        // Delete first shows a confirmation dialog; the account is removed only after its positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertBackAtLogin();
        assertNull(server.getUser(uid));
    }
}
