/*
 * A FrameLayout subclass with the three standard view constructors, so it can be built in code or
 * inflated from XML with attributes and a default style; it adds no layout or drawing behaviour of
 * its own.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraRatioViewGroup extends FrameLayout {

    private static final String TAG = "CameraRatioViewGroup";

    public CameraRatioViewGroup(Context context) {
        super(context);
    }

    public CameraRatioViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraRatioViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
