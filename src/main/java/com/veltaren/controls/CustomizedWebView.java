/*
 * A WebView that passes each scroll change to an optional callback and lets an optional gesture
 * detector see touches before the view's own handling.
 */
package com.veltaren.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomizedWebView extends WebView {

    public OnScrollChangedCallback scrollCallback;
    public GestureDetector gestureDetector;

    public CustomizedWebView(Context context) {
        super(context);
    }

    public CustomizedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return scrollCallback;
    }

    /**
     * Content height minus view height, which is how far the page can scroll; 3000 px of content
     * in a 1000 px view gives 2000.
     */
    public int getVerticalScrollRange() {
        return computeVerticalScrollRange() - getHeight();
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the new horizontal and vertical offsets reach the callback; the old ones are
        // dropped.
        if (scrollCallback != null)
            scrollCallback.onScrolled(l, t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector == null) {
            return super.onTouchEvent(event);
        }
        // When the detector consumes an event, the short-circuit skips the WebView's own handling
        // of it, so its scrolling and clicks never see that event.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setGestureDetector(GestureDetector gestureDetector){
        this.gestureDetector = gestureDetector;
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    /**
     * Callback for scroll position changes of the web view
     */
    public interface OnScrollChangedCallback {
        void onScrolled(int l, int t);
    }
}
