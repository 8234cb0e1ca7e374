/*
 * Toggles the soft keyboard through the input method manager. SHOW_FORCED keeps the keyboard up
 * until it is hidden explicitly.
 */
package com.dornezo.familylocator.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class InputUtils {

    /** Shows the keyboard for the focused input. */
    public static void showSoftInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // This is a toggle: if the keyboard is already showing, the call can hide it instead.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
