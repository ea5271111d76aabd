/*
 * ViewPager whose touch swiping can be turned off: after setSwipeDisabled both the intercept and
 * the touch handler return false, so touches pass to the pages and the pager never starts a drag.
 */
package quatezo.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swipe between pages can be switched off; pages then change by tabs only.
 */
public class SwipeControllableViewPager extends ViewPager {

    private boolean mSwipeDisabled = false;

    public SwipeControllableViewPager(Context context) {
        super(context);
    }

    public SwipeControllableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nothing here turns swiping back on; the flag stays set for the life of the view.
     */
    public void setSwipeDisabled() {
        mSwipeDisabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !mSwipeDisabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mSwipeDisabled && super.onTouchEvent(event);
    }
}
