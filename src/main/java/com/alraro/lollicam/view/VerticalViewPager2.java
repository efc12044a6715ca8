/*
 * Wraps the library VerticalViewPager with a flag that can switch paging off. While the flag is
 * false, both touch hooks return false without calling the superclass, so the pager neither takes
 * touches from its children nor scrolls on touches of its own.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

/**
 * Vertical view pager whose paging can be turned off.
 */
public class VerticalViewPager2 extends VerticalViewPager {

    private static final String TAG = "VerticalViewPager2";

    /**
     * Starts true, so the pager behaves normally until setEnablePaging(false) is called.
     */
    private boolean enablePaging = true;

    public VerticalViewPager2(Context context) {
        this(context, null);
    }

    public VerticalViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnablePaging(boolean enablePaging) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "setEnablePaging " + enablePaging);
        }
        this.enablePaging = enablePaging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so while paging is disabled the superclass never sees the event
        // and its drag tracking is not updated.
        return enablePaging && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return enablePaging && super.onTouchEvent(event);
    }
}
