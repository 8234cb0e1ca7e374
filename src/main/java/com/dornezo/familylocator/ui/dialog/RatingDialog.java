/*
 * Asks the user to rate the app with a star bar. Choosing a star waits 100 ms, closes the dialog
 * and notifies the optional OnRatedListener. Three stars or fewer then open a FeedbackDialog, and
 * four or more open the app's store page through an ACTION_VIEW intent. The rating is recorded
 * through RatingManager, and a broadcast follows. The negative button only closes the dialog.
 */
package com.dornezo.familylocator.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.component.RatingManager;
import com.dornezo.familylocator.ui.view.RatingBar;

public class RatingDialog extends AlertDialog {
    private OnRatedListener ratedListener;

    public RatingDialog(@NonNull Context context) {
        super(context);
    }

    public RatingDialog(@NonNull Context context, OnRatedListener listener) {
        super(context);
        ratedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.dialog_rating, null);

        final RatingBar ratingBar = view.findViewById(R.id.rating_bar);
        setTitle(getContext().getString(R.string.rating_title));
        setView(view);
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.rating_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        ratingBar.setOnChosedStarListener(new RatingBar.OnChosedStarListener() {
            @Override
            public void onChosed(final int rating) {
                // The 100 ms delay keeps the chosen stars on screen briefly before the dialog
                // closes.
                ratingBar.postDelayed(() ->
                        notifyRated(rating), 100);
            }

            private void notifyRated(int rating) {
                handleRating(rating);
                getContext().sendBroadcast(new Intent("familylocator.maps.friendslocator.rated"));
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Colouring waits for onShow because getButton only returns the button once the
                // dialog's layout has been created.
                Button negativeBtn = getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeBtn.setTextColor(getContext().getResources().getColor(R.color.transparent_black_30));
            }
        });
        super.onCreate(savedInstanceState);
    }

    private void handleRating(int rating) {
        dismiss();
        if (ratedListener != null) {
            ratedListener.onRated();
        }
        // For example, a rating of 3 opens the feedback form and 4 the store page. The feedback
        // dialog reuses this dialog's context after this one is dismissed.
        if (rating <= 3) {
            new FeedbackDialog(getContext()).show();
        } else {
            Intent goMarket = new Intent(Intent.ACTION_VIEW);
            goMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=familylocator.maps.friendslocator"));
            getContext().startActivity(goMarket);

        }
        RatingManager.setRated(getContext());
    }

    public interface OnRatedListener {
        void onRated();
    }
}
