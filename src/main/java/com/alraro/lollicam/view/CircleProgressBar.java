/*
 * Draws a ring of coloured segments that grows while recording and reports when the ring is full.
 * Each Progress segment holds a colour resource and a value in the same unit as max.
 * setProgressWithAnimation appends an empty segment and starts a 20 ms timer that adds elapsed
 * milliseconds to progress. onDraw derives the last segment's value from progress minus
 * prevProgress, so those two fields and the list must be kept in step by every method that edits
 * them. stopAnimation stops the timer, and removeLastProgress, setProgresses and reset rebuild the
 * totals.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CircleProgressBar extends View {
    private static final String TAG = "CircleProgressBar";

    /**
     * Segments in recording order; only the last one grows, and onDraw overwrites its value on
     * every draw.
     */
    final private ArrayList<Progress> progressList = new ArrayList<Progress>();
    private Timer mTimer = null;
    private float strokeWidth = 20.0f;
    /**
     * Running total including the growing segment; the timer adds elapsed milliseconds here, so
     * max is in that unit whenever the animation is used.
     */
    private float progress = 0;
    /**
     * Total of every segment before the last one; subtracting it from progress gives the last
     * segment's value.
     */
    private float prevProgress = 0f;
    private float min = 0.0f;
    private float max = 100.0f;
    private RectF arcBounds;
    private Paint bgPaint;
    private Paint progressPaint;
    /**
     * Canvas angles run clockwise from the 3 o'clock position, so -90 starts the ring at the top.
     */
    private float startAngle = -90;
    private int highlightColor = 0xFFFFFF00;
    private int bgColor = 0xFFFFFFFF;
    private int color = 0xFF000000;
    private boolean deleting = false;

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * requestLayout is needed because onMeasure insets arcBounds by half the stroke width.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        bgPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        invalidate();
        requestLayout();
    }

    /**
     * Sums the values onDraw last wrote, so it can trail the progress field until the next draw.
     */
    public float getProgress() {
        float retProgress = 0f;
        for (Progress progress : progressList) {
            retProgress += progress.value;
        }
        return retProgress;
    }

    public float getLastProgress() {
        if (progressList.size() > 0) {
            return progressList.get(progressList.size() - 1).value;
        }
        return 0f;
    }

    /**
     * Only the field changes; the last segment picks up the new value on the next draw.
     */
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
        progressPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        bgPaint.setColor(bgColor);
        invalidate();
        requestLayout();
    }

    public interface ProgressListener {
        void onComplete();
    }

    private ProgressListener listener;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Attributes are read by styleable index, with the current field values as defaults when an
     * attribute is absent.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        arcBounds = new RectF();
        TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, 0, 0);

        try {
            strokeWidth = a.getDimension(3, strokeWidth);
            color = a.getInt(5, color);
            bgColor = a.getInt(4, bgColor);
            min = a.getFloat(1, min);
            max = a.getFloat(0, max);
        } finally {
            a.recycle();
        }

        // Both paints are built after the attributes are read so that they pick up the stroke
        // width and colours from the layout.
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onDraw " + progress + "/" + progressList.size());
            SLLog.logDebug(TAG, "prevProgress: " + prevProgress);
        }

        float _progress_angle = this.startAngle;

        canvas.drawOval(arcBounds, bgPaint);

        if (progressList.size() > 0) {
            // updating the last progress;
            progressList.get(progressList.size()-1).value = progress-prevProgress;

            // The newest segment is drawn first, starting at the top, and older segments follow it
            // clockwise.
            for (int i = progressList.size()-1; i >= 0; i--) {
                Progress p = progressList.get(i);

                // Converts a value to degrees of sweep; for example, with max 10000, a 2500 ms
                // segment gives 2500 * 360 / 10000 = 90 degrees.
                float p_angle = p.value * 360f / max;
                // Every segment except the first gets a 2 degree white mark just past its end,
                // separating it from the next one drawn.
                if(i != 0){
                    progressPaint.setColor(Color.WHITE);
                    canvas.drawArc(arcBounds, _progress_angle+p_angle, 2f, false, progressPaint);
                }

                // While deleting is set, only the newest segment is faded to 30 % of its alpha to
                // mark it for removal.
                if(deleting && i == progressList.size() - 1) {
                    int deleting_color = withAlpha(getResources().getColor(p.colorResId), 0.3f);
                    progressPaint.setColor(deleting_color);
                } else {
                    progressPaint.setColor(getResources().getColor(p.colorResId));
                }
                progressPaint.setStrokeWidth(strokeWidth);
                canvas.drawArc(arcBounds, _progress_angle, p_angle, false, progressPaint);
                // The 2 degree gap is added after every segment, including the first, so n
                // segments use their sweeps plus 2 * n degrees.
                _progress_angle += p_angle + 2f;
            }
        }

        // Full once the sweeps and gaps reach 359 degrees; with one segment that is a 357 degree
        // sweep plus its 2 degree gap. An empty list never reaches it.
        if (_progress_angle >= startAngle + 359) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "onMaxProgress " + getProgress() + " " + max);
            }

            // onDraw keeps running while the ring is full, so any pending callback is dropped
            // first and only one completion is queued at a time.
            removeCallbacks(maxProgressCallback);
            post(maxProgressCallback);
        }
    }

    /**
     * Posted to the view's message queue so onComplete runs after the draw, not in the middle of
     * it.
     */
    private Runnable maxProgressCallback = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onComplete();
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the two default sizes so the view is square and the ring stays
        // circular.
        int width = Math.min(getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec),
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));

        setMeasuredDimension(width, width);

        // Insets the oval by half the stroke so the stroke stays inside the view; a 200 px view
        // with a 20 px stroke gives bounds from 10 to 190.
        arcBounds.set(0 + strokeWidth / 2, 0 + strokeWidth / 2, width - strokeWidth / 2, width
                - strokeWidth / 2);

        int line_height = getResources().getDimensionPixelSize(R.dimen.doodling_switch_handle_line);
    }

    /**
     * Scales only the alpha channel and keeps RGB; for example, alpha 255 with ratio 0.3 gives
     * round(76.5) = 77.
     */
    public int withAlpha(int color, float ratio) {
        int newColor = 0;
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        newColor = Color.argb(alpha, r, g, b);
        return newColor;
    }

    public static class Progress implements Parcelable {
        public int colorResId;
        public float value;

        public Progress() {
        }

        /**
         * Reads the fields in the same order writeToParcel writes them, which the two methods must
         * keep.
         */
        protected Progress(Parcel in) {
            colorResId = in.readInt();
            value = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(colorResId);
            dest.writeFloat(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Progress> CREATOR = new Creator<Progress>() {
            @Override
            public Progress createFromParcel(Parcel in) {
                return new Progress(in);
            }

            @Override
            public Progress[] newArray(int size) {
                return new Progress[size];
            }
        };
    }

    /**
     * Stores the given elements themselves, not copies, and sets progress to the total of all
     * segment values (0 for an empty list).
     */
    public void setProgresses(List<Progress> progresses) {
        progressList.clear();
        progress = 0;
        prevProgress = 0f;
        for (Progress p : progresses) {
            progressList.add(p);
            prevProgress = progress;
            progress += p.value;
        }
        invalidate();
    }

    /**
     * Starts a new segment and runs the timer if it is not already running; listener replaces any
     * earlier one and is called when the ring fills.
     */
    public void setProgressWithAnimation(ProgressListener listener) {
        this.listener = listener;

        // Resetting the clock stops the first tick from counting the time that passed since the
        // previous stop.
        lastUpdateTime = Calendar.getInstance().getTimeInMillis();

        if (mTimer == null) {
            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    long now = Calendar.getInstance().getTimeInMillis();
                    float intervalTime = (now - lastUpdateTime);
                    // Adds the elapsed milliseconds since the last tick, so progress follows real
                    // time even if ticks arrive late.
                    progress += intervalTime;
                    lastUpdateTime = now;
                    // The Timer runs off the UI thread, so the redraw is requested with
                    // postInvalidate instead of invalidate.
                    postInvalidate();
                }
            };
            mTimer.schedule(timerTask, 20, 20);
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG,
                    "setProgressWithAnimation " + getProgress() + " " + progress + " " + max + " "
                            + (max - (long) getProgress()));
        }

        // The new segment starts from the sum of the existing ones, so its value begins at
        // progress minus that sum.
        prevProgress = getProgress();
        Progress progress = new Progress();
        // Colours cycle through the seven entries of colors; for example, the eighth segment (size
        // 7) takes index 0 again.
        int i = progressList.size() % 7;
        progress.colorResId = colors[i];
        progress.value = 0.0f;

        progressList.add(progress);
    }

    public ArrayList<Progress> stopAnimation() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            // A cancelled Timer cannot be scheduled again, so it is cleared to let the next
            // setProgressWithAnimation create a new one.
            mTimer = null;
        }

        // Returns the live list, not a copy, so later edits by the caller change what is drawn.
        return progressList;
    }

    public void reset() {
        prevProgress = 0f;
        progress = 0f;
        if (progressList != null) {
            progressList.clear();
            postInvalidate();
        }
        deleting = false;
    }

    private long lastUpdateTime;
    int[] colors = new int[] {
            R.color.shutter_progress_color_01,
            R.color.shutter_progress_color_02,
            R.color.shutter_progress_color_03,
            R.color.shutter_progress_color_04,
            R.color.shutter_progress_color_05,
            R.color.shutter_progress_color_06,
            R.color.shutter_progress_color_07,
    };

    public void setDeleting(boolean deleting) {
        this.deleting = deleting;
        postInvalidate();
    }

    /**
     * After the last segment is dropped, progress becomes the sum of the rest and prevProgress
     * excludes the new last segment, so the next draw leaves that segment's value as it is. If the
     * list becomes empty, prevProgress keeps its old value until setProgressWithAnimation or reset
     * sets it.
     */
    public void removeLastProgress() {
        if (progressList.size() > 0) {
            progressList.remove(progressList.size() - 1);
        }
        progress = getProgress();

        if (progressList.size() > 0) {
            prevProgress = progress - progressList.get(progressList.size() - 1).value;
        }

        postInvalidate();
    }
}
