/*
 * Exercises the app's custom views inside a Robolectric activity: the recording and download
 * progress rings, the speed bar and animated switch, the camera focus and exposure controls, the
 * touch gesture handler and the overlay with a hole. The touch helper builds events that share one
 * down time per gesture, and idleFor advances the main looper's clock so animations and delayed
 * callbacks run. Most tests record listener calls into a list and compare its text at the end,
 * which checks both the order and the exact values of the calls.
 */
package com.alraro.lollicam.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.view.gesture.TouchGestureHandler;
import com.alraro.lollicam.widget.AnimSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private FragmentActivity activity;
    /**
     * Shared by every event of one gesture, so moves and ups report the same down time as their
     * down.
     */
    private long downTime;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static void idleFor(long ms) {
        // Moving the looper clock forward runs posted messages and animation frames due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A touch of one or two fingers (x, y pairs); a down starts a new gesture. */
    private MotionEvent touch(int action, float... xy) {
        if (action == ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Two floats per pointer; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the index, so the second finger keeps id 1 across events.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Precision is 1 on both axes; the remaining state, device, edge, source and flag fields
        // are zero.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void progressBarsFillTheirRing() {
        activity.setContentView(R.layout.fragment_camera);
        idleFor(10);
        CircleProgressBar shutter = (CircleProgressBar) activity.findViewById(R.id.progressShutter);
        // The layout gives a max of 15000; setting it to 100 lets the progress values below read
        // as percentages.
        assertEquals(15000f, shutter.getMax(), 0f);
        shutter.setMax(100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        final int[] completed = {0};
        // The counter sits in an array so the lambda can change it.
        CircleProgressBar.ProgressListener onComplete = () -> completed[0]++;

        // two recorded clips: each starts a new segment of the next colour
        shutter.setProgressWithAnimation(onComplete);
        // Each start and stop pair makes one clip, and the setProgress that follows sets where
        // that clip ends.
        shutter.stopAnimation();
        shutter.setProgress(30);
        shutter.draw(canvas);
        shutter.setProgressWithAnimation(onComplete);
        List<CircleProgressBar.Progress> clips = shutter.stopAnimation();
        shutter.setProgress(90);
        shutter.draw(canvas);
        // The second clip takes the second shutter colour.
        assertEquals(R.color.shutter_progress_color_02, clips.get(1).colorResId);
        // The last clip runs from 30 to 90, so its length is 90 - 30 = 60.
        assertEquals(60f, shutter.getLastProgress(), 0f);
        idleFor(10);
        // At 90 of 100 the ring is not full, so the listener has not run.
        assertEquals(0, completed[0]);

        // the last clip removed, the next one starts from the first clip's end and fills the ring
        shutter.removeLastProgress();
        shutter.setProgressWithAnimation(onComplete);
        shutter.stopAnimation();
        shutter.setProgress(100);
        shutter.draw(canvas);
        assertEquals(70f, shutter.getLastProgress(), 0f);
        idleFor(10);
        // Reaching the max calls the listener exactly once.
        assertEquals(1, completed[0]);
        shutter.reset();
        assertEquals(0f, shutter.getProgress(), 0f);

        // the item download ring animates up to its max and reports the end
        CircleItemDownProgressBar download = (CircleItemDownProgressBar) LayoutInflater.from(activity)
                .inflate(R.layout.cell_filter_item, null).findViewById(R.id.item_down_progress);
        final boolean[] ended = {false};
        download.setProgressWithAnimation(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { ended[0] = true; }
        });
        // 200 ms of looper time is enough for the download animation to end and land on its max of
        // 100.
        idleFor(200);
        assertTrue(ended[0]);
        assertEquals(100f, download.getProgress(), 0f);
    }

    @Test
    public void speedBarAndSwitchFollowTaps() {
        activity.setContentView(R.layout.fragment_beauty_slot);
        SpeedProgressBar speed = (SpeedProgressBar) activity.findViewById(R.id.beauty_slot_slider);
        ((View) speed.getParent()).setVisibility(View.VISIBLE);
        idleFor(10);
        final List<String> calls = new ArrayList<>();
        speed.setOnSpeedProgressBarChangedListener(new SpeedProgressBar.OnSpeedProgressBarChangedListener() {
            public void onProgressChanged(int progress, boolean fromUser) { calls.add("changed " + progress + " " + fromUser); }
            public void onProgressTapped(int progress) { calls.add("tapped " + progress); }
        });
        int[] active = {R.drawable.focus, R.drawable.focus, R.drawable.focus, R.drawable.focus};
        int[] inactive = {R.drawable.focus_failed, R.drawable.focus_failed, R.drawable.focus_failed, R.drawable.focus_failed};
        // One active and one inactive drawable for each of the four steps.
        speed.setProgressResources(active, inactive);
        ImageView third = (ImageView) speed.findViewById(R.id.progress2);
        // The third step's view is progress2, so a click selects index 2.
        third.performClick();
        assertEquals(2, speed.getProgress());
        assertEquals(R.drawable.focus, shadowOf(third.getDrawable()).getCreatedFromResId());
        speed.setProgress(1);
        idleFor(10);
        // After setProgress(1), step 2 lies past the progress and shows its inactive drawable.
        assertEquals(R.drawable.focus_failed, shadowOf(third.getDrawable()).getCreatedFromResId());
        speed.setEnabled(false);
        third.performClick();
        assertEquals(1, speed.getProgress());
        // A user click reports changed with true and then tapped; setProgress reports changed with
        // false and no tap; the click while disabled reports nothing.
        assertEquals("[changed 2 true, tapped 2, changed 1 false]", calls.toString());

        AnimSwitch sw = new AnimSwitch(activity);
        activity.setContentView(sw);
        idleFor(10);
        final List<Boolean> checks = new ArrayList<>();
        sw.setOnCheckedChangeListener((view, isChecked) -> checks.add(isChecked));
        // Half the switch width: the handle's x equals this when on and 0 when off.
        float track = activity.getResources().getDimensionPixelSize(R.dimen.doodling_default_sw_w) / 2f;
        // a tap toggles on, the handle slides to the right half
        sw.onTouchEvent(touch(ACTION_DOWN, 5, 5));
        // The touch does not move, so even after 500 ms held it counts as a tap.
        idleFor(500);
        sw.onTouchEvent(touch(ACTION_UP, 5, 5));
        idleFor(500);
        // Child 2 is the handle; it has slid to the right half.
        assertEquals(track, sw.getChildAt(2).getX(), 0.01f);
        // dragged back a little over half way and released slowly, it snaps off
        sw.onTouchEvent(touch(ACTION_DOWN, track + 5, 5));
        // Moving from track + 5 to 0.4 × track + 5 carries the handle 0.6 of the track to the
        // left, past the middle.
        sw.onTouchEvent(touch(ACTION_MOVE, track * 0.4f + 5, 5));
        // Waiting a second before release leaves no fling speed, so the position alone decides the
        // snap.
        idleFor(1000);
        sw.onTouchEvent(touch(ACTION_UP, track * 0.4f + 5, 5));
        idleFor(500);
        assertEquals(0f, sw.getChildAt(2).getX(), 0.01f);
        sw.setEnabled(false);
        sw.toggle();
        // Only the tap and the drag changed the state; toggle() while disabled added nothing.
        assertEquals("[true, false]", checks.toString());
    }

    @Test
    public void cameraControlsFocusExposeAndHide() {
        // the camera page's layout; its GL preview is left out (a plain view stands in for it)
        LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
        // Only names ending in ".GlView" are replaced by a plain View; returning null leaves every
        // other tag to the default inflation.
        inflater.setFactory((name, context, attrs) -> name.endsWith(".GlView") ? new View(context, attrs) : null);
        activity.setContentView(inflater.inflate(R.layout.fragment_main, null));
        idleFor(10);
        CameraControlLayout controls = (CameraControlLayout) activity.findViewById(R.id.camera_control_layout);
        final List<Boolean> visibility = new ArrayList<>();
        controls.setListener(visibility::add);
        VerticalSeekBar seekBar = (VerticalSeekBar) activity.findViewById(R.id.exposure_seekbar);
        TextView exposure = (TextView) activity.findViewById(R.id.exposure_text);
        View minus = activity.findViewById(R.id.exposure_minus);
        View focus = activity.findViewById(R.id.camera_control_view);

        controls.showFocusAt(200, 300);
        assertTrue(controls.isControlVisible());
        // The focus view is centred on the tap, so its x is 200 minus half its width.
        assertEquals(200 - focus.getMeasuredWidth() / 2, focus.getX(), 0.5f);
        assertEquals(0.3f, controls.adjustExposure(0.3f), 0.001f);
        // Progress is 50 + 50 × offset: 0.3 gives 65, and the text shows twice the offset, "0.6".
        assertEquals(65, seekBar.getProgress());
        assertEquals("0.6", exposure.getText().toString());
        // offsets are from the value saved before, and clamp at the end of the bar
        assertEquals(-1f, controls.adjustExposure(-1.5f), 0.001f);
        assertEquals(0, seekBar.getProgress());
        // The offset clamps at -1, giving 50 - 50 = 0; the text shows the size, 1 × 2 = "2.0", and
        // the minus view carries the sign.
        assertEquals("2.0", exposure.getText().toString());
        assertEquals(View.VISIBLE, minus.getVisibility());
        // the user cannot drag the bar: it only shows the value
        assertFalse(seekBar.onTouchEvent(touch(ACTION_DOWN, 5, 5)));

        idleFor(1800);
        // With no input for 1800 ms the controls hide, and the listener hears false once.
        assertFalse(controls.isControlVisible());
        assertEquals("[false]", visibility.toString());
        controls.resetExposure();
        // Reset returns to the middle, 50 with "0.0", and hides the minus view.
        assertEquals(50, seekBar.getProgress());
        assertEquals("0.0", exposure.getText().toString());
        assertEquals(View.GONE, minus.getVisibility());
    }

    @Test
    public void gestureHandlerSortsTapsDragsFlingsAndPinches() {
        TouchGestureHandler handler = new TouchGestureHandler(activity);
        final List<String> calls = new ArrayList<>();
        handler.setListener(new TouchGestureHandler.GestureCallback() {
            public void onScale(float cx, float cy, float initSpan, float lastSpan, float currentSpan) {
                calls.add("scale " + cx + "," + cy + " " + initSpan + " " + lastSpan + " " + currentSpan);
            }
            public void onFling2(float x1, float x2, float vx, float vy) { calls.add("fling " + x1 + ">" + x2 + " " + (vx > 0)); }
            public void onTap(float x, float y) { calls.add("tap " + x + "," + y); }
            public void onDrag(int direction, float value1, float value2) { calls.add("drag " + direction + " " + value1 + " " + value2); }
            public void onDoubleTap2() { calls.add("double"); }
        });
        // The handler only takes touches that start within this range.
        handler.setRange(100, 400);

        // a touch starting above the range is ignored to its end
        assertFalse(handler.handleTouch(touch(ACTION_DOWN, 50, 50)));
        // Neither event is consumed, and nothing is recorded for this gesture.
        assertFalse(handler.handleTouch(touch(ACTION_UP, 50, 50)));
        // The first pass makes one tap and the second two taps 50 ms apart; the 500 ms wait after
        // each pass lets the handler decide, giving "tap" and then "double" with no single tap for
        // the pair.
        for (int taps = 1; taps <= 2; taps++) {
            for (int i = 0; i < taps; i++) {
                handler.handleTouch(touch(ACTION_DOWN, 100, 200));
                handler.handleTouch(touch(ACTION_UP, 100, 200));
                idleFor(50);
            }
            idleFor(500);
        }
        // A drag held 100 ms, then moved in quick steps: each move reports its offset from the
        // down point, 60,5 and 160,10, and the fast lift from x 100 to 360 reports a fling with
        // positive x speed.
        handler.handleTouch(touch(ACTION_DOWN, 100, 200));
        idleFor(100);
        handler.handleTouch(touch(ACTION_MOVE, 160, 205));
        idleFor(10);
        handler.handleTouch(touch(ACTION_MOVE, 260, 210));
        idleFor(10);
        handler.handleTouch(touch(ACTION_UP, 360, 215));
        idleFor(500);
        // a pinch from 50 to 150 px apart
        handler.handleTouch(touch(ACTION_DOWN, 100, 200));
        // The pointer index 1 is shifted into the action so the second finger goes down at (130,
        // 240).
        handler.handleTouch(touch(ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 130, 240));
        // The fingers are 50 px apart at the second down, then 100 and 150 px after each move, as
        // 3-4-5 triangles scaled by 10, 20 and 30; the centre stays at the first midpoint (115,
        // 220).
        handler.handleTouch(touch(ACTION_MOVE, 100, 200, 160, 280));
        handler.handleTouch(touch(ACTION_MOVE, 100, 200, 190, 320));
        // Lifting back to one finger ends the pinch without another scale call.
        handler.handleTouch(touch(ACTION_UP, 100, 200));
        idleFor(500);
        // a drag held still before it lifts is no fling; the next drag finds its own direction
        handler.handleTouch(touch(ACTION_DOWN, 100, 300));
        idleFor(100);
        handler.handleTouch(touch(ACTION_MOVE, 160, 300));
        idleFor(500);
        // A move to the same point adds no drag, and the long hold before the lift leaves no
        // fling, so this gesture records only "drag 1 60.0 0.0".
        handler.handleTouch(touch(ACTION_MOVE, 160, 300));
        idleFor(500);
        handler.handleTouch(touch(ACTION_UP, 160, 300));
        idleFor(500);
        handler.handleTouch(touch(ACTION_DOWN, 100, 300));
        idleFor(100);
        // A 60 px upward move gives direction 2 with offset 0, -60, so the direction is found anew
        // for each gesture.
        handler.handleTouch(touch(ACTION_MOVE, 100, 240));

        assertEquals("[tap 100.0,200.0, double, drag 1 60.0 5.0, drag 1 160.0 10.0, fling 100.0>360.0 true,"
                + " scale 115.0,220.0 50.0 50.0 100.0, scale 115.0,220.0 50.0 100.0 150.0,"
                + " drag 1 60.0 0.0, drag 2 0.0 -60.0]", calls.toString());
    }

    @Test
    public void overlayHoleDrawsTheDimmedFillAndTheHole() {
        final List<String> drawn = new ArrayList<>();
        // The canvas records the fill and the oval instead of drawing them.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override public void drawPaint(Paint paint) { drawn.add("fill " + Integer.toHexString(paint.getColor())); }
            @Override public void drawOval(RectF oval, Paint paint) { drawn.add("hole " + oval.toShortString() + " " + (paint.getXfermode() != null)); }
        };
        OverlayHoleView overlay = new OverlayHoleView(activity, null);
        overlay.layout(0, 0, 100, 100);
        overlay.draw(canvas);
        // Without oval bounds the overlay draws nothing.
        assertTrue(drawn.isEmpty());
        overlay.setOvalBounds(new RectF(25, 25, 75, 75));
        overlay.draw(canvas);
        // The dim fill is drawn first, then the oval with a transfer mode set on its paint, at the
        // given bounds.
        assertEquals("[fill aa000000, hole [25.0,25.0][75.0,75.0] true]", drawn.toString());

    }
}
