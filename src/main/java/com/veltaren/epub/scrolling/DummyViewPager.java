package com.veltaren.epub.scrolling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.io.Serializable;

/**
 * The scrolling reader's pager. Its pages change by scrolling (PagerTouchListener and the page's
 * script), not by swiping; it is Serializable so each page's arguments can carry it.
 */
public class DummyViewPager extends ViewPager implements Serializable {
    public DummyViewPager(Context context) {
        super(context);
    }

    public DummyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pager never intercepts or consumes touches, so swipes reach the page's web view and the
     * pager moves only through setCurrentItem.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
