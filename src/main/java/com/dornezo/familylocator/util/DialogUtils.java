/*
 * Keeps the loading dialog in a static field. showLoading first dismisses any previous dialog,
 * then shows a new one without a title, holding a spinner, that the user cannot cancel, and
 * remembers it. showLoadingDialog and dismissLoadingDialog are aliases for the same two calls.
 */
package com.dornezo.familylocator.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * One modal loading dialog at a time: showing a new one dismisses the previous one.
 */
public class DialogUtils {

    /**
     * Holds the dialog and, through it, its context until dismissLoading clears it.
     */
    private static Dialog loadingDialog;

    public static void showLoading(Context context) {
        dismissLoading();
        // With a null context or a finishing activity nothing is shown, but the earlier dialog has
        // still been dismissed.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        // The back button cannot close it. Only dismissLoading can.
        dialog.setCancelable(false);
        dialog.show();
        loadingDialog = dialog;
    }

    public static void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window is already gone with its activity.
            }
        }
        // Cleared even when the dialog was no longer showing, so a stale dialog is not kept.
        loadingDialog = null;
    }

    public static void showLoadingDialog(Context context) {
        showLoading(context);
    }

    public static void dismissLoadingDialog() {
        dismissLoading();
    }
}
