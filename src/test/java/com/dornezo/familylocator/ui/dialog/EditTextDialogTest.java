/*
 * Checks EditTextDialog on an InformationActivity. It opens with the given text and the cursor at
 * its end. A positive click on blank text keeps it open without calling back, and any other text
 * reaches the callback unchanged, surrounding spaces included, before the dialog closes.
 */
package com.dornezo.familylocator.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.InformationActivity;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EditTextDialogTest extends AppTest {

    @Test
    public void blankTextKeepsDialogOpenOtherTextIsReportedUntrimmed() {
        String[] got = new String[1];
        EditTextDialog dialog = new EditTextDialog(Robolectric.buildActivity(InformationActivity.class).setup().get(),
                "Bob", text -> got[0] = text);
        dialog.show();
        EditText field = dialog.findViewById(R.id.et);
        assertEquals("Bob", field.getText().toString());
        // The cursor sits at index 3, the length of "Bob", so typing appends.
        assertEquals(3, field.getSelectionStart());

        // Text of spaces only counts as blank; got stays null because the callback never ran.
        field.setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(got[0]);

        field.setText(" Ann ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" Ann ", got[0]);
        assertFalse(dialog.isShowing());
    }
}
