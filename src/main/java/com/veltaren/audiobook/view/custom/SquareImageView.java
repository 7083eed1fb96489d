/*
 * Forces the image view to be square by measuring it normally and then making the height equal to
 * the measured width.
 */
package com.veltaren.audiobook.view.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // super.onMeasure must run first so the measured width is valid; a view measured at 300 by
        // 450 becomes 300 by 300.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);

    }
}
