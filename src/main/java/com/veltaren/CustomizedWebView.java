/*
 * A WebView that passes each scroll position change to one optional listener and reports how far
 * its content can scroll vertically.
 */
package com.veltaren;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomizedWebView extends WebView {
    /** Told the new horizontal and vertical offsets on each scroll. */
    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }

    /**
     * Holds at most one listener, and each call to the setter replaces the previous one.
     */
    private OnScrollChangedCallback onScrollChangedCallback;


    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return onScrollChangedCallback;
    }

    /**
     * Gives the largest vertical offset: for example, 3000px of content in an 800px view gives
     * 2200. The result is negative when the content is shorter than the view.
     */
    public int getVerticalScrollRange(){
        return computeVerticalScrollRange() - getHeight();
    }

    public CustomizedWebView(Context context) {
        super(context);
    }

    public CustomizedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, the scroll is handled only by WebView itself.
        if (onScrollChangedCallback != null)
            onScrollChangedCallback.onScroll(l, t);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback scrollChangedCallback) {
        this.onScrollChangedCallback = scrollChangedCallback;
    }
}
