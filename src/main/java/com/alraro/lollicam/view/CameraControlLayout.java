/*
 * Runs the camera's touch controls overlay: a focus marker placed at the tap point and a vertical
 * exposure slider, hidden 1700 ms after the last interaction. Child views are looked up in
 * onSizeChanged, so methods that use them without null checks must run after the first layout.
 * Each show, focus, gesture and exposure call restarts one shared hide timer on the main handler.
 * When the timer fires, hideControls stores the slider position and tells the listener the
 * controls went away. adjustExposure applies a relative level on top of that stored position.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.utils.AnimationHelper;

public class CameraControlLayout extends RelativeLayout {

    private static final String TAG = "CameraControlLayout";

    private View cameraControlView;
    private RelativeLayout exposureControl = null;
    private VerticalSeekBar exposureSeekBar;
    private TextView exposureText = null;
    private TextView exposureMinus = null;
    private View cameraFocusView;
    private int screenWidth;
    /**
     * This is the slider position that adjustExposure offsets from. It changes only on layout, on
     * auto-hide and in resetExposure, not during adjustment, so a whole gesture is measured from
     * one base.
     */
    private int savedProgress = 50;
    private boolean focusActive = false;

    private ControlVisibilityListener listener;

    public interface ControlVisibilityListener {
        void onControlsVisibilityChanged(boolean visible);
    }

    public CameraControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    public void setListener(ControlVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        exposureControl = (RelativeLayout) findViewById(R.id.exposure_control);
        exposureSeekBar = (VerticalSeekBar) findViewById(R.id.exposure_seekbar);
        exposureText = (TextView) findViewById(R.id.exposure_text);
        exposureMinus = (TextView) findViewById(R.id.exposure_minus);

        cameraControlView = findViewById(R.id.camera_control_view);
        cameraFocusView = findViewById(R.id.camera_focus_view);

        // Seeds the exposure base from the bar's initial progress once the child views exist.
        savedProgress = exposureSeekBar.getProgress();

        exposureSeekBar.setEnabled(false);
    }

    // Gesture updates only keep the controls visible by restarting the hide timer
    public void onGestureUpdate(float x, float y, float l) {
        resetHideTimer();
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Returns true, and notifies the listener, only when at least one of the two panels was
     * visible, so repeated timeouts send no duplicate hide events. Saving the progress here makes
     * the next adjustExposure start from the last shown value.
     */
    private boolean hideControls() {
        focusActive = false;

        if (cameraControlView.getVisibility() == View.VISIBLE || exposureControl.getVisibility() == View.VISIBLE) {
            savedProgress = exposureSeekBar.getProgress();

            cameraControlView.setVisibility(View.GONE);
            exposureControl.setVisibility(View.GONE);

            if (listener != null) {
                listener.onControlsVisibilityChanged(false);
            }

            return true;
        } else {
            return false;
        }
    }

    public void showCaptureAnimation() {
        View captureView = findViewById(R.id.capture_view);

        if (captureView != null) {
            captureView.clearAnimation();
            captureView.setVisibility(View.VISIBLE);

            Animation captureAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.capture);
            captureAnimation.setAnimationListener(AnimationHelper.createVisibilityListener(captureView, View.GONE));

            captureView.startAnimation(captureAnimation);
        }
    }

    public void showExposureControls() {
        exposureControl.setVisibility(View.VISIBLE);
        exposureSeekBar.setVisibility(View.VISIBLE);

        resetHideTimer();
    }

    public void showFocusAt(float posX, float posY) {
        if (cameraControlView != null) {
            focusActive = true;

            exposureControl.setVisibility(View.VISIBLE);
            exposureSeekBar.setVisibility(View.VISIBLE);

            cameraControlView.setVisibility(View.VISIBLE);

            // cameraControlView need to be measured before.
            if (cameraControlView.getMeasuredWidth() == 0 || cameraControlView.getMeasuredHeight() == 0) {
                cameraControlView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            }

            // Centres the control on the tap: width 200 and tap x 500 give setX 300.
            cameraControlView.setX(posX - (cameraControlView.getMeasuredWidth() / 2));
            cameraControlView.setY(posY - (cameraControlView.getMeasuredHeight() / 2));

            cameraFocusView.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.focus));

            Animation focusAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ev_focus);
            cameraFocusView.startAnimation(focusAnimation);
        }

        resetHideTimer();
    }

    public void setFocusFailed(boolean success) {
        // The failed drawable is set only when the argument is false; true leaves the focus
        // drawable that showFocusAt set.
        if (cameraFocusView != null && !success) {
            cameraFocusView.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.focus_failed));
        }

        resetHideTimer();
    }

    /**
     * Unlike hideControls, this neither saves the slider position nor notifies the listener.
     */
    public void hideExposureControls() {
        if (cameraControlView != null) {
            cameraControlView.setVisibility(View.GONE);
        }
        if (exposureControl != null) {
            exposureControl.setVisibility(View.GONE);
        }
    }

    public void resetExposure() {
        if (exposureSeekBar != null) {
            int max = exposureSeekBar.getMax();
            exposureSeekBar.setProgress(max / 2);

            exposureSeekBar.setProgress(max / 2);
            exposureText.setText("0.0");
            exposureMinus.setVisibility(GONE);

            savedProgress = max / 2;
        }
    }

    public boolean isControlVisible() {
        return cameraControlView != null &&
                (cameraControlView.getVisibility() == View.VISIBLE || exposureControl.getVisibility() == View.VISIBLE);
    }

    public float adjustExposure(float level) {
        // The focus marker is re-shown only while a focus tap is active; auto-hide clears
        // focusActive.
        if (cameraControlView != null && focusActive) {
            cameraControlView.setVisibility(View.VISIBLE);
        }

        int max = exposureSeekBar.getMax();
        // level is a fraction of half the bar. With max 100 and base 50, level 0.5 gives progress
        // 75, and level 1.5 gives 125, clamped to 100.
        int progress = savedProgress + (int)(level * max / 2);

        if (progress > max) {
            progress = max;
        }
        if (progress < 0) {
            progress = 0;
        }

        exposureSeekBar.setProgress(progress);
        // Converts the clamped progress back to the range -1..1, so the returned level reflects
        // clamping: the 1.5 example returns 1.0.
        level = (float)(progress - (max / 2)) * 2 / max;

        resetHideTimer();

        // The text shows the magnitude truncated to one decimal and then doubled. Level 0.5 shows
        // "1.0", and level -0.5 also shows "1.0", with the separate minus view made visible.
        String exposure = "" + Math.abs((((int)(level * 10)) / 10.0f) * 2);
        exposureText.setText(exposure);
        if (level < 0) {
            exposureMinus.setVisibility(VISIBLE);
        } else {
            exposureMinus.setVisibility(GONE);
        }

        return level;
    }

    private void resetHideTimer() {
        // Removing first keeps at most one pending hide, so the controls disappear 1700 ms after
        // the latest call rather than the first.
        ThreadUtils.getMainHandler().removeCallbacks(hideRunnable);
        ThreadUtils.getMainHandler().postDelayed(hideRunnable, 1700);
    }
}
