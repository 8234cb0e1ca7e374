/*
 * The constructor builds the five star ImageViews. Each star gets a click listener holding its own
 * 1-based rating and an equal layout weight. A click calls choose, which redraws every star by its
 * child position and then tells the optional listener. The bar keeps no rating field, so the value
 * exists only in the star images and the last callback.
 */
package com.dornezo.familylocator.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Five stars in a row. Choosing star n lights stars 1 to n and reports n to the listener.
 */
public class RatingBar extends LinearLayout {

    private static final int STAR_COUNT = 5;

    private OnChosedStarListener listener;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 1; i <= STAR_COUNT; i++) {
            // A final copy for each pass of the loop, so that every listener keeps its own number
            // instead of the loop counter.
            final int rating = i;
            ImageView star = new ImageView(context);
            star.setImageResource(android.R.drawable.btn_star_big_off);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(rating);
                }
            });
            // Width 0 with weight 1 splits the bar's width equally among the five stars.
            addView(star, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void choose(int rating) {
        // Depends on the stars being the only children, in order. For example, choose(3) lights
        // indexes 0 to 2 and clears 3 and 4.
        for (int i = 0; i < STAR_COUNT; i++) {
            ((ImageView) getChildAt(i)).setImageResource(i < rating
                    ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        }
        // Also fires when the same star is chosen again.
        if (listener != null) {
            listener.onChosed(rating);
        }
    }

    public void setOnChosedStarListener(OnChosedStarListener listener) {
        this.listener = listener;
    }

    public interface OnChosedStarListener {
        void onChosed(int rating);
    }
}
