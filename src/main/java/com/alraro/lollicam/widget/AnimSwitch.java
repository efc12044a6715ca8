package com.alraro.lollicam.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alraro.lollicam.R;

/**
 * A two-position switch. progress 0 puts the handle at the left (unchecked) and 1 at the right
 * (checked). The handle and both icons are each half the width wide.
 */
public class AnimSwitch extends FrameLayout {

    public interface OnCheckedChangeListener {

        void onCheckedChanged(AnimSwitch switchView, boolean isChecked);
    }

    private RectF bounds;
    private float minFlingVelocity;
    private float startProgress;
    private float downTouchX;
    private float lastTouchX;
    /**
     * Kept within 0 to 1. The handle's x is progress times half the width.
     */
    private float progress;
    private int cornerRadius = -1;
    private boolean checked = false;
    private int animDuration = 100;
    private Interpolator interpolator;
    private boolean animating = false;
    private final Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            stepAnimation();
        }
    };
    private int remainingDuration;
    private long touchDownTime;
    private ImageView leftIcon, rightIcon;
    private OnCheckedChangeListener checkedListener;
    private ImageView handleView;

    /**
     * Represents a switch widget.
     *
     * @param context Context to create this switch view for
     */
    public AnimSwitch(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    /**
     * Represents a switch widget.
     *
     * @param context Context to create this switch view for
     * @param attrs   Init attributes
     */
    public AnimSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    /**
     * Represents a switch widget.
     *
     * @param context  Context to create this  view for
     * @param attrs    Init attributes
     * @param defStyle Style to load
     */
    public AnimSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    /**
     * Initialize this view with given attributes and style attributes.
     *
     * @param context         Context for this view
     * @param attrs           Attributes coming from XML
     * @param defStyleAttr    Default style attributes
     * @param defStyleRes     Default style resources
     */
    protected void init(Context context,
                        AttributeSet attrs,
                        int defStyleAttr,
                        int defStyleRes) {

        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();

        initViews(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Initialize the views
     * (1) Read switch size,
     * (2) Set corner radius,
     * (3) Initialize view composition params,
     * (4) Set up background shape drawables for the switch and its handle
     *
     * @param context      Context for this view
     * @param attrs Attributes
     * @param defStyleAttr Attr style
     * @param defStyleRes  Res style
     */
    protected void initViews(Context context
            , AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimSwitch);


        int defaultBtnWidth = getResources().getDimensionPixelSize(R.dimen.doodling_default_sw_w);
        int defaultBtnHeight = getResources().getDimensionPixelSize(R.dimen.doodling_default_sw_h);

        // Attribute index 1 gives the width and index 0 the height. Each falls back to the default
        // dimension.
        int btnWidth = a.getDimensionPixelSize(1, defaultBtnWidth);
        int btnHeight = a.getDimensionPixelSize(0, defaultBtnHeight);
        a.recycle();

        bounds = new RectF();

        leftIcon = new ImageView(context);
        rightIcon = new ImageView(context);
        handleView = new ImageView(context);

        rightIcon.setImageResource(R.drawable.lol_td_btn_text_off);
        leftIcon.setImageResource(R.drawable.lol_td_btn_doodle_off);
        handleView.setImageResource(R.drawable.lol_td_btn_doodle_on);

        // Set bounds
        bounds.left = 0;
        bounds.right = btnWidth;
        bounds.top = 0;
        bounds.bottom = btnHeight;

        // Initialize rounded corners with (pill shaped) default values
        cornerRadius = btnHeight / 2;

        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setShape(GradientDrawable.RECTANGLE);
        bgShape.setCornerRadius(cornerRadius);
        bgShape.setColor(getResources().getColor(R.color.doodling_sw_back));
        setBackground(bgShape);

        GradientDrawable handleShape = new GradientDrawable();
        handleShape.setShape(GradientDrawable.RECTANGLE);
        handleShape.setCornerRadius(cornerRadius);
        handleShape.setColor(Color.WHITE);
        int lineWidth = getResources().getDimensionPixelSize(R.dimen.doodling_switch_handle_line);
        int lineColor = getResources().getColor(R.color.doodling_sw_line);
        handleShape.setStroke(lineWidth, lineColor);

        handleView.setBackground(handleShape);

        // Handle and icons each take half of the width
        int horizontalPadding = btnWidth / 2;

        LayoutParams handleParam =
                new LayoutParams(horizontalPadding
                        , LayoutParams.MATCH_PARENT);
        LayoutParams lIconParam = new LayoutParams(horizontalPadding
                , LayoutParams.MATCH_PARENT);
        LayoutParams rIconParam = new LayoutParams(horizontalPadding
                , LayoutParams.MATCH_PARENT);

        // Align left
        handleParam.gravity = Gravity.LEFT;
        handleView.setLayoutParams(handleParam);

        lIconParam.gravity = Gravity.LEFT;
        leftIcon.setLayoutParams(lIconParam);

        rIconParam.gravity = Gravity.RIGHT;
        rightIcon.setLayoutParams(rIconParam);

        // Add three views
        addView(leftIcon);
        addView(rightIcon);
        addView(handleView);
    }

    /**
     * Sets the checked state of this view and updates GUI.
     *
     * @param checked Indicates whether this view should be checked
     */
    public void setChecked(boolean checked) {
        // The listener fires only on a real change, and before the handle image and animation
        // update.
        if (this.checked != checked) {
            this.checked = checked;

            if (checkedListener != null) {
                checkedListener.onCheckedChanged(this, this.checked);
            }
        }
        // The handle image is reset on every call, even when the state is unchanged.
        if(checked) {
            handleView.setImageResource(R.drawable.lol_td_btn_text_on);
        }else {
            handleView.setImageResource(R.drawable.lol_td_btn_doodle_on);
        }

        float target = this.checked ? 1 : 0;

        // There is no animation when progress already sits at the target, as after a drag released
        // at the end.
        if (progress != target) {
            startAnimation();

        }
    }

    /**
     * Toggles the checked state of this view.
     * <p/>
     * Will have no effect if it is disabled
     */
    public void toggle() {
        if (isEnabled()) {
            setChecked(!checked);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        // This always returns true, so the switch keeps receiving the rest of the gesture.
        super.onTouchEvent(event);
        final float dx = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastTouchX = dx;
                downTouchX = lastTouchX;
                if (animating) {
                    animating = false;
                    if (getHandler() != null) {
                        getHandler().removeCallbacks(animationTask);
                    }
                }
                touchDownTime = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drag distance is measured against half the width. With a width of 200, 25 px to
                // the right adds 0.25 before clamping.
                final float trackWidth = bounds.width() / 2;
                final float dp = ((dx - lastTouchX) / trackWidth);
                progress = Math.min(1, Math.max(0, progress + dp));
                updateVisuals();
                lastTouchX = dx;
                break;
            case MotionEvent.ACTION_UP:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                // Velocity in pixels per second
                final float velocity = ((dx - downTouchX)
                        / (SystemClock.uptimeMillis() - touchDownTime)) * 1000;
                if (Math.abs(velocity) >= minFlingVelocity) {
                    setChecked(isEnabled() ? velocity > 0 : checked);
                } else {
                    // A slow release with the handle still near its starting side counts as a tap
                    // and toggles. Otherwise the handle snaps to the nearer side.
                    if ((!checked && (progress < .1f)) || (checked && (progress > .9f))) {
                        toggle();
                    } else {
                        setChecked(isEnabled() ? progress > .5f : checked);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // A cancel never toggles; it only snaps to the nearer side.
                setChecked(isEnabled() ? progress > .5f : checked);
                break;
        }
        return true;
    }


    private void updateVisuals() {
        float trackWidth = bounds.width() / 2;

        handleView.setX(trackWidth * progress);

        if (progress > 0.2f) {
            // The left icon fades and grows from progress 0.2 to 1.0 as (p - 0.2) / 0.8, so 0.6
            // gives 0.5.
            float alpha = ((progress - 0.2f) * 10) / 8;
            leftIcon.setAlpha(alpha);
            leftIcon.setScaleX(alpha);
            leftIcon.setScaleY(alpha);
        } else {
            leftIcon.setAlpha(0f);
            leftIcon.setScaleX(0f);
            leftIcon.setScaleY(0f);
        }

        if (progress < 0.8f) {
            // This mirrors the left icon, shrinking from 0.8 down to 0 as (0.8 - p) / 0.8, so 0.4
            // gives 0.5.
            float alpha = ((0.8f - progress) * 10) / 8;
            rightIcon.setAlpha(alpha);
            rightIcon.setScaleX(alpha);
            rightIcon.setScaleY(alpha);
        } else {
            rightIcon.setAlpha(0f);
            rightIcon.setScaleX(0f);
            rightIcon.setScaleY(0f);
        }
    }

    /**
     * Registers a callback to be invoked when the checked state of this view changes.
     *
     * @param listener Listener to register for checked state changes
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }


    // Animation

    /**
     * Starts toggle animation.
     */
    private void startAnimation() {
        if (getHandler() != null) {
            prepareAnimation();

            animating = true;
            // The frame delay is 1000/120 = 8 ms in long division.
            getHandler().postAtTime(animationTask, SystemClock.uptimeMillis() + (1000L / 120L));
        } else {
            // While not attached there is no handler, so the handle jumps straight to the target.
            progress = checked ? 1 : 0;
        }
        updateVisuals();
    }

    /**
     * Prepares triggered updates of toggle animation.
     */
    private void prepareAnimation() {
        // touchDownTime doubles as the animation start time, so a new touch down shifts a running
        // animation.
        touchDownTime = SystemClock.uptimeMillis();

        startProgress = progress;

        // Duration scales with the distance left. A full move takes 100 ms; going from 0.3 to
        // checked takes 70 ms.
        remainingDuration = (int) (animDuration *
                (checked ? (1f - startProgress) : startProgress));
    }

    /**
     * Finishes triggered updates of toggle animation.
     */
    private void finishAnimation() {
        animating = false;
        progress = checked ? 1 : 0;

        if (getHandler() != null) {
            getHandler().removeCallbacks(animationTask);
        }

        updateVisuals();
    }

    /**
     * Steps animation further.
     * finishes animation once its done.
     */
    private void stepAnimation() {
        if (interpolator == null) {
            interpolator = new DecelerateInterpolator();
        }

        float elapsed = Math.min(1, (float) (SystemClock.uptimeMillis() - touchDownTime)
                / remainingDuration);
        float interpolation = interpolator.getInterpolation(elapsed);

        // This moves from startProgress toward the target. From 0.3 with an interpolation of 0.5
        // toward checked, it gives 0.65.
        progress = checked ? (startProgress * (1.0f - interpolation) + interpolation)
                : (startProgress * (1.0f - interpolation));

        // finishAnimation clears animating, so no further frame is posted.
        if (elapsed == 1.0f) {
            finishAnimation();
        }

        if (animating) {
            if (getHandler() != null) {
                getHandler().postAtTime(animationTask, SystemClock.uptimeMillis() + (1000L / 120L));
            } else {
                finishAnimation();
            }
        }

        updateVisuals();
    }

}
