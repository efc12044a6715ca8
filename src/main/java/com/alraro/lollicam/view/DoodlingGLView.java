/*
 * A translucent GL overlay on which the user draws strokes through a GLDoodlingRenderer. Each
 * touch goes to TouchGestureHandler, whose answer becomes the return value. The same touch also
 * feeds the renderer: a down starts a new stroke index, and moves and the final up append points
 * and switch brush drawing on. Brush type, size and colour setters pass straight through to the
 * same renderer, which is the only entry of the renderers array and is cast back at each use.
 * Pausing resets the renderer and the local stroke and brush counters.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.gl.renderer.GLDoodlingRenderer;
import com.alraro.lollicam.gl.renderer.GLLollicamRenderer;
import com.alraro.lollicam.view.gesture.TouchGestureHandler;

/**
 * DoodlingGLView
 */
public class DoodlingGLView extends GLSurfaceView {

    private static final String TAG = "b";

    private GLLollicamRenderer[] renderers;
    private GlView.GlStatusListener glStatusListener;

    private TouchGestureHandler touchHandler;

    private int viewWidth, viewHeight;
    private int strokeCount, brushIndex;

    protected DoodlingGLView() {
        super(null);
    }

    public DoodlingGLView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Strokes are drawn over the picture below, so the surface keeps an alpha channel.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderMediaOverlay(true);

        // Only index 0 exists, and every method below casts it to GLDoodlingRenderer, so a
        // renderer of another type here would fail those casts.
        renderers = new GLLollicamRenderer[]{new GLDoodlingRenderer()};
        setRenderer(renderers[0]);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        touchHandler = new TouchGestureHandler(getContext());
    }

    public void setOnGLStatusChangedListener(GlView.GlStatusListener listener) {
        glStatusListener = listener;
    }


    public void setOnTouchGLPreviewListener(TouchGestureHandler.GestureCallback listener) {
        touchHandler.setListener(listener);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These locals shadow the fields of the same names; the log line prints the field pair
        // first, then the resolved pair.
        int viewWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int viewHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onMeasure " + this.viewWidth + " " + this.viewHeight + " " + viewWidth + " " + viewHeight);
        }
        // Positive field sizes override whatever the parent offers and also replace the layout
        // params with FrameLayout params of that size. Otherwise the resolved sizes apply: an
        // EXACTLY spec of 1080 gives 1080, while AT_MOST gives the smaller of the suggested
        // minimum and the spec.
        if (this.viewWidth > 0 && this.viewHeight > 0){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(this.viewWidth, this.viewHeight);
            setLayoutParams(new FrameLayout.LayoutParams(this.viewWidth, this.viewHeight));
        } else {
            setMeasuredDimension(viewWidth, viewHeight);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((GLDoodlingRenderer) renderers[0]).onPause();
        // Counters go back to zero so the next session starts fresh, matching the renderer's own
        // pause reset.
        brushIndex = 0;
        strokeCount = 0;
    }

    public void setChangeBrushType(int data) {
        ((GLDoodlingRenderer) renderers[0]).setChangeBrushType(data);
    }

    public void setChangeBrushSize(int data) {
        ((GLDoodlingRenderer) renderers[0]).setChangeBrushSize(data);
    }

    public void setChangeBrushColor(int data) {
        ((GLDoodlingRenderer) renderers[0]).setChangeBrushColor(data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final float x0 = event.getX(0);
        final float y0 = event.getY(0);

        boolean handled = touchHandler.handleTouch(event);

        // getAction is compared unmasked, so secondary-pointer down and up events carry index bits
        // and match none of these cases; moves match whatever the pointer count.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                beginStroke();
                break;
            case MotionEvent.ACTION_MOVE:
                addTouchHistory(event);
                break;
            case MotionEvent.ACTION_UP:
                addTouchHistory(event);
                break;
        }

        // Android stops delivering the rest of a gesture to a view that returns false for its down
        // event, so strokes continue only while the gesture handler reports the touch as handled.
        return handled;
    }

    /**
     * Batched historical samples are fed oldest first for the first pointer before the current point,
     * so fast strokes keep their intermediate points. The final point is taken from the first
     * pointer only.
     */
    public void addTouchHistory(MotionEvent event) {
        // A move that batched three historical samples yields four renderer points: the three
        // history samples, then the current position.
        final int nh = event.getHistorySize();
        for (int j = 0; j < nh; ++j) {
            final float x = event.getHistoricalX(0, j);
            final float y = event.getHistoricalY(0, j);
            ((GLDoodlingRenderer) renderers[0]).addTouchPoint(x, y);
        }
        ((GLDoodlingRenderer) renderers[0]).addTouchPoint(event.getX(), event.getY());
        ((GLDoodlingRenderer) renderers[0]).drawingBrush(true);
    }

    /**
     * Points added after this call belong to the new stroke index.
     */
    public void beginStroke() {
        ((GLDoodlingRenderer) renderers[0]).addStorkeIdx();

    }

}
