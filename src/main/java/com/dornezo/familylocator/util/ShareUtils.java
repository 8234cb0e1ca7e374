package com.dornezo.familylocator.util;

import android.content.Context;
import android.content.Intent;

public class ShareUtils {

    /** Opens the system chooser to send the text as plain text. */
    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
