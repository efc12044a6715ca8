package com.alraro.lollicam.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout manager of the share dialog's list of share targets.
 */
public class ShareListLayoutManager extends GridLayoutManager {

    public ShareListLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public ShareListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
