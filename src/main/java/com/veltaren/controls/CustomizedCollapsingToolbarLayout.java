/*
 * Measures the collapsing toolbar normally, then measures it again at a fixed height with the top
 * system inset taken off, but only when the parent left the height unconstrained and an inset was
 * recorded.
 */
package com.veltaren.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.lang.reflect.Field;

import androidx.core.view.WindowInsetsCompat;

public class CustomizedCollapsingToolbarLayout extends CollapsingToolbarLayout {
    public CustomizedCollapsingToolbarLayout(Context context) {
        super(context);
    }

    public CustomizedCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }




    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try {
            //check if lastInsets > 0 and MeasureSpec.getMode() == UNSPECIFIED
            //set the height
            //getMeasuredHeight() - lastInsets
            Field insetsField = this.getClass().getSuperclass().getDeclaredField("lastInsets");
            // lastInsets is a private field of CollapsingToolbarLayout, so it is read by
            // reflection and must be made accessible first.
            insetsField.setAccessible(true);
            WindowInsetsCompat windowInsetsCompat = (WindowInsetsCompat) insetsField.get(this);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int lastInsets = (windowInsetsCompat != null ? windowInsetsCompat.getSystemWindowInsetTop() : 0);

            // Example: a 300 px first measure with a 24 px top inset becomes an exact 276 px
            // second measure; bounded height modes keep the first result.
            if (heightMode == MeasureSpec.UNSPECIFIED && lastInsets > 0 ) {
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                                this.getMeasuredHeight()  - lastInsets,
                                MeasureSpec.EXACTLY
                        )
                );
            }
        } catch (Exception exception) {
            // Any reflection or cast failure is swallowed, leaving the first measurement in place.
            exception.getMessage();
        }
    }
}
