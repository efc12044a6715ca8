package com.alraro.lollicam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Album cell root. While square (the default, used by the grid) its height follows its width;
 * setSquare(false) lets the one-column feed wrap the content to the image's own ratio.
 */
public class SquareLayout extends FrameLayout {

    private boolean square = true;

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSquare(boolean square) {
        if (this.square != square) {
            this.square = square;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (square) {
            // the width spec is used for both sides, so the cell is as tall as it is wide
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
