/*
 * Opens FeedbackDialog from MainActivity's drawer item and checks what its send button does. Sent
 * feedback reaches the local BackendServer with the email and the signed-in uid, then the dialog
 * closes and a thank-you toast appears. Blank content keeps the dialog open with focus on the
 * content field, and a blank email is sent as a dash. Entries are found on the server by content
 * that embeds a per-test UUID, because the one server is shared by every test in the run.
 */
package com.dornezo.familylocator.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.MainActivity;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.UUID;

public class FeedbackDialogTest extends AppTest {
    private final String id = UUID.randomUUID().toString();
    private FeedbackDialog dialog;
    private String uid;

    /** Opens the feedback dialog from the main screen's drawer. */
    @Before
    public void openFromDrawer() {
        uid = signIn("fb-" + id, "Fay").getUid();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.feedback));
        // The dialog opened by the menu item is the latest one Robolectric recorded.
        dialog = (FeedbackDialog) ShadowDialog.getLatestDialog();
    }

    private void send(String content, String email) {
        ((EditText) dialog.findViewById(R.id.et_content)).setText(content);
        ((EditText) dialog.findViewById(R.id.et_email)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's main-thread work finish; the upload itself completes later on
        // OkHttp's threads, hence the awaits that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, String> sent(String content) {
        // Returns null until an entry with exactly this content has arrived.
        for (Map<String, String> f : server.feedbacks()) {
            if (content.equals(f.get("content"))) return f;
        }
        return null;
    }

    @Test
    public void feedbackFromDrawerReachesTheFeedbackBackend() {
        send("Great app " + id, "fay@example.com");
        await(() -> sent("Great app " + id) != null);
        Map<String, String> f = sent("Great app " + id);
        assertEquals("fay@example.com", f.get("email"));
        assertEquals(uid, f.get("userUuid"));
        assertFalse(dialog.isShowing());
        // The toast is awaited rather than read at once, as it may only follow the backend's
        // answer.
        await(() -> "Thank you for your feedback".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void blankContentKeepsDialogOpenAndBlankEmailIsSentAsDash() {
        send("   ", "fay@example.com");
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.et_content).hasFocus());
        dialog.onBackPressed(); // back still closes it
        assertFalse(dialog.isShowing());
        // The same dialog is reopened and must still send a second entry.
        dialog.show();
        send("Only text " + id, "  ");
        await(() -> sent("Only text " + id) != null);
        assertEquals("-", sent("Only text " + id).get("email"));
        assertFalse(dialog.isShowing());
    }
}
