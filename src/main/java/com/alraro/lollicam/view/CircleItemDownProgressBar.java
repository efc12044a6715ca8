/*
 * Draws a circular progress ring: a background oval and a foreground arc that sweeps clockwise
 * from the top in proportion to progress over max. Stroke width, colours and range come from XML
 * attributes read once in the constructor, and the setters update the matching Paint before
 * invalidating. onMeasure forces a square and recomputes the arc rectangle that onDraw reads. The
 * two animation methods drive the public setProgress through ObjectAnimator's "progress" property.
 */
package com.alraro.lollicam.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.alraro.lollicam.R;

public class CircleItemDownProgressBar extends View {

    private static final String TAG = "CircleItemDownProgressBar";

    /**
     * Assigning this field directly skips invalidate, so the ring redraws only through setProgress
     * or another draw trigger.
     */
    public float progress = 0;
    private float strokeWidth = 20;
    private float min = 0;
    private float max = 100;
    private float startAngle = -90;

    private int initialColor = Color.YELLOW;
    private int bgColor = Color.TRANSPARENT;
    private int color = Color.WHITE;

    /**
     * <p>
     * The RectF that contains the bounds of the circle
     * </p>
     */
    private RectF arcBounds;
    private Paint bgPaint;
    private Paint fgPaint;

    private ObjectAnimator progressAnimator;

    public CircleItemDownProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;

        bgPaint.setStrokeWidth(strokeWidth);
        fgPaint.setStrokeWidth(strokeWidth);

        invalidate();
        requestLayout();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;

        invalidate();
    }

    public float getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        this.fgPaint.setColor(color);

        invalidate();
        requestLayout();
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        this.bgPaint.setColor(bgColor);

        invalidate();
        requestLayout();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        arcBounds = new RectF();

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircleProgressBar,
                0, 0);

        try {
            // Attributes are read by index within the CircleProgressBar styleable, so reordering
            // that styleable changes which value lands in which field.
            strokeWidth = a.getDimension(3, strokeWidth);
            color = a.getInt(5, color);

            bgColor = a.getInt(4, bgColor);
            min = a.getFloat(1, min);
            max = a.getFloat(0, max);
        } finally {
            // recycle returns the TypedArray to the system for reuse; it must not be read after
            // this.
            a.recycle();
        }

        /**
         * Setting up the arc paint objects
         */
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(strokeWidth);

        fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fgPaint.setColor(color);
        fgPaint.setStyle(Paint.Style.STROKE);
        fgPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float arcStart = startAngle;
        float arcSweep;

        canvas.drawOval(arcBounds, bgPaint);

        fgPaint.setColor(color);
        fgPaint.setStrokeWidth(strokeWidth);

        // The sweep is linear in progress: progress 25 with max 100 gives 90 degrees, a quarter
        // ring starting at -90, which is the top.
        arcSweep = (getProgress() * 360 / max);
        canvas.drawArc(arcBounds, arcStart, arcSweep, false, fgPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Takes the smaller side so the ring stays circular: 300 by 200 is measured as 200 by 200.
        int min = Math.min(width, height);

        setMeasuredDimension(min, min);

        // Insets by half the stroke so the stroke stays inside the view: size 200 and stroke 20
        // give the rectangle from 10,10 to 190,190.
        arcBounds.set(0 + strokeWidth / 2f, 0 + strokeWidth / 2f,
                min - strokeWidth / 2f, min - strokeWidth / 2f);
    }

    public void setProgressWithAnimation(float progress) {
        // ObjectAnimator finds setProgress(float) through the "progress" name and, with one value,
        // animates from the current progress to the target over 500 ms.
        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(
                this,
                "progress",
                progress);

        progressAnimator.setDuration(500);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    public void setProgressWithAnimation(Animator.AnimatorListener animatorListener) {
        progressAnimator = ObjectAnimator.ofFloat(
                this,
                "progress",
                max);

        // The duration in milliseconds equals the remaining range, so the fill runs at one unit
        // per millisecond: max 100 and progress 30 give 70 ms.
        progressAnimator.setDuration((long) (max - getProgress()));
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addListener(animatorListener);
        progressAnimator.start();

        progress = 0;
    }
}
