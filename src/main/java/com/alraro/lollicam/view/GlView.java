/*
 * Hosts a GL ES 2.0 surface that shows either a live camera preview or playback of recorded media,
 * using a set of renderers chosen by initRenderers. Slot 0 always holds the camera renderer whose
 * class depends on rendererType; for types 0 and 1, slots 1 and 2 hold a play renderer and a
 * raw-play renderer. The inner GlViewRenderer receives GL thread callbacks and forwards them to
 * the slots in use. The renderingActive flag decides whether frames come from the camera slot or
 * from a play slot, with rawPlayback choosing between the two play slots. Public methods cast slot
 * 0 to the concrete class for the current type and forward camera, capture and filter calls, while
 * the notify methods relay renderer events to the GlStatusListener.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.FeatureFlags;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.gl.renderer.GLCameraRenderer;
import com.alraro.lollicam.gl.renderer.GLLollicamRenderer;
import com.alraro.lollicam.gl.renderer.GLPlayRenderer;
import com.alraro.lollicam.gl.renderer.GLProfileCameraRenderer;
import com.alraro.lollicam.gl.renderer.GLRawPlayRenderer;
import com.alraro.lollicam.gl.renderer.GLReactionCameraRenderer;
import com.alraro.lollicam.media.PlaybackController;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.DeviceInfo;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.gesture.TouchGestureHandler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL preview & play view.
 */
public class GlView extends GLSurfaceView {
    private static final String TAG = "GlView";
    // 0: camera, 1: profile camera, otherwise: reaction camera
    private int rendererType = 0;
    // [0]: camera renderer, [1]: play renderer, [2]: raw play renderer
    private final GLLollicamRenderer[] renderers = new GLLollicamRenderer[3];
    /**
     * Turns raw touches into gesture callbacks; its range is set by setTouchViewSize and its
     * listener by setOnTouchGLPreviewListener.
     */
    private TouchGestureHandler touchHandler = null;
    private GlStatusListener statusListener = null;

    /**
     * True means slot 0 draws and camera-side calls are forwarded; false means playback, where
     * only the play-side methods act. It is flipped by changeToCameraRenderer.
     */
    private boolean renderingActive = true;
    /**
     * Set by onResume and resumeView, cleared by onPause and pauseView; onDrawFrame draws camera
     * frames only while this and renderingActive are both true.
     */
    private boolean resumed = false;

    /**
     * End time of the previous paced camera frame, taken after any sleep, so the next delay covers
     * drawing plus the wait for the next onDrawFrame.
     */
    private long lastFrameNanos = System.nanoTime();
    /**
     * Pacing target for the camera path; with integer division, 1000 / 24 gives a 41 ms frame
     * interval.
     */
    private long targetFps = 24;

    /**
     * Last surface size passed on by onSurfaceChanged. onPause resets it to 0 so the next surface
     * change is always forwarded, even when the size is unchanged.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    private long lastTimestamp = 0;

    /**
     * Media controller that onDrawFrame feeds with sources from the camera renderer; pauseView,
     * resumeView and the recording methods start and pause it.
     */
    private PlaybackController recordingSession = new PlaybackController();

    /**
     * Chosen by prepareMediaFile; in playback mode true draws slot 2 and false draws slot 1.
     */
    private boolean rawPlayback = false;
    private boolean circleMode = false;
    /**
     * Built in onSizeChanged when circleMode is on and used by dispatchDraw; while null no
     * clipping is applied.
     */
    private Path circleClipPath;
    private boolean paused = false;

    /**
     * Size derived from the camera picture size in setCameraInfo. Once both values are positive,
     * onMeasure uses them in place of the parent's measure specs.
     */
    private int fixedWidth = 0;
    private int fixedHeight = 0;

    /**
     * Requests an ES 2.0 context with 8 bits for each of red, green, blue and alpha, a 16-bit
     * depth buffer and no stencil. The config chooser must be set before setRenderer, and the
     * render mode can only be set after it.
     */
    public GlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        AppPreferences.getInstance(context);
        setRenderer(new GlViewRenderer());
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // Asks GLSurfaceView to keep the EGL context across onPause so GL objects can survive a
        // pause; the platform may still drop it on some devices.
        setPreserveEGLContextOnPause(true);

        touchHandler = new TouchGestureHandler(getContext());
        recordingSession = new PlaybackController();
    }

    /**
     * Only in circle mode, and only when the size really changes, builds a circular clip and
     * shifts the view upward. Example with width 1080, height 1440 and 8 dp equal to 24 px: the
     * radius is 540 - 24 = 516 and circleTop is 720 - 516 = 204. setY(-204 + 24) = -180 then
     * places the circle's top 24 px below the parent's top edge.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onSizeChanged " + w + " " + h + " " + oldw + " " + oldh);
        }
        if (circleMode && (w != oldw || h != oldh)) {
            final int radius = (w / 2) - DensityUtils.dpToPx(getContext(), 8.0F);

            circleClipPath = new Path();
            circleClipPath.addCircle(w / 2, h / 2, radius, Path.Direction.CW);

            final int circleTop = (h / 2) - radius;
            setY(-circleTop + DensityUtils.dpToPx(getContext(), 8.0F));
        }
    }

    /**
     * save and restoreToCount bracket the call so the circle clip applies only while children are
     * drawn and does not leak into later drawing on the same canvas.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.save();

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "dispatchDraw " + getMeasuredWidth() + " " + getMeasuredHeight());
        }

        if (circleClipPath != null) {
            canvas.clipPath(circleClipPath);
        }
        super.dispatchDraw(canvas);

        canvas.restoreToCount(save);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Events from GlViewRenderer, such as onCameraTextureReady and onTriggerChanged, arrive on the
     * GL thread. The notify methods call the listener on whatever thread invokes them.
     */
    public interface GlStatusListener {
        void onPlayStateChanged(boolean play);

        void onRecordProgress(boolean hd, long duration, boolean recorded);

        void onViewSizeChanged(int width, int height);

        void onCameraTextureReady(SurfaceTexture texture);

        void onItemEvent(String itemId, boolean actionDown);

        void onTriggerChanged(int flag);

        void onCaptureReady();

        void onRecordingDone();

        void onPlayEnded();

        void onRendererReady();
    }

    /**
     * Takes effect only at the next size change, because the clip path is built in onSizeChanged.
     */
    public void setCircle(boolean circle) {
        circleMode = circle;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setTouchViewSize(int width, int height) {
        touchHandler.setRange(width, height);
    }

    /**
     * The picture and preview sizes go to the camera renderer right away, on the caller's thread.
     * The fixed view size is then computed on the UI thread and followed by a relayout. The
     * context must be a MainActivity because of the cast inside.
     */
    public void setCameraInfo(final int width, final int height, final Camera.Size pictureSize,
                              final Camera.Size previewSize, final int rotate) {
        if (rendererType == 0) {
            GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
            cameraRenderer.setCameraInfo(pictureSize, previewSize, rotate);
        } else if (rendererType == 1) {
            GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
            cameraRenderer.setCameraInfo(pictureSize, previewSize, rotate);
        } else {
            GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
            cameraRenderer.setCameraInfo(pictureSize, previewSize, rotate);
        }
        post(new Runnable() {
            @Override
            public void run() {
                // Both formulas use pictureSize.height as the horizontal extent and
                // pictureSize.width as the vertical one. ratio and viewRatio are only logged.
                int cameraHeight = pictureSize.height;
                int cameraWidth = pictureSize.width;
                final float ratio = (float) cameraHeight / (float) cameraWidth;
                final float viewRatio = (float) width / height;

                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "setCameraInfo " + cameraHeight + " " + cameraWidth + " " + ratio
                            + " " + width + " " + height + " " + viewRatio);
                }

                // Full ratio keeps the given height and widens to match the picture. For example,
                // a 1920x1080 picture with height 2000 gives a width of 2000*1080/1920 = 1125.
                // Otherwise the given width is kept, so width 1080 gives a height of
                // 1080*1920/1080 = 1920.
                if (((MainActivity) getContext()).getCameraRatio() == CameraRatioType.RATIO_FULL) {
                    fixedHeight = height;
                    fixedWidth = (int) (height * (float) cameraHeight / (float) cameraWidth);
                } else {
                    fixedWidth = width;
                    fixedHeight = (int) (width * (float) cameraWidth / (float) cameraHeight);
                }

                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onMeasure " + fixedWidth + " " + fixedHeight + " " + width + " " + height);
        }

        // super.onMeasure still runs, but its result is overwritten by setMeasuredDimension with
        // the fixed size.
        if (fixedWidth > 0 && fixedHeight > 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(fixedWidth, fixedHeight);

            // The new params carry only the size, so any gravity, margins or rules set on earlier
            // params are replaced. Parents other than FrameLayout and RelativeLayout keep their
            // params.
            if (getParent() instanceof FrameLayout) {
                setLayoutParams(new FrameLayout.LayoutParams(fixedWidth, fixedHeight));
            } else if (getParent() instanceof RelativeLayout) {
                setLayoutParams(new RelativeLayout.LayoutParams(fixedWidth, fixedHeight));
            }

            // Centres an over-wide full-ratio view horizontally. With a screen width of 1080 and
            // fixedWidth 1125, (1080 - 1125) / 2 gives setX(-22) by integer division.
            if (((MainActivity) getContext()).getCameraRatio() == CameraRatioType.RATIO_FULL && fixedWidth > DeviceInfo.screenWidth) {
                setX((DeviceInfo.screenWidth - fixedWidth) / 2);
            } else {
                setX(0);
            }

        } else {
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Light pause that leaves the GL thread and surface alive. It pauses the media controller and
     * only a GLCameraRenderer slot, stops camera drawing through the resumed flag, and switches to
     * on-demand rendering so frames are drawn only on request.
     */
    public void pauseView() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "pause");
        }
        recordingSession.pause();
        if (renderers[0] instanceof GLCameraRenderer) {
            ((GLCameraRenderer) renderers[0]).pause();
        }
        resumed = false;
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Restarts the media controller and continuous rendering; onDrawFrame resumes camera drawing
     * once resumed is true.
     */
    public void resumeView() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "resume");
        }
        recordingSession.start();
        resumed = true;
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Runs after GLSurfaceView restarts its GL thread. It reapplies the face effect settings and
     * switches vignette and blur vignette on when the preferences select them; nothing here
     * switches them off. Each call is forwarded only while renderingActive is true.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        applyFaceEffectParams();
        if (AppPreferences.getInstance(getContext()).isFilterVignettingSelected()) {
            setVignette(true);
        }

        if (AppPreferences.getInstance(getContext()).isFilterBlurSelected()) {
            setBlurVignette(true);
        }
    }

    /**
     * super.onPause stops the GL thread first, then each renderer is paused or closed for the
     * current type. Type 2 has only the camera slot.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (rendererType == 0) {
            GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
            cameraRenderer.onPause();
            GLPlayRenderer renderer = (GLPlayRenderer) renderers[1];
            renderer.close();
            GLRawPlayRenderer rawPlayRenderer = (GLRawPlayRenderer) renderers[2];
            rawPlayRenderer.close();
        } else if (rendererType == 1) {
            GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
            cameraRenderer.onPause();
            GLPlayRenderer renderer = (GLPlayRenderer) renderers[1];
            renderer.close();
            GLRawPlayRenderer rawPlayRenderer = (GLRawPlayRenderer) renderers[2];
            rawPlayRenderer.close();
        } else {
            GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
            cameraRenderer.onPause();
        }
        resumed = false;
        // Zeroing the stored size forces the next onSurfaceChanged to forward the size and to
        // report the camera texture again.
        viewWidth = 0;
        viewHeight = 0;
    }

    public SurfaceTexture getCameraSurfaceTexture() {
        if (rendererType == 0) {
            GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
            return cameraRenderer.getCameraTexture();
        } else if (rendererType == 1) {
            GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
            return cameraRenderer.getCameraTexture();
        } else {
            GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
            return cameraRenderer.getCameraTexture();
        }
    }

    /**
     * Must run before the surface is created, because the GL callbacks index the slots without
     * null checks. For types other than 0 and 1, slots 1 and 2 are not assigned, and every access
     * to them elsewhere is guarded by a type 0 or 1 check.
     */
    public void initRenderers(FragmentActivity activity, int type) {
        rendererType = type;

        if (type == 0) {
            renderers[0] = new GLCameraRenderer(activity, getContext(), this);
            renderers[1] = new GLPlayRenderer(this);
            renderers[2] = new GLRawPlayRenderer(this);
        } else if (type == 1) {
            renderers[0] = new GLProfileCameraRenderer(activity, getContext(), this);
            renderers[1] = new GLPlayRenderer(this);
            renderers[2] = new GLRawPlayRenderer(this);
        } else {
            renderers[0] = new GLReactionCameraRenderer(activity, getContext(), this);
        }
    }

    /**
     * Releases the media controller and destroys each slot the current type uses, skipping empty
     * slots.
     */
    public void destroyRenderers() {
        recordingSession.release();
        if (renderers[0] != null) {
            renderers[0].destroy();
        }

        if (rendererType == 0
                || rendererType == 1) {
            if (renderers[1] != null) {
                renderers[1].destroy();
            }

            if (renderers[2] != null) {
                renderers[2].destroy();
            }
        }
    }

    public void setOnGLStatusChangedListener(GlStatusListener listener) {
        statusListener = listener;
    }

    public void setOnTouchGLPreviewListener(TouchGestureHandler.GestureCallback listener) {
        touchHandler.setListener(listener);
    }

    /**
     * Going back to the camera closes both play renderers. Leaving the camera stops drawing in
     * slot 0 and enables drawing in both play slots; onDrawFrame then takes the playback branch
     * because renderingActive is false.
     */
    public void changeToCameraRenderer(boolean active) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "changeToCameraRenderer " + active);
        }
        renderingActive = active;

        if (active) {
            if (rendererType == 0
                    || rendererType == 1) {
                GLPlayRenderer vrl = (GLPlayRenderer) renderers[1];
                vrl.close();
                GLRawPlayRenderer vrl_raw = (GLRawPlayRenderer) renderers[2];
                vrl_raw.close();
            }
        } else {
            renderers[0].setDrawing(false);
            if (rendererType == 0
                    || rendererType == 1) {
                renderers[1].setDrawing(true);
                renderers[2].setDrawing(true);
            }
        }
    }

    /**
     * Forwarded in both camera and playback mode, unlike most camera calls below.
     */
    public void setRenderingPaused(boolean pauseRender, boolean updateOneTime) {
        if (rendererType == 0) {
            GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
            cameraRenderer.pauseRendering(pauseRender, updateOneTime);
        } else if (rendererType == 1) {
            GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
            cameraRenderer.pauseRendering(pauseRender, updateOneTime);
        } else {
            GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
            cameraRenderer.pauseRendering(pauseRender, updateOneTime);
        }
    }

    /**
     * Targets whichever side renderingActive selects: slot 0 in camera mode, or both play slots
     * for types 0 and 1 in playback mode.
     */
    public void setDrawing2(boolean drawing) {
        if (renderingActive) {
            renderers[0].setDrawing(drawing);
        } else {
            if (rendererType == 0
                    || rendererType == 1) {
                renderers[1].setDrawing(drawing);
                renderers[2].setDrawing(drawing);
            }
        }
    }

    /**
     * Ignored in playback mode; otherwise all arguments go unchanged to the camera renderer for
     * the current type.
     */
    public void startRecording3(int orientation, int quality, long maxDuration, boolean hd, boolean rawpicture, boolean appendaudio, boolean recGraphics) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.startRecording(orientation, quality, maxDuration, hd, rawpicture, appendaudio, recGraphics);
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.startRecording(orientation, quality, maxDuration, hd, rawpicture, appendaudio, recGraphics);
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.startRecording(orientation, quality, maxDuration, hd, rawpicture, appendaudio, recGraphics);
            }
        }
    }

    /**
     * In playback mode nothing is stopped and {0, 0} is returned; otherwise the camera renderer's
     * result is returned as is.
     */
    public int[] stopRecording2() {
        int[] iArr = {0, 0};
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                return cameraRenderer.stopRecording();
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                return cameraRenderer.stopRecording();
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                return cameraRenderer.stopRecording();
            }
        } else {
            return iArr;
        }
    }

    public boolean isCinemagraphMode2() {
        if (rendererType == 0) {
            GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
            return cameraRenderer.isCinemagraphMode();
        } else if (rendererType == 1) {
            GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
            return cameraRenderer.isCinemagraphMode();
        } else {
            GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
            return cameraRenderer.isCinemagraphMode();
        }
    }

    public boolean isRecorderClosed2() {
        if (rendererType == 0) {
            GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
            return cameraRenderer.isRecorderClosed();
        } else if (rendererType == 1) {
            GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
            return cameraRenderer.isRecorderClosed();
        } else {
            GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
            return cameraRenderer.isRecorderClosed();
        }
    }

    /**
     * Only the type 0 renderer is queried; the other types always report true.
     */
    public boolean isHWVideoRecordingClosed2() {
        if (rendererType == 0) {
            GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
            return cameraRenderer.isHWVideoRecordingClosed();
        } else {
            return true;
        }
    }

    public void requestCallbackWhenClosed2() {
        if (rendererType == 0) {
            GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
            cameraRenderer.requestCallbackWhenClosed();
        } else if (rendererType == 1) {
            GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
            cameraRenderer.requestCallbackWhenClosed();
        } else {
            GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
            cameraRenderer.requestCallbackWhenClosed();
        }
    }

    /**
     * The notify methods relay to the listener on the calling thread without posting, and do
     * nothing when no listener is set.
     */
    public void notifyRendererReady() {
        if (statusListener != null) {
            statusListener.onRendererReady();
        }
    }

    /**
     * Like the capture methods below, this is forwarded only in camera mode and ignored in
     * playback mode.
     */
    public void takePicture2(final String filePath, final int format) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.takePicture(filePath, format);
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.takePicture(filePath, format);
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.takePicture(filePath, format);
            }
        }
    }

    public void initRawPictureCapture() {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.initTakeRawPicture();
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.initTakeRawPicture();
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.initTakeRawPicture();
            }
        }
    }

    public void deinitRawPictureCapture() {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.deinitTakeRawPicture();
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.deinitTakeRawPicture();
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.deinitTakeRawPicture();
            }
        }
    }

    public void takeRawPicture2(final int index) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.takeRawPicture(index);
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.takeRawPicture(index);
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.takeRawPicture(index);
            }
        }
    }

    public void setSavingRect2(RectF rectF, float rawpixelscale) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.setSavingRect(rectF, rawpixelscale);
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.setSavingRect(rectF, rawpixelscale);
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.setSavingRect(rectF, rawpixelscale);
            }
        }
    }

    public void applyFaceEffectParams() {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.setFaceEffectParams();
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.setFaceEffectParams();
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.setFaceEffectParams();
            }
        }
    }

    /**
     * Only type 0 renderers take filters; the other types ignore this call, as they do setFilter2,
     * setItem and addItem2.
     */
    public void clearFilter() {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.setFilter("");
            }
        }
    }

    public void clearItem() {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.setItem("");
            }
        }
    }

    public void setExposure(float value) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.setExposure(value);
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.setExposure(value);
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.setExposure(value);
            }
        }
    }

    public void setFilter2(String file) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.setFilter(file);
            }
        }
    }

    /**
     * Scales by 0.01 before forwarding, so a value of 75 reaches the renderer as 0.75.
     */
    public void setFilterStrength(int value) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.nativeChangeFilterStrength(value * 0.01f);
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.nativeChangeFilterStrength(value * 0.01f);
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.nativeChangeFilterStrength(value * 0.01f);
            }
        }
    }

    public void setVignette(boolean value) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.nativeSetVignette(value);
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.nativeSetVignette(value);
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.nativeSetVignette(value);
            }
        }
    }

    public void setBlurVignette(boolean value) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.nativeSetBlurVignette(value);
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.nativeSetBlurVignette(value);
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.nativeSetBlurVignette(value);
            }
        }
    }

    public void setItem(String item) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.setItem(item);
            }
        }
    }

    public void addItem2(String item) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.addItem(item);
            }
        }
    }

    /**
     * Unlike items and filters, layers are forwarded for all three renderer types.
     */
    public void setLayer2(String layerfile) {
        if (renderingActive) {
            if (rendererType == 0) {
                GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                cameraRenderer.setLayer(layerfile);
            } else if (rendererType == 1) {
                GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                cameraRenderer.setLayer(layerfile);
            } else {
                GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                cameraRenderer.setLayer(layerfile);
            }
        }
    }

    public void notifyItemEvent(final String itemid, final boolean actionDown) {
        if (statusListener != null) {
            statusListener.onItemEvent(itemid, actionDown);
        }
    }

    public void notifyCaptureReady() {
        if (statusListener != null) {
            statusListener.onCaptureReady();
        }
    }

    public void notifyPlayState(final boolean play) {
        if (statusListener != null) {
            statusListener.onPlayStateChanged(play);
        }
    }

    public void notifyRecordProgress(final boolean hd, final long duration, final boolean recorded) {
        if (statusListener != null) {
            statusListener.onRecordProgress(hd, duration, recorded);
        }
    }

    public void notifyViewSize(int width, int height) {
        if (statusListener != null) {
            statusListener.onViewSizeChanged(width, height);
        }
    }

    public void notifyPlayEnded() {
        if (statusListener != null) {
            statusListener.onPlayEnded();
        }
    }

    /**
     * Acts only in playback mode. It records rawPlayback, which picks the slot onDrawFrame draws,
     * and loads the media from the app files directory into that one play renderer.
     */
    public void prepareMediaFile(int effect, int overlayItem, boolean isRaw) {
        if (!renderingActive) {
            rawPlayback = isRaw;
            if (rendererType == 0
                    || rendererType == 1) {
                if (isRaw) {
                    GLRawPlayRenderer vrl_raw = (GLRawPlayRenderer) renderers[2];
                    vrl_raw.setMediaFile(FileUtils.getFilesDir(), effect, overlayItem);
                } else {
                    GLPlayRenderer vrl = (GLPlayRenderer) renderers[1];
                    vrl.setMediaFile(FileUtils.getFilesDir(), effect, overlayItem);
                }
            }
        }
    }

    /**
     * Both play renderers are started whatever rawPlayback holds, even though only one of them is
     * drawn.
     */
    public void startVideo(boolean afterRecording) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "startVideo " + afterRecording);
        }
        if (!renderingActive) {
            if (rendererType == 0
                    || rendererType == 1) {
                GLPlayRenderer vrl = (GLPlayRenderer) renderers[1];
                vrl.start(afterRecording);
                GLRawPlayRenderer vrl_raw = (GLRawPlayRenderer) renderers[2];
                vrl_raw.start(afterRecording);
            }
        }
    }

    /**
     * Like setFrameMode, it is applied to both play renderers so they stay in step whichever one
     * is drawn.
     */
    public void setSpeed(float speed) {
        if (!renderingActive) {
            if (rendererType == 0
                    || rendererType == 1) {
                GLPlayRenderer vrl = (GLPlayRenderer) renderers[1];
                vrl.setSpeed(speed);
                GLRawPlayRenderer vrl_raw = (GLRawPlayRenderer) renderers[2];
                vrl_raw.setSpeed(speed);
            }
        }
    }

    public void setFrameMode(boolean enable) {
        if (!renderingActive) {
            if (rendererType == 0
                    || rendererType == 1) {
                GLPlayRenderer vrl = (GLPlayRenderer) renderers[1];
                vrl.setFrameMode(enable);
                GLRawPlayRenderer vrl_raw = (GLRawPlayRenderer) renderers[2];
                vrl_raw.setFrameMode(enable);
            }
        }
    }

    public void notifyRecordingDone() {
        if (statusListener != null) {
            statusListener.onRecordingDone();
        }
    }

    /**
     * In camera mode every event is consumed and the handler's result is only logged. In playback
     * mode the default view handling applies.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (renderingActive) {
            boolean ret = touchHandler.handleTouch(event);
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "onTouchEvent " + ret + " " + event);
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Runs on the GLSurfaceView render thread and reads the view's fields directly. It fans each
     * surface callback out to the slots the current type uses.
     */
    private class GlViewRenderer implements GLSurfaceView.Renderer {

        /**
         * When crash reporting is enabled, the driver's renderer, vendor and version strings are
         * attached as keys before the renderers build their GL objects.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "onSurfaceCreated " + rendererType + " " + viewWidth + " " + viewHeight);
            }
            if (FeatureFlags.isCrashlyticsEnabled()) {
                Crashlytics.getInstance().core.setString("gl_renderer", gl.glGetString(GL10.GL_RENDERER));
                Crashlytics.getInstance().core.setString("gl_vendor", gl.glGetString(GL10.GL_VENDOR));
                Crashlytics.getInstance().core.setString("gl_version", gl.glGetString(GL10.GL_VERSION));
            }
            renderers[0].onSurfaceCreated(gl, eglConfig);
            if (rendererType == 0
                    || rendererType == 1) {
                renderers[1].onSurfaceCreated(gl, eglConfig);
                renderers[2].onSurfaceCreated(gl, eglConfig);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "onSurfaceChanged " + rendererType + " " + width + " " + height + " " + viewWidth + " " + viewHeight);
            }
            // GLSurfaceView can repeat this callback with the same size; the comparison keeps
            // renderers from being reconfigured, and the listener from being notified, for a size
            // already handled.
            if (viewWidth != width || viewHeight != height) {
                viewWidth = width;
                viewHeight = height;
                renderers[0].onSurfaceChanged(gl, width, height);
                if (rendererType == 0
                        || rendererType == 1) {
                    renderers[1].onSurfaceChanged(gl, width, height);
                    renderers[2].onSurfaceChanged(gl, width, height);
                }

                // The camera texture is reported after the renderers have seen the new size, so
                // the listener can attach the camera to it.
                if (statusListener != null) {
                    if (rendererType == 0) {
                        GLCameraRenderer cameraRenderer = (GLCameraRenderer) renderers[0];
                        statusListener.onCameraTextureReady(cameraRenderer.getCameraTexture());
                    } else if (rendererType == 1) {
                        GLProfileCameraRenderer cameraRenderer = (GLProfileCameraRenderer) renderers[0];
                        statusListener.onCameraTextureReady(cameraRenderer.getCameraTexture());
                    } else {
                        GLReactionCameraRenderer cameraRenderer = (GLReactionCameraRenderer) renderers[0];
                        statusListener.onCameraTextureReady(cameraRenderer.getCameraTexture());
                    }
                }
            }
        }

        /**
         * The camera branch draws slot 0, drives the media controller and paces the frame. When it
         * is not taken, types 0 and 1 draw one play slot chosen by rawPlayback, without pacing.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            if (renderingActive && resumed) {
                renderers[0].onDrawFrame(gl);

                if (renderers[0] instanceof GLCameraRenderer) {
                    // The first three entries of the renderer's array become the controller
                    // source; prepare runs only when setSource returns true, not on every frame.
                    String[] videoMinform = ((GLCameraRenderer) renderers[0]).getBGMinform();
                    if (recordingSession.setSource(videoMinform[0], videoMinform[1], videoMinform[2])) {
                        recordingSession.prepare();
                    }

                    // Reported on every camera frame, so the listener must be set before the
                    // camera path draws.
                    statusListener.onTriggerChanged(((GLCameraRenderer) renderers[0]).getTriggerFlag());
                }

                // sleep is performed to fix framerate to target fps
                long interval = 1000 / targetFps;
                // Milliseconds since the previous paced frame ended. For example, with a 41 ms
                // interval and 15 ms elapsed, the thread sleeps 26 ms; frames slower than the
                // interval are not slept at all.
                long delay = (System.nanoTime() - lastFrameNanos) / 1000000L;
                if (delay < interval) {
                    try {
                        Thread.sleep(interval - delay);
                    } catch (InterruptedException e) {
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logErrorWithTrace(TAG, "fixing fps failed.", e);
                        }
                        e.printStackTrace();
                    }
                }
                // Taken after the sleep so the next interval is measured from when this frame
                // finished.
                lastFrameNanos = System.nanoTime();
            } else if (rendererType == 0
                    || rendererType == 1) {
                if (rawPlayback) {
                    renderers[2].onDrawFrame(gl);
                } else {
                    renderers[1].onDrawFrame(gl);
                }
            }
        }
    }

    /**
     * Drives the same controller as resumeView and pauseView, but leaves the render mode and the
     * resumed flag unchanged.
     */
    public void resumeRecording() {
        if (recordingSession != null) {
            recordingSession.start();
        }
    }

    public void pauseRecording() {
        if (recordingSession != null) {
            recordingSession.pause();
        }
    }
}
