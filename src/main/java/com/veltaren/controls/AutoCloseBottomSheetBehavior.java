/*
 * Extends the bottom sheet behavior so that, while the sheet is expanded, a press and release
 * within 200 ms hides the sheet instead of passing the release on.
 */
package com.veltaren.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Calendar;

public class AutoCloseBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Time of the last press seen while expanded; it starts at 0, so a release with no recorded
     * press is never quick.
     */
    public long touchDownTime;

    public AutoCloseBottomSheetBehavior(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    // A quick tap on the expanded sheet hides it
    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if(getState() == STATE_EXPANDED) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:{
                    // Example: press at 1000 ms and release at 1150 ms give 150, under 200, so the
                    // sheet hides and the event is consumed.
                    if (Calendar.getInstance().getTimeInMillis() - touchDownTime < 200) {
                        setState(STATE_HIDDEN);
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    touchDownTime = Calendar.getInstance().getTimeInMillis();
                    break;
                }
            }
        }
        return super.onTouchEvent(parent, child, event);
    }
}
