/*
 * Turns raw touch events into higher-level gesture callbacks. handleTouch tracks pinch state and a
 * vertical acceptance band itself, then passes each event it accepts to an Android
 * GestureDetector, which calls back into the listener methods below. touchMode is shared state:
 * ACTION_DOWN sets it to 1 and a second pointer sets it to 2, after which scrolls and flings are
 * no longer reported until the next down. A down outside the range given to setRange clears
 * touchEnabled, and later down, up, move and cancel events of that gesture return false without
 * reaching the detector.
 */
package com.alraro.lollicam.view.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class TouchGestureHandler implements
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    private static final String TAG = "a";

    /**
     * Receives the recognized gestures; onScale gets the pinch midpoint taken at the second
     * pointer's down, plus the first, last-recorded and current spans, and onDrag gets the locked
     * direction and the x and y offsets from the gesture's first down.
     */
    public interface GestureCallback {
        public void onScale(float cx, float cy,
                            float initSpan, float lastSpan, float currentSpan);

        public void onFling2(float x1, float x2, float vx, float vy);

        public void onTap(float x, float y);

        public void onDrag(int direction, float value1, float value2);

        public void onDoubleTap2();
    }

    private boolean scrolling = false;
    private float sx = 0F;
    private float ex = 0F;

    private GestureDetector detector = null;

    private GestureCallback listener = null;

    /**
     * 0 before any down, 1 for a one-finger gesture, 2 once a second pointer has gone down;
     * pointer up does not reset it, so a gesture stays in 2 until the next ACTION_DOWN.
     */
    private int touchMode = 0;

    private int direction = 0;

    /**
     * Last recorded single-pointer position, replaced on move only after more than 20 px of travel
     * on either axis.
     */
    private int lastX = 0;
    private int lastY = 0;

    /**
     * initialSpan is the pinch distance at the second pointer's down; lastSpan is the last span
     * that differed from the previous one by more than 20 px.
     */
    private float initialSpan = 1.0F, lastSpan = 1.0F;
    private float cx = 0F, cy = 0F;

    private float minY = -1f;
    private float maxY = -1f;

    private boolean touchEnabled = true;

    public TouchGestureHandler(Context context) {
        detector = new GestureDetector(context, this);
        detector.setOnDoubleTapListener(this);
    }

    public void setListener(GestureCallback listener) {
        this.listener = listener;
    }

    /**
     * Both bounds are compared with the down's y in view coordinates; -1 in either bound turns the
     * check off.
     */
    public void setRange(int min, int max) {
        minY = min;
        maxY = max;
    }

    public boolean handleTouch(MotionEvent event) {

        // ACTION_MASK strips the pointer index bits so pointer down and up match whichever finger
        // changed.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinch state is recorded before the enabled check, so it is updated even for a
                // gesture that is being ignored.
                touchMode = 2;
                initialSpan = spanOf(event);
                lastSpan = spanOf(event);
                cx = (event.getX(0) + event.getX(1)) * 0.5F;
                cy = (event.getY(0) + event.getY(1)) * 0.5F;
                if (!touchEnabled) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchEnabled) {
                    if (touchMode == 1) {
                        int curX = (int) event.getX();
                        int curY = (int) event.getY();
                        // For example, with lastX at 100, a move to 115 keeps 100 while a move to
                        // 121 replaces it.
                        if (Math.abs(curX - lastX) > 20 || Math.abs(curY - lastY) > 20) {
                            lastX = (int) event.getX();
                            lastY = (int) event.getY();
                        }
                    } else if (touchMode == 2) {
                        if (event.getPointerCount() >= 2) {
                            float newSpan = spanOf(event);
                            // Every move reports the current span, but lastSpan only steps on a
                            // change above 20 px: with lastSpan 200, a span of 215 reports (200,
                            // 215) and keeps 200, while 225 then becomes the new lastSpan.
                            notifyScale(initialSpan, lastSpan, newSpan);
                            if (newSpan - lastSpan > 20) {
                                lastSpan = newSpan;
                            } else if (lastSpan - newSpan > 20) {
                                lastSpan = newSpan;
                            }
                        }
                    }
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (!touchEnabled) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getX();
                lastY = (int) event.getY();
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "onTouchEvent " + minY + " " + maxY);
                }
                // Touches starting outside the vertical range are ignored until the next down
                if (minY != -1 && maxY != -1) {
                    if (lastY < minY || lastY > maxY) {
                        touchEnabled = false;
                        return false;
                    }
                }
                touchEnabled = true;
                touchMode = 1;
                scrolling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!touchEnabled) {
                    return false;
                }
                break;
            default:
                break;

        }

        // Only events that pass the checks above reach the detector, which drives onScroll,
        // onFling and the tap callbacks.
        return detector.onTouchEvent(event);

    }

    /**
     * Euclidean distance between pointers 0 and 1; callers must ensure at least two pointers are
     * present.
     */
    private float spanOf(MotionEvent event) {
        float x0 = event.getX(0), y0 = event.getY(0);
        float x1 = event.getX(1), y1 = event.getY(1);
        float spanX = x0 - x1;
        float spanY = y0 - y1;
        return (float) Math.sqrt(spanX * spanX + spanY * spanY);
    }

    private void notifyScale(float initSpan, float lastSpan, float curSpan) {
        if (listener != null) {
            listener.onScale(cx, cy, initSpan, lastSpan, curSpan);
        }
        touchMode = 2;
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {

        // Flings are reported only for one-finger gestures; because touchMode stays 2 after a
        // pinch, lifting the fingers from a pinch is not reported as a fling.
        if (touchMode == 1) {
            sx = 0F;
            ex = 0F;
            scrolling = false;
            if (listener != null) {
                listener.onFling2(e1.getX(), e2.getX(), velocityX, velocityY);
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {

        // Once a second pointer has been down, scrolls are dropped for the rest of the gesture.
        if (touchMode == 2) {
            return false;
        }

        // Direction is fixed by the first scroll of a drag: 1 for horizontal, 2 for vertical, 0 on
        // a tie. It stays fixed until the next down or a fling clears scrolling.
        if (!scrolling) {
            direction = 0;
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                direction = 1;
            } else if (Math.abs(distanceX) < Math.abs(distanceY)) {
                direction = 2;
            }
        }

        scrolling = true;
        sx = e1.getX();
        ex = e2.getX();
        if (listener != null) {
            // Offsets are measured from the gesture's first down (e1), not from the previous
            // scroll, so they grow over the whole drag.
            listener.onDrag(direction, e2.getX() - e1.getX(), e2.getY() - e1.getY());
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (listener != null) {
            listener.onDoubleTap2();
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    /**
     * The detector calls this only when no second tap follows, so a double tap yields onDoubleTap2
     * and no onTap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (listener != null) {
            listener.onTap(e.getX(), e.getY());
        }
        return true;
    }

}
