/*
 * A four-step selector built from child ImageViews with the ids progress0 to progress3, which must
 * be present inside this RelativeLayout. onLayout looks the children up and registers this bar as
 * their click listener. A tap maps the child id to an index, updates the images if the index
 * changed and always reports onProgressTapped. setProgress posts the same update to the UI thread
 * and reports fromUser as false. Images come from an active/inactive pair of arrays or, when a
 * completed resource is set, from a scheme that marks earlier steps completed and later ones with
 * the fallback image.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alraro.lollicam.R;

public class SpeedProgressBar extends RelativeLayout implements View.OnClickListener {

    /**
     * Filled only in onLayout; until the first layout the entries are null and updateProgress
     * returns without changing anything.
     */
    private final ImageView[] progressViews = new ImageView[4];
    private OnSpeedProgressBarChangedListener onChangedListener = null;
    private int progress = 0;
    private int[] activeResources = null;
    private int[] inactiveResources = null;
    private int fallbackResource = 0;
    /**
     * Zero means not set and selects the active/inactive branch in updateProgress.
     */
    private int completedResource = 0;

    public SpeedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSpeedProgressBarChangedListener(OnSpeedProgressBarChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }

    public void setProgressResources(int[] active, int[] inactive) {
        this.activeResources = active;
        this.inactiveResources = inactive;
    }

    public void setProgressResourcesWithFallback(int[] inactive, int fallback, int completed) {
        this.inactiveResources = inactive;
        this.fallbackResource = fallback;
        this.completedResource = completed;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs on every layout pass, each time fetching the children again and resetting their
        // click listeners; a missing id leaves a null entry that the loop below then dereferences.
        progressViews[0] = (ImageView) findViewById(R.id.progress0);
        progressViews[1] = (ImageView) findViewById(R.id.progress1);
        progressViews[2] = (ImageView) findViewById(R.id.progress2);
        progressViews[3] = (ImageView) findViewById(R.id.progress3);

        for (int i = 0; i < progressViews.length; i++) {
            progressViews[i].setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) return;

        int progress = -1;

        switch (v.getId()) {
            case R.id.progress0:
                progress = 0;
                break;
            case R.id.progress1:
                progress = 1;
                break;
            case R.id.progress2:
                progress = 2;
                break;
            case R.id.progress3:
                progress = 3;
                break;
        }

        // Tapping the current step skips the image update and onProgressChanged, but
        // onProgressTapped still fires below with the unchanged value.
        if (this.progress != progress) {
            updateProgress(progress, true);
        }

        if (onChangedListener != null) {
            onChangedListener.onProgressTapped(this.progress);
        }
    }

    public void setProgress(final int progress) {
        final SpeedProgressBar self = this;
        // Posting defers the update to the UI thread, so the call is usable from any thread, but
        // the new value is not visible through getProgress until the runnable has run.
        self.post(new Runnable() {
            @Override
            public void run() {
                updateProgress(progress, false);
            }
        });
    }

    public int getProgress() {
        return progress;
    }

    private void updateProgress(int progress, boolean fromUser) {
        if (progressViews[0] == null || progressViews[1] == null || progressViews[2] == null || progressViews[3] == null)
            return;

        // The previously selected view goes back to its inactive image and the new index takes its
        // active image, so both arrays need an entry for every index used.
        if (completedResource == 0) {
            progressViews[this.progress].setImageResource(inactiveResources[this.progress]);

            if (inactiveResources != null && inactiveResources.length > 0 && progress < inactiveResources.length) {

                if (progress < inactiveResources.length) {
                    progressViews[progress].setImageResource(activeResources[progress]);
                } else {
                    progressViews[progress].setImageResource(activeResources[0]);
                }
            }
        } else {
            // E.g. progress 2 gives views 0 and 1 the completed image, view 2 the first inactive
            // image and view 3 the fallback image.
            for (int i = 0; i < 4; i++) {
                if (i < progress) {
                    progressViews[i].setImageResource(completedResource);
                } else if (i > progress) {
                    progressViews[i].setImageResource(fallbackResource);
                } else {
                    progressViews[i].setImageResource(inactiveResources[0]);
                }
            }
        }

        // The field changes only after the images, so this.progress in the branch above still
        // names the old step.
        this.progress = progress;

        if (onChangedListener != null) {
            onChangedListener.onProgressChanged(this.progress, fromUser);
        }
    }

    public interface OnSpeedProgressBarChangedListener {
        void onProgressChanged(int progress, boolean fromUser);

        void onProgressTapped(int progress);
    }

}
