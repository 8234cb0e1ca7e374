/*
 * Decides when to ask the user for a rating, using counters and flags kept in preferences. Each
 * call to checkAndShowRating counts one app open, and the third open shows the dialog. On other
 * opens it records the install time the first time it runs. After that it shows the dialog once
 * each on the 1st, 3rd and 7th calendar day after install. Once setRated has been called, the
 * whole check is skipped.
 */
package com.dornezo.familylocator.component;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.ui.dialog.RatingDialog;
import com.dornezo.familylocator.util.PrefUtils;

import java.util.Calendar;
import java.util.Date;

public class RatingManager {

    public static void checkAndShowRating(Context context) {
        if (isRated(context)) return;

        // The counter starts at 1 and is stored as one more on every call, so the reads go 1, 2,
        // 3. The dialog appears on the third call only, and on that call the day-offset checks are
        // skipped.
        int openAppFrequency = PrefUtils.getInt(context, "pref_open_app_times", 1);
        PrefUtils.putInt(context, "pref_open_app_times", openAppFrequency + 1);
        if (openAppFrequency == 3) {
            showRatingDialog(context);
        } else {
            long today = System.currentTimeMillis();
            long installTime = PrefUtils.getLong(context, "pref_install_app_date", 0L);
            // A stored 0 means no install time has been recorded yet. The first call that reaches
            // this point saves the current time and shows nothing.
            if (installTime == 0) {
                PrefUtils.putLong(context, "pref_install_app_date", today);
            } else {
                if (isDayOffset(installTime, today, 1)) {
                    // Each day milestone has its own flag, so opening the app again on that same
                    // day does not show the dialog a second time.
                    boolean isShownInDayOffset = PrefUtils.getBoolean(context, "pref_is_showed_in_day_1", false);
                    if (!isShownInDayOffset) {
                        showRatingDialog(context);
                        PrefUtils.putBoolean(context, "pref_is_showed_in_day_1", true);
                    }
                } else if (isDayOffset(installTime, today, 3)) {
                    boolean isShownInDayOffset = PrefUtils.getBoolean(context, "pref_is_showed_in_day_3", false);
                    if (!isShownInDayOffset) {
                        showRatingDialog(context);
                        PrefUtils.putBoolean(context, "pref_is_showed_in_day_3", true);
                    }
                } else if (isDayOffset(installTime, today, 7)) {
                    boolean isShownInDayOffset = PrefUtils.getBoolean(context, "pref_is_showed_in_day_7", false);
                    if (!isShownInDayOffset) {
                        showRatingDialog(context);
                        PrefUtils.putBoolean(context, "pref_is_showed_in_day_7", true);
                    }
                }
            }
        }
    }

    /**
     * Compares calendar days, not elapsed hours. Both year and day-of-year must match. For
     * example, an install on day 365 of a non-leap year with offset 1 matches only day 1 of the
     * next year.
     */
    private static boolean isDayOffset(long installTime, long nowTimestamp, int offset) {
        Calendar calendar = Calendar.getInstance();

        // Move the install date forward by the offset so that year boundaries are handled
        calendar.setTime(new Date(installTime));
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        int targetYear = calendar.get(Calendar.YEAR);
        int targetDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTime(new Date(nowTimestamp));
        int nowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        return calendar.get(Calendar.YEAR) == targetYear && nowDayOfYear == targetDayOfYear;
    }

    private static void showRatingDialog(Context context) {
        // Delay showing the rating dialog on the top activity.

        CountDownTimer showRatingDialogTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The dialog goes on whichever activity is on top after the one-second delay, not
                // on the context passed in. A finishing activity is skipped so the dialog is not
                // shown on a window that is closing.
                Activity activityTop = App.getInstance().getTopActivity();
                if (activityTop != null && !activityTop.isFinishing()) {
                    new RatingDialog(activityTop).show();
                }
            }
        };
        showRatingDialogTimer.start();

    }

    public static boolean isRated(Context context) {
        return PrefUtils.getBoolean(context, "pref_is_rated", false);
    }

    public static void setRated(Context context) {
        PrefUtils.putBoolean(context, "pref_is_rated", true);
    }

}
