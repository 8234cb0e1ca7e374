/*
 * Turns touches into open and close snaps. Each touch-down and drag is reported to the listener,
 * and on release or cancel the row scrolls either to the button's width or back to 0. onMeasure
 * sets the content child to the screen width before measuring, which keeps the button off screen
 * until the row is scrolled. The layout must have that shape: child 0 must be a ViewGroup with at
 * least two children, or the casts and getChildAt(1) fail.
 */
package com.dornezo.familylocator.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.dornezo.familylocator.util.ScreenUtils;

/**
 * A list row that swipes left to show its delete button. Its one child is a horizontal layout
 * holding the row content (as wide as the screen) and then the delete button. On release the row
 * snaps open when at least half of the button shows, else closed.
 */
public class LeftSlideView extends HorizontalScrollView {

    /**
     * Optional. Every call to it is null-checked.
     */
    private IonSlidingButtonListener listener;

    public LeftSlideView(Context context) {
        this(context, null);
    }

    public LeftSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setHorizontalScrollBarEnabled(false);
    }

    public void setSlidingButtonListener(IonSlidingButtonListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Skipped when no child has been added yet.
        if (getChildCount() > 0) {
            ((ViewGroup) getChildAt(0)).getChildAt(0).getLayoutParams().width = ScreenUtils.getScreenWidth(getContext());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Catches the down event even when a child, such as the button, goes on to handle the
        // touch.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onDownOrMove(this);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.onDownOrMove(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int buttonWidth = ((ViewGroup) getChildAt(0)).getChildAt(1).getWidth();
                // The row opens when at least half the button is showing. With a 160px button, a
                // scrollX of 80 opens the row to 160 and 79 closes it. The scrollX > 0 test keeps
                // a row that has not moved closed, even when the button has zero width.
                if (getScrollX() > 0 && getScrollX() >= buttonWidth / 2) {
                    smoothScrollTo(buttonWidth, 0);
                    if (listener != null) {
                        listener.onMenuIsOpen(this);
                    }
                } else {
                    closeMenu();
                }
                // Returns without calling super, so HorizontalScrollView's own fling does not
                // compete with the snap.
                return true;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void closeMenu() {
        smoothScrollTo(0, 0);
    }

    public interface IonSlidingButtonListener {
        void onMenuIsOpen(View view);

        void onDownOrMove(LeftSlideView slideView);
    }
}
