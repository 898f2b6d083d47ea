/*
 * Turning swipes off makes both touch handlers return false, so the pager neither intercepts nor
 * scrolls on drags while its children still get their touches. Paging from code is unaffected.
 */
package com.rennerix.mtrade.grinfeld.roman.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages can be kept from being swiped; tabs and setCurrentItem still work.
 */
public class CustomViewPager extends ViewPager {

    private boolean swipeDisabled;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect from the next touch event; the current page stays as it is.
     */
    public void setSwipeDisabled(boolean swipeDisabled) {
        this.swipeDisabled = swipeDisabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !swipeDisabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !swipeDisabled && super.onTouchEvent(event);
    }
}
