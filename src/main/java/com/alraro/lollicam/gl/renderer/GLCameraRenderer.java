/*
 * Renders the camera preview through native GL code on each frame and, from the same frame loop,
 * takes pictures and records video along one of two paths: a raw path through VideoRecordManager
 * or a hardware path through TextureMovieEncoder. Callers on other threads only set fields such as
 * capture, mRecording, rawCapture and mPaused, and onDrawFrame acts on them under the renderer's
 * own lock on the GL thread, so each request takes effect on the next drawn frame. Up to two
 * looping effect videos, an effect in slot 0 and an alpha video in slot 1, are decoded by
 * MoviePlayer onto SurfaceTextures whose texture IDs go to native code in onSurfaceCreated. Their
 * pacing callbacks keep the two players in step, and the effectHandler array also serves as the
 * lock shared with the draw loop. The recording save size is derived in onSurfaceChanged and
 * rescaled by setSavingRect.
 */
package com.alraro.lollicam.gl.renderer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Surface;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.FeatureFlags;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.camera.CameraHandler;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.encoder.EglCore;
import com.alraro.lollicam.encoder.GlErrorChecker;
import com.alraro.lollicam.encoder.TextureMovieEncoder;
import com.alraro.lollicam.encoder.WindowEglSurface;
import com.alraro.lollicam.media.MoviePlayer;
import com.alraro.lollicam.media.RecordingSession;
import com.alraro.lollicam.media.VideoRecordManager;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.utils.DeviceInfo;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.GlView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Serves as the frame-available listener for the two effect SurfaceTextures and as the listener
 * for both recorders, forwarding their progress and close events to glView.
 */
public class GLCameraRenderer extends GLLollicamRenderer implements
        SurfaceTexture.OnFrameAvailableListener, TextureMovieEncoder.RecordingListener, VideoRecordManager.RecordingListener {
    private static final String TAG = "GLCameraRenderer";

    private final GlView glView;
    private SurfaceTexture mCameraTexture;

    private final Context mContext;
    private FragmentActivity activity;

    /**
     * States of the hardware-encoder path only; mRecordingStatus holds -1 instead when no
     * TextureMovieEncoder was created.
     */
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;

    private boolean mCinemagraphMode = false;
    /**
     * Written by caller threads through startRecording and stopRecording and read by onDrawFrame
     * on the GL thread, hence volatile; capture below works the same way with takePicture.
     */
    private volatile boolean mRecording = false;
    private volatile boolean capture = false;
    private boolean mPaused = false;
    /**
     * One-shot flag set by takeRawPicture; onDrawFrame clears it after it has recorded one frame
     * into the raw recorder.
     */
    private boolean rawCapture = false;
    private int orientationWhenRecording = 0;
    private int cameraOrientation = 0;
    /**
     * Starts true, so the idle branch of onDrawFrame never touches the hardware encoder until a
     * recording has been started with both rawVideoRecording and cinemagraphMode false.
     */
    private boolean rawVideoRecording = true;
    /**
     * Height-to-width factor for saved output; onSurfaceChanged and setSavingRect make the save
     * height equal to the save width when this is exactly 1.
     */
    private float mSaveSizeRatio = 1 / (float) CameraHandler.defaultRatio;
    private RectF mSaveRect;
    private VideoRecordManager mVideoRecordManager = null;
    private RecordingSession mRecordingSession = new RecordingSession();
    private String mPhotoPath = null;
    /**
     * Set to RECORDING_OFF only when the hardware encoder exists; both switch statements in
     * onDrawFrame throw on any other value, so the non-raw path requires
     * FeatureFlags.isHwEncoderSupported().
     */
    private int mRecordingStatus = -1;
    private int clipNum = 0;
    /**
     * Recording limit kept for the hardware path; onTextureRecording compares each progress value
     * against it to report finishing.
     */
    private long maxTime = 0l;

    private int mWatermarkCount;

    private int lastTextureID = -1;

    private boolean frontCamera = true;

    private boolean requestCallback = false;

    private boolean hasContents = false;
    private boolean mUse3DEngine = true;

    /**
     * Indexes into watermarks, in the order they are to be used; built by loadWatermark.
     */
    private List<Integer> mWatermarkOrders = null;
    private Bitmap mWatermarkBitmap = null;
    private final List<String> watermarks = new ArrayList<>();

    /**
     * Current save size after the saving rect and ratio are applied; baseSaveWidth and
     * baseSaveHeight keep the size derived from the surface alone, so setSavingRect can rescale
     * from it repeatedly.
     */
    private int saveWidth = 0;
    private int saveHeight = 0;
    private int baseSaveWidth = 0;
    private int baseSaveHeight = 0;

    /**
     * Slot 0 holds the effect video player and slot 1 the alpha video player. The array object is
     * also the lock guarding the slots between onDrawFrame, addItemEffect, cleanItemEffect and the
     * players' postRender callbacks.
     */
    private EffectHandler[] effectHandler = new EffectHandler[2];
    private String currEffectFileName = null;

    /**
     * Per-slot player state: the decoder and its task, the SurfaceTexture and Surface it renders
     * into, the GL texture native code samples, whether the slot is playing, a frame counter used
     * to keep the two players in step, and flags the draw loop uses to latch new frames and push
     * sizes.
     */
    private static class EffectHandler {
        public MoviePlayer moviePlayer;
        public MoviePlayer.PlayTask playTask;
        public SurfaceTexture surfaceTexture;
        public Surface surface;
        public int textureId;
        public boolean active;
        public volatile int sequence;
        public boolean needUpdateSurface;
        public boolean setSize;
        public boolean renderFirstFrame;
    }

    /**
     * Guards mFrameAvailable, which onFrameAvailable sets and awaitNewImage consumes.
     */
    private Object mFrameSyncObject = new Object();
    private boolean mFrameAvailable;

    private TextureMovieEncoder mVideoEncoder;

    private Camera.Size previewSize;
    /**
     * Dimensions handed to TextureMovieEncoder when a hardware recording starts; setCameraInfo
     * must have been called before then or the start will dereference null.
     */
    private Camera.Size videoSize;

    /**
     * Sets up native rendering, face effect levels, the raw recorder, the optional hardware
     * encoder and both effect slots; the slots must exist before onSurfaceCreated, which writes
     * texture IDs into them.
     */
    public GLCameraRenderer(FragmentActivity activity, Context context, GlView glView) {
        super();

        this.activity = activity;
        this.mContext = context;
        this.glView = glView;

        // API 19 and below pass false for the 3D engine to the native initializer.
        if (android.os.Build.VERSION.SDK_INT <= 19) {
            mUse3DEngine = false;
        }

        initialize(FileUtils.getBundleImagesDir(mContext), FileUtils.getDecryptDir(mContext),
                FileUtils.getDoodlingDir(), context.getString(R.string.dec_pass), mUse3DEngine);
        setFaceEffectParams();

        mVideoRecordManager = new VideoRecordManager(FileUtils.getFilesDir());
        mVideoRecordManager.setRecordingListener(this);

        // Without hardware encoder support mVideoEncoder stays null and mRecordingStatus stays -1,
        // so only the raw recording path can be used.
        if(FeatureFlags.isHwEncoderSupported()) {
            mVideoEncoder = new TextureMovieEncoder();
            mVideoEncoder.setListener(this);
            mRecordingStatus = RECORDING_OFF;
        }
        initEffectPlayer();
    }

    /**
     * Stores the camera sizes and orientation read when a hardware recording starts; previewSize
     * is only stored here.
     */
    public void setCameraInfo(Camera.Size previewSize, Camera.Size videoSize, int cameraOrientation) {
        this.previewSize = previewSize;
        this.videoSize = videoSize;
        this.cameraOrientation = cameraOrientation;
    }

    /**
     * Drops any loaded item effect so its players stop decoding while paused; holding the
     * effectHandler lock keeps the draw loop from latching a surface that is being released.
     */
    public void pause() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "pause");
        }
        synchronized (effectHandler) {
            if (currEffectFileName != null) {
                cleanItemEffect();
            }
        }
    }

    public void resume() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "resume");
        }
    }

    /**
     * Rebuilds the watermark list: bundled files named watermark_1.png up to the counted number,
     * with downloaded filter thumbnails put ahead of them when any exist, then decodes the first
     * one chosen into mWatermarkBitmap. With no bundled files the order list is empty and the
     * bitmap is left as it was.
     */
    public void loadWatermark() {
        mWatermarkCount = FileUtils.countWatermarkFiles(mContext);
        watermarks.clear();
        for (int i = 1; i <= mWatermarkCount; i++) {
            watermarks.add("watermark_" + i + ".png");
        }

        // Downloaded thumbnails are only considered when at least one bundled watermark exists.
        if (mWatermarkCount > 0) {
            mWatermarkOrders = getWatermarkShuffleArray(mWatermarkCount);
            String path = FileUtils.getBundleImagesDir(mContext) + watermarks.get(mWatermarkOrders.get(0));

            // The activity must be a MainActivity here, or the cast throws ClassCastException.
            List<ContentItem> contentItems = ((MainActivity) activity).getFilterItems();
            if (contentItems != null && !contentItems.isEmpty()) {
                List<String> contents = new ArrayList<>();

                for (ContentItem item : contentItems) {
                    if (item.getStatus().equals("normal")) {
                        String url = item.getThumbnailUrl();
                        contents.add(url.substring(url.lastIndexOf('/'), url.length()));
                    }
                }

                if (!contents.isEmpty()) {
                    // downloaded items come first, and the first one is used as watermark
                    watermarks.addAll(0, contents);
                    mWatermarkCount = watermarks.size();
                    // Example: with 3 bundled files and 2 normal items, watermarks becomes
                    // [/x.png, /y.png, watermark_1.png, watermark_2.png, watermark_3.png] and the
                    // orders are 0, 1 and then a shuffle of 2, 3 and 4.
                    mWatermarkOrders = getWatermarkShuffleArray(contents.size(), mWatermarkCount);
                    path = FileUtils.getBundleImagesDir(mContext) + watermarks.get(0);
                }
            }

            // BitmapFactory.decodeFile returns null if the file is missing or cannot be decoded.
            mWatermarkBitmap = BitmapFactory.decodeFile(path);
        } else {
            mWatermarkOrders = new ArrayList<>();
        }
    }

    /**
     * Returns 0 to index-1 in order followed by a random order of index to count-1, so pinned
     * entries always come first. Example: index 2 and count 5 give [0, 1, then 2, 3, 4 in some
     * order].
     */
    private List<Integer> getWatermarkShuffleArray(int index, int count) {
        List<Integer> array = new ArrayList<>();
        int size = count;

        for (int i = 0; i < index; i++) {
            array.add(i);
        }

        Random rand = new Random();
        int valIndex = 0;
        // Draws across the whole range and keeps only values not yet present, so the loop runs
        // until exactly count-index new values are added; with index equal to count it adds
        // nothing.
        while (valIndex < size - index) {
            int val = rand.nextInt(size);
            if (!array.contains(val)) {
                array.add(val);
                ++valIndex;
            }
        }

        return array;
    }

    /**
     * Random permutation of 0 to count-1 built by redrawing until an unused value comes up; count
     * 0 returns an empty list.
     */
    private List<Integer> getWatermarkShuffleArray(int count) {
        List<Integer> array = new ArrayList<>();
        Random rand = new Random();

        int index = 0;
        while (index < count) {
            int val = rand.nextInt(count);
            if (!array.contains(val)) {
                array.add(val);
                ++index;
            }
        }

        return array;
    }

    /**
     * Takes the renderer lock that onDrawFrame holds, so the effect cleanup never runs in the
     * middle of a drawn frame.
     */
    public void onPause() {
        synchronized (this) {
            pause();
        }
    }

    @Override
    public void destroy() {
        // Releases the camera SurfaceTexture first so getCameraTexture returns null afterwards,
        // then tears down native state and the raw recorder.
        if (this.mCameraTexture != null) {
            this.mCameraTexture.release();
            this.mCameraTexture = null;
        }

        nativeDestroy();

        mVideoRecordManager.destroy();
    }

    public SurfaceTexture getCameraTexture() {
        return mCameraTexture;
    }

    /**
     * First step of a raw picture: starts the raw recorder as clip 0 with a maxTime of -1, ready
     * for takeRawPicture and then deinitTakeRawPicture.
     */
    public void initTakeRawPicture() {
        mVideoRecordManager.startRecording(0, -1);
    }

    /**
     * Arms a one-frame raw capture; the next frame drawn once the recorder is ready records a
     * single frame and calls glView.notifyCaptureReady.
     */
    public void takeRawPicture(int orientation) {
        orientationWhenRecording = orientation;
        rawCapture = true;
        rawVideoRecording = true;
    }

    /**
     * Collects the raw recorder's frame buffer after the capture; the returned array is discarded
     * here.
     */
    public void deinitTakeRawPicture() {
        mVideoRecordManager.takeFrameBuffer();
        rawCapture = false;
    }

    /**
     * The picture is taken by the next onDrawFrame, where capture is checked before recording, so
     * no recorded frame is produced on the frame that takes the picture.
     */
    public void takePicture(String filePath, int orientation) {
        orientationWhenRecording = orientation;
        mPhotoPath = filePath;
        capture = true;
    }

    public void pauseRendering(boolean pause, boolean camera) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "pauseRendering " + pause + " " + camera);
        }
        // While paused, onDrawFrame skips updateTexImage and keeps redrawing the last camera
        // image; onSurfaceChanged clears the flag.
        mPaused = pause;
        nativePauseRendering(camera);
    }

    /**
     * Chooses the recording path: raw frames through VideoRecordManager when rawVideoRecording or
     * cinemagraphMode is set, otherwise the hardware encoder, which onDrawFrame starts on its next
     * frame using the stored clipNum and maxTime.
     */
    public void startRecording(int clipNum, int orientationWhenRecording, long maxTime, boolean cinemagraphMode,
                               boolean frontCamera, boolean rawVideoRecording, boolean hasContents) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "startRecording " + clipNum + " " + rawVideoRecording + " " + cinemagraphMode);
        }
        this.hasContents = hasContents;
        // Cinemagraph mode always uses the raw path, whatever the caller asked for.
        this.rawVideoRecording = rawVideoRecording || cinemagraphMode;
        if (rawVideoRecording || cinemagraphMode) {
            mVideoRecordManager.startRecording(clipNum, maxTime);
            // The clip's sound, as TextureMovieEncoder records it on the hardware path.
            mRecordingSession.startRecording(FileUtils.getFilesDir() + "/audio_" + clipNum + ".mp3");
        } else {
            // On the hardware path nothing starts here; the encoder needs the EGL context that is
            // current on the GL thread, so onDrawFrame starts it.
            this.clipNum = clipNum;
            this.maxTime = maxTime;
        }
        this.orientationWhenRecording = orientationWhenRecording;
        this.mCinemagraphMode = cinemagraphMode;
        this.frontCamera = frontCamera;
        mRecording = true;
    }

    /**
     * Clearing mRecording does not stop the hardware encoder directly; the next onDrawFrame sees
     * it and stops it. Returns {frame count, recording time} from the hardware encoder, the raw
     * recorder's frame buffer result, or {0, 0} when nothing was recording.
     */
    public int[] stopRecording() {
        if (mRecording) {
            mRecording = false;
            mRecordingSession.stopRecording();
            return !this.rawVideoRecording ?
                    new int[]{mVideoEncoder.getFrameCount(), (int) mVideoEncoder.getRecordingTime()} :
                    mVideoRecordManager.takeFrameBuffer();
        }

        return new int[]{0, 0};
    }

    public boolean isCinemagraphMode() {
        return mCinemagraphMode;
    }

    public boolean isRecorderClosed() {
        return mVideoRecordManager.isEncoderClosed();
    }

    /**
     * Requires the hardware encoder to exist; mVideoEncoder is null otherwise.
     */
    public boolean isHWVideoRecordingClosed() {
        return !mVideoEncoder.isRunning();
    }

    /**
     * Raw path only: if the raw encoder is already closed the view is told at once, otherwise only
     * a stop is requested here.
     */
    public void requestCallbackWhenClosed() {
        if (rawVideoRecording) {
            if (mVideoRecordManager.isEncoderClosed()) {
                glView.notifyRendererReady();
            } else {
                mVideoRecordManager.stopRecording();
            }
        }
    }

    /**
     * Passes the rect to native code and, once onSurfaceChanged has produced a save size, rescales
     * that size and reinitialises the raw recorder. Before then it only stores the rect and ratio,
     * which onSurfaceChanged applies later.
     */
    public void setSavingRect(RectF rectF, float savingSizeRatio) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "setSavingRect " + rectF.left + " " + rectF.top + " " +
                    rectF.right + " " + rectF.bottom + " " + savingSizeRatio);
        }
        mSaveRect = rectF;
        setSavingRect(rectF.left, rectF.top, rectF.right, rectF.bottom);
        mSaveSizeRatio = savingSizeRatio;
        if (saveWidth <= 0 || saveHeight <= 0) {
            return;
        }
        // Only the rect's right edge scales the width, starting from the base size. Example: base
        // 405x720 with right 0.5 gives 202x720, or 202x202 when the ratio is 1.
        saveWidth = (int)(baseSaveWidth * rectF.right);
        saveHeight = baseSaveHeight;
        if (mSaveSizeRatio == 1) {
            saveHeight = saveWidth;
        }
        mVideoRecordManager.initialize(saveWidth, saveHeight);
    }

    private int getSaveWidth() {
        // 360 below API 18 and 540 from API 18 on; getSaveHeight gives 480 and 720 in the same
        // way.
        int width = android.os.Build.VERSION.SDK_INT < 18 ? 360 : 540;
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "getSaveWidth " + width);
        }
        return width;
    }

    private int getSaveHeight() {
        int height = android.os.Build.VERSION.SDK_INT < 18 ? 480 : 720;
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "getSaveHeight " + height);
        }
        return height;
    }

    public void setFaceEffectParams() {
        AppPreferences.getInstance(mContext).isAvailable();
        // With preferences unavailable all four face effect levels are set to 0.
        if (AppPreferences.getInstance(mContext).isAvailable()) {
            setFaceEffectLevel(AppPreferences.getInstance(mContext).getFaceEffectType(),
                    AppPreferences.getInstance(mContext).getFaceEffect(),
                    AppPreferences.getInstance(mContext).getSkinEffect(),
                    AppPreferences.getInstance(mContext).getEyeEffect());
        } else {
            setFaceEffectLevel(0, 0, 0, 0);
        }
    }

    /**
     * The native methods below carry out the rendering, effects, picture taking and texture
     * recording that the Java methods here drive.
     */
    private native void nativeDestroy();
    private native void setFaceEffectLevel(int emotion, int blendLevel, int skinLevel, int eyeLevel);
    public native boolean isFaceRequired();
    public native void setStartBulge(boolean bulge);
    public native void initialize(String dir);
    public native void initialize(String resDir, String bundleDir, String bulgeDir, String passKey, boolean use3DEngine);

    public native boolean addEffect(String dir, int index);
    public native void addItem(String canvasDir);
    public native void addSticker(String dir);
    public native void cleanAllStickers();
    public native void clearDetectionMode();
    public native void nativeChangeFilterStrength(float strength);
    public native void nativeSeekEffectPosition(int position);
    public native void setBulgeParam(boolean customAxis, float[] axis);
    public native void setBulgeMode(boolean recording);
    public native void setBulgeBeautyParam(int id, float val);
    public native void setDetectionMode(String detectionDir, String option, int width, int height);
    public native void setEffectSize(int width, int height);
    public native void setEffectAlphaSize(int width, int height);
    public native void setFilter(String filterDir);
    public native void setItem(String itemDir);
    public native void setLayer(String backgroundImage);

    public native int getTriggerFlag();
    public native void changeFilter(String filterDir);
    public native void cleanFilter();
    public native void changeFaceEffect(String itemDir);
    public native void cleanEffect();
    public native boolean isActiveEffect();
    public native boolean isActiveAlpha();
    public native String getActiveEffectPath();
    public native String getActiveAlphaPath();

    public native void setExposure(float exposure);
    public native void setSavingRect(float left, float top, float right, float bottom);
    public native void setBulgeFunType(int type);
    public native void setViewSize(int viewWidth, int viewHeight, int w, int h);
    public native void nativeSetBlurVignette(boolean bulge);
    public native void nativeSetVignette(boolean bulge);
    public native void nativePauseRendering(boolean camera);
    public native String[] getBGMinform();
    public native int getLastTextureID();
    public native boolean render();
    public native boolean record(long texture, int width, int height, int rotation);
    public native int nativeTakePicture(String path, int rotation);
    private native void nativeGlInitialize(int cameraTexture, int effectTexture1, int effectTexture2, int filterTexture);

    public void jniCallbackOnEndedIntro() {
        glView.notifyPlayEnded();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onDrawFrame(GL10 unused) {
        synchronized (this) {
            // Until onSurfaceChanged sets isReady, while the inherited drawing flag is off, or
            // before a camera texture exists, the frame is only cleared.
            if (!(isReady & drawing) || mCameraTexture == null) {
                unused.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                return;
            }

            // updateTexImage latches the newest camera frame into the external texture; it must
            // run on the GL thread that owns the texture, which is why it is done here.
            if (!mPaused) {
                mCameraTexture.updateTexImage();
            }

            // Latches each effect player's newest frame into its texture only after postRender has
            // marked it, so a slot is never updated before its decoder has produced a frame.
            synchronized (effectHandler) {
                if (effectHandler[0].active || effectHandler[1].active) {
                    for (int i = 0; i < effectHandler.length; i++) {
                        try {
                            // An IllegalStateException from one slot, such as a SurfaceTexture
                            // whose player was just released, is logged and the other slot is
                            // still processed.
                            if (effectHandler[i].needUpdateSurface && effectHandler[i].moviePlayer != null) {
                                if (!effectHandler[i].renderFirstFrame) {
                                    effectHandler[i].renderFirstFrame = true;
                                }
                                effectHandler[i].surfaceTexture.updateTexImage();
                                effectHandler[i].needUpdateSurface = false;
                            }
                        } catch (IllegalStateException e) {
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logErrorMessage(TAG, "onDrawFrame error " + e);
                            }
                        }
                    }

                    // With both videos active, sizes are pushed to native code only once both
                    // players have rendered a first frame, so width and height come from started
                    // decoders.
                    if (effectHandler[0].active && effectHandler[1].active) {
                        if (!effectHandler[0].setSize && !effectHandler[1].setSize
                                && effectHandler[0].renderFirstFrame && effectHandler[1].renderFirstFrame) {
                            setEffectSize(effectHandler[0].moviePlayer.getVideoWidth(), effectHandler[0].moviePlayer.getVideoHeight());
                            setEffectAlphaSize(effectHandler[1].moviePlayer.getVideoWidth(), effectHandler[1].moviePlayer.getVideoHeight());
                        }
                    } else if (effectHandler[0].active) {
                        // With only the effect video active its size is pushed on every frame.
                        setEffectSize(effectHandler[0].moviePlayer.getVideoWidth(), effectHandler[0].moviePlayer.getVideoHeight());
                    }
                }
            }

            // A false return from render is reported to the view as a stopped play state.
            if (!render()) {
                glView.notifyPlayState(false);
            }

            // Read after render so it refers to this frame's output, which the hardware encoder is
            // given at the end of the frame.
            final int lastTextureID = getLastTextureID();

            if (capture) {
                final int result = nativeTakePicture(mPhotoPath, orientationWhenRecording);
                capture = false;
                // Negative results are not reported; otherwise the view is told the path and
                // whether the result was exactly 0.
                if (result >= 0) {
                    glView.notifyItemEvent(mPhotoPath, result == 0);
                }
            } else if (mRecording) {
                if (this.rawVideoRecording) {
                    // Frames are dropped until the raw recorder is ready and has a positive size
                    // from onSurfaceChanged or setSavingRect.
                    if (!mVideoRecordManager.isEncoderReady() || mVideoRecordManager.getWidth() <= 0 ||
                            mVideoRecordManager.getHeight() <= 0) {
                        // not ready to record yet
                    } else {
                        final long recorderTexture = mVideoRecordManager.acquireBuffer();
                        // A frame is encoded only when the recorder is still recording and native
                        // code managed to draw into the acquired buffer.
                        if (mVideoRecordManager.isRecording() &&
                                record(recorderTexture, mVideoRecordManager.getWidth(),
                                        mVideoRecordManager.getHeight(), orientationWhenRecording)) {
                            mVideoRecordManager.encodeFrame(recorderTexture, mCinemagraphMode ? 42 : -1);
                        }
                    }
                } else {
                    switch (mRecordingStatus) {
                        case RECORDING_OFF: {
                            // The clip file name uses the same clip number as the audio file from
                            // startRecording, so clip N pairs encoded_video_N.mp4 with
                            // audio_N.mp3.
                            String outputFile = mContext.getFilesDir().getAbsolutePath() + "/encoded_video_" + clipNum + ".mp4";
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(TAG, "START recording " + videoSize.height + " " + videoSize.width + " " + outputFile);
                            }

                            // start recording
                            File outputFileObj = new File(outputFile);
                            mVideoEncoder.setWatermark(null);
                            String audioFilePath = FileUtils.getFilesDir() + "/audio_" + clipNum + ".mp3";
                            // Passes videoSize height before width, along with the shared EGL
                            // context that is current on this GL thread and the view's surface;
                            // this is why the start happens inside onDrawFrame.
                            mVideoEncoder.startRecording2(new TextureMovieEncoder.EncoderConfig(
                                    outputFileObj, videoSize.height, videoSize.width, 4000000,
                                    orientationWhenRecording, cameraOrientation, frontCamera, audioFilePath,
                                    mSaveSizeRatio, mSaveRect, EGL14.eglGetCurrentContext(), glView.getHolder().getSurface()));
                            // Marking the state ON prevents a second start on later frames of the
                            // same recording.
                            mRecordingStatus = RECORDING_ON;
                            break;
                        }
                        case RECORDING_ON:
                            break;
                        default:
                            throw new RuntimeException("unknown status " + mRecordingStatus);
                    }
                }
            } else if (rawCapture && mVideoRecordManager.isEncoderReady()) {
                // Like the recording branch, the one-shot capture waits for a positive recorder
                // size; rawCapture stays set until a frame can be taken.
                if (mVideoRecordManager.getWidth() <= 0 || mVideoRecordManager.getHeight() <= 0) {
                    // not ready to record yet
                } else {
                    final long recorderTexture = mVideoRecordManager.acquireBuffer();
                    if (mVideoRecordManager.isRecording() && record(recorderTexture,
                            mVideoRecordManager.getWidth(), mVideoRecordManager.getHeight(), orientationWhenRecording)) {
                        mVideoRecordManager.encodeFrame(recorderTexture, mCinemagraphMode ? 42 : -1);
                    }
                    // Cleared even when record returns false, so a raw capture is attempted on one
                    // frame only.
                    rawCapture = false;
                    glView.notifyCaptureReady();
                }
            } else {
                // Reached when nothing is recording or capturing: a hardware recording that
                // stopRecording has ended is stopped here on the GL thread.
                if (!this.rawVideoRecording) {
                    switch (mRecordingStatus) {
                        case RECORDING_ON:
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(TAG, "STOP recording");
                            }
                            mVideoEncoder.stopRecording();
                            mRecordingStatus = RECORDING_OFF;
                            break;
                        case RECORDING_OFF:
                            break;
                        default:
                            throw new RuntimeException("unknown status " + mRecordingStatus);
                    }
                }
                // flush when neither recording nor capturing
                mVideoRecordManager.flushIfIdle();
            }
            // Each frame of a hardware recording hands the encoder this frame's output texture and
            // the camera SurfaceTexture.
            if(mRecording && !this.rawVideoRecording) {
                mVideoEncoder.setTextureId(lastTextureID);
                mVideoEncoder.frameAvailable(mCameraTexture);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, final int sufacewidth, final int surfaceheight) {
        // Fixes the save height, then derives a width with the surface's aspect ratio. Example: a
        // 1080x1920 surface from API 18 on gives 720*1080/1920 = 405, so 405x720.
        saveHeight = getSaveHeight();
        saveWidth = saveHeight * sufacewidth / surfaceheight;
        // A save width larger than the surface falls back to the surface size. Example: 300x200
        // gives 720*300/200 = 1080, so it becomes 300x200.
        if (saveWidth > sufacewidth){
            saveWidth = sufacewidth;
            saveHeight = (int)(sufacewidth * (surfaceheight / (float)sufacewidth));
        }
        setViewSize(sufacewidth, surfaceheight, saveWidth, saveHeight);
        // Kept before the saving rect is applied so setSavingRect can rescale from the unscaled
        // size.
        baseSaveWidth = saveWidth;
        baseSaveHeight = saveHeight;

        // Applies a saving rect set before the surface existed, when setSavingRect returned early.
        if (mSaveRect != null) {
            saveWidth = (int)(saveWidth * mSaveRect.right);
        }
        if (mSaveSizeRatio == 1) {
            saveHeight = saveWidth;
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onSurfaceChanged " + sufacewidth + " " + surfaceheight + " " + saveWidth + " " + saveHeight);
        }

        // Reinitialises the raw recorder on every surface change, so a recorder size always
        // follows the current surface.
        mVideoRecordManager.initialize(saveWidth, saveHeight);

        // Enables drawing in onDrawFrame only now that sizes exist, and resumes camera texture
        // updates.
        isReady = true;
        mPaused = false;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Blocks drawing until onSurfaceChanged runs for this new surface.
        isReady = false;
        unused.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Effect textures are created first because nativeGlInitialize takes their IDs together
        // with the camera texture.
        createEffectPlayerSurface();

        final int cameraTextureID = AndroidOpenGLHelper.createTexture();
        mCameraTexture = new SurfaceTexture(cameraTextureID);
        // One device model, matched by DeviceInfo.modelF490 ignoring case, passes 8 as the filter
        // texture argument; every other model passes 0.
        if (android.os.Build.MODEL.toLowerCase().contains(DeviceInfo.modelF490.toLowerCase())) {
            nativeGlInitialize(cameraTextureID, effectHandler[0].textureId, effectHandler[1].textureId, 8);
        } else {
            nativeGlInitialize(cameraTextureID, effectHandler[0].textureId, effectHandler[1].textureId, 0);
        }
    }

    @Override
    public void onRecording(boolean isRecording, long millisUntilFinished, boolean finishing) {
        glView.notifyRecordProgress(isRecording, millisUntilFinished, finishing);
    }

    @Override
    public void onClosed() {
        glView.notifyRendererReady();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        glView.notifyViewSize(width, height);
    }

    @Override
    public void onTextureRecording(boolean isRecording, long millisUntilFinished) {
        // Reports finishing once the reported value reaches maxTime. Example: with maxTime 15000 a
        // value of 15000 sends true and 14000 sends false.
        if (millisUntilFinished >= maxTime) {
            glView.notifyRecordProgress(isRecording, millisUntilFinished, true);
        } else {
            glView.notifyRecordProgress(isRecording, millisUntilFinished, false);
        }
    }

    @Override
    public void onTextureRecordingClosed() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onTextureRecordingClosed");
        }
        // Tells the view the renderer can proceed, the hardware-path counterpart of
        // requestCallbackWhenClosed.
        glView.notifyRendererReady();
        requestCallback = false;
    }

    /**
     * Reloads players only when the path differs from the loaded one; repeating the same path does
     * nothing. Always returns true, even when neither player could be prepared.
     */
    public boolean addItemEffect(String filePath, int position) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "addItemEffect " + currEffectFileName + " " + filePath);
        }
        synchronized (effectHandler) {
            // TextUtils.equals treats two nulls as equal, so a null path while nothing is loaded
            // does nothing.
            if (!TextUtils.equals(currEffectFileName, filePath)) {
                stopEffectPlayers();
                // Native code decides which effect and alpha videos the item has; their paths are
                // read back to feed the two players.
                addEffect(filePath, position);
                boolean effectReady = isActiveEffect();
                boolean alphaReady = isActiveAlpha();
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "addItemEffect effect " + effectReady + " " + getActiveEffectPath());
                    SLLog.logDebug(TAG, "addItemEffect alpha " + alphaReady + " " + getActiveAlphaPath());
                }
                // Slot 0 gets the effect video and slot 1 the alpha video; a slot with no video
                // keeps the null player stopEffectPlayers left in it and is skipped by
                // startEffectPlayer.
                if (effectReady) {
                    prepareEffectPlayer(new File(getActiveEffectPath()), 0);
                }
                if (alphaReady) {
                    prepareEffectPlayer(new File(getActiveAlphaPath()), 1);
                }
                startEffectPlayer();

                // Recorded only after the players start, so cleanItemEffect resetting it to null
                // makes the next call with the same path reload.
                currEffectFileName = filePath;
            }
        }
        return true;
    }

    /**
     * Creates both slots empty; textures and SurfaceTextures are filled in later by
     * createEffectPlayerSurface on the GL thread.
     */
    private void initEffectPlayer() {
        for (int i = 0; i < effectHandler.length; i++) {
            effectHandler[i] = new EffectHandler();
            effectHandler[i].active = false;
            effectHandler[i].moviePlayer = null;
            effectHandler[i].surfaceTexture = null;
            effectHandler[i].textureId = -1;
            effectHandler[i].needUpdateSurface = false;
        }
    }

    /**
     * Creates one external OES texture and SurfaceTexture per slot with the same filtering; this
     * runs on every onSurfaceCreated, so slots get new textures whenever the GL surface is
     * recreated.
     */
    private void createEffectPlayerSurface() {
        int[] textures = new int[1];
        // Reuses the one-element array for both slots, reading the generated ID out right after
        // each call.
        GLES20.glGenTextures(1, textures, 0);

        int textureID = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID);
        GlErrorChecker.checkGlError("glBindTexture mTextureID");

        // Minification uses nearest sampling and magnification linear sampling for both effect
        // textures.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        final SurfaceTexture surfaceTexture = new SurfaceTexture(textureID);
        // Frames decoded into either slot wake awaitNewImage through onFrameAvailable.
        surfaceTexture.setOnFrameAvailableListener(this);
        effectHandler[0].textureId = textureID;
        effectHandler[0].surfaceTexture = surfaceTexture;

        // create alpha surface
        GLES20.glGenTextures(1, textures, 0);

        int textureID2 = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID2);
        GlErrorChecker.checkGlError("glBindTexture mTextureID");

        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        final SurfaceTexture surfaceTexture2 = new SurfaceTexture(textureID2);
        surfaceTexture2.setOnFrameAvailableListener(this);
        effectHandler[1].textureId = textureID2;
        effectHandler[1].surfaceTexture = surfaceTexture2;
    }

    /**
     * Builds a MoviePlayer that decodes the file into the slot's SurfaceTexture and stores it with
     * its play task and Surface in that slot. Returns false for a position other than 0 or 1, for
     * a slot without a SurfaceTexture, or when the player cannot be created.
     */
    private boolean prepareEffectPlayer(File file, int position) {
        SurfaceTexture surfaceTexture;
        if (position == 0) {
            surfaceTexture = effectHandler[0].surfaceTexture;
        } else if (position == 1) {
            surfaceTexture = effectHandler[1].surfaceTexture;
        } else {
            surfaceTexture = null;
        }

        if (surfaceTexture != null) {
            final Surface surface = new Surface(surfaceTexture);
            try {
                // The render callback paces decoding in real time and keeps the two slots
                // frame-aligned; a new callback is made per player, so each has its own clocks.
                MoviePlayer moviePlayer = new MoviePlayer(file, surface, position, new MoviePlayer.RenderCallback() {
                    // Nonzero, so each frame is scheduled 41666 microseconds after the previous
                    // one rather than by the stream's timestamps.
                    private long mFixedFrameDurationUsec = 41666; // one frame in 24 fps
                    private static final boolean CHECK_SLEEP_TIME = false;
                    private static final long ONE_MILLION = 1000000L;
                    private long mPrevMonoUsec;
                    private long mPrevPresentUsec;
                    private boolean mLoopReset;

                    @Override
                    public void preRender(long presentationTimeUsec, int position, MoviePlayer moviePlayer) {
                        // The first frame is only latched, so it renders at once and pacing starts
                        // from it.
                        if (mPrevMonoUsec == 0) {
                            // Latch current time as first frame presentation time.
                            mPrevMonoUsec = System.nanoTime() / 1000;
                            mPrevPresentUsec = presentationTimeUsec;
                        } else {
                            // Compute the desired time delta between the previous frame and this frame.
                            long frameDelta;
                            if (mLoopReset) {
                                // Leave a short interval before the first frame of the new loop.
                                mPrevPresentUsec = presentationTimeUsec - 33333;
                                mLoopReset = false;
                            }
                            if (mFixedFrameDurationUsec != 0) {
                                // Use the fixed frame interval.
                                frameDelta = mFixedFrameDurationUsec;
                            } else {
                                // Use the PTS to determine delta.
                                frameDelta = presentationTimeUsec - mPrevPresentUsec;
                            }

                            if (frameDelta < 0) {
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logWarning(TAG, "Weird, video times went backward");
                                }
                                frameDelta = 0;
                            } else if (frameDelta == 0) {
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logInfo(TAG, "Warning: current frame and previous frame had same timestamp");
                                }
                            } else if (frameDelta > 10 * ONE_MILLION) {
                                // Inter-frame times could be arbitrarily long, but we shouldn't
                                // pause the playback for very long.
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logInfo(TAG, "Inter-frame pause was " + (frameDelta / ONE_MILLION) +
                                            "sec, capping at 5 sec");
                                }
                                frameDelta = 5 * ONE_MILLION;
                            }

                            long desiredUsec = mPrevMonoUsec + frameDelta;   // when we want to wake
                            long nowUsec = System.nanoTime() / 1000;
                            // Sleeps until within 100 microseconds of the due time, in steps of at
                            // most 500000 microseconds; an interrupted sleep just rechecks the
                            // clock.
                            while (nowUsec < desiredUsec - 100 /* fudge */) {
                                // Sleep in steps of at most half a second until the frame is due.
                                long sleepTimeUsec = desiredUsec - nowUsec;
                                if (sleepTimeUsec > 500000) {
                                    sleepTimeUsec = 500000;
                                }
                                try {
                                    // Splits microseconds into milliseconds and leftover
                                    // nanoseconds. Example: 41666 microseconds sleeps 41 ms plus
                                    // 666000 ns.
                                    Thread.sleep(sleepTimeUsec / 1000, (int) (sleepTimeUsec % 1000) * 1000);
                                } catch (InterruptedException ie) {
                                }
                                nowUsec = System.nanoTime() / 1000;
                            }
                            // Advance times using calculated time values, not the post-sleep
                            // monotonic clock, to avoid drifting.
                            mPrevMonoUsec += frameDelta;
                            mPrevPresentUsec += frameDelta;

                            // wait if two players are not at same point
                            if (effectHandler[0].active && effectHandler[1].active) {
                                // Both players count their frames while both are active; sequence
                                // is volatile so each decoder thread sees the other's count.
                                effectHandler[position].sequence++;
                                // The player whose count is now ahead is the one that waits.
                                final boolean fall = position == 0 && effectHandler[0].sequence > effectHandler[1].sequence
                                        || position == 1 && effectHandler[0].sequence < effectHandler[1].sequence;
                                if (fall) {
                                    // Polls every millisecond until the other player catches up or
                                    // falls behind, or until this player's stream has ended so it
                                    // cannot block at the end. Example: slot 0 at 6 and slot 1 at
                                    // 5 makes slot 0 wait until slot 1 reaches 6.
                                    while (effectHandler[0].sequence != effectHandler[1].sequence
                                            && !(position == 0 && effectHandler[0].sequence < effectHandler[1].sequence)
                                            && !(position == 1 && effectHandler[0].sequence > effectHandler[1].sequence)
                                            && !moviePlayer.isEndOfStream()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void postRender(Surface surface, int position) {
                        synchronized (effectHandler) {
                            // The Surface check skips frames from a player whose slot
                            // stopEffectPlayers has already cleared, so the draw loop never
                            // latches them.
                            if (effectHandler[position].surface != null) {
                                effectHandler[position].needUpdateSurface = true;
                            }
                        }
                    }

                    @Override
                    public void loopReset() {
                        // Handles the start of each new loop of the looping playback.
                        mLoopReset = true;
                    }
                });

                // The stop callback does nothing; slot cleanup is done by stopEffectPlayers.
                MoviePlayer.PlayTask playTask = new MoviePlayer.PlayTask(moviePlayer,
                        new MoviePlayer.PlaybackCallback() {
                            @Override
                            public void playbackStopped() { }
                        });

                // The slot is filled only after both player and task were created, so
                // startEffectPlayer never sees half a setup.
                if (position == 0) {
                    effectHandler[0].moviePlayer = moviePlayer;
                    effectHandler[0].playTask = playTask;
                    effectHandler[0].surface = surface;
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(TAG, "prepareEffectPlayer success " + position + " " + effectHandler[0].textureId);
                    }
                } else {
                    effectHandler[1].moviePlayer = moviePlayer;
                    effectHandler[1].playTask = playTask;
                    effectHandler[1].surface = surface;
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(TAG, "prepareEffectPlayer success " + position + " " + effectHandler[1].textureId);
                    }
                }
            } catch (IOException ioe) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(TAG, "effect player create failed " + ioe);
                }
                // Releases the Surface made for this attempt; the slot's previous fields are left
                // as they were.
                surface.release();
                return false;
            }
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(TAG, "prepareEffectPlayer failed (no surface) " + position);
            }
            return false;
        }
        return true;
    }

    /**
     * Starts looping playback for each slot that has both a player and a task, first resetting its
     * frame counter and draw-loop flags so sizes and first frames are handled afresh.
     */
    private void startEffectPlayer() {
        for (int i = 0; i < effectHandler.length; i++) {
            if (effectHandler[i].moviePlayer != null && effectHandler[i].playTask != null) {
                effectHandler[i].active = true;
                effectHandler[i].sequence = 0;
                effectHandler[i].needUpdateSurface = false;
                effectHandler[i].renderFirstFrame = false;
                effectHandler[i].setSize = false;

                effectHandler[i].playTask.setLooping(true);
                effectHandler[i].playTask.play();
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "startEffectPlayer " + i + " " + effectHandler[i].textureId);
                }
            }
        }
    }

    /**
     * Stops each slot's playback, drops the player and task, and releases its Surface, but keeps
     * the SurfaceTexture and texture for the next player.
     */
    private void stopEffectPlayers() {
        for (int i = 0; i < effectHandler.length; i++) {
            // An IllegalStateException is caught per slot, so the other slot is still stopped and
            // both always end inactive.
            try {
                if (effectHandler[i].moviePlayer != null && effectHandler[i].playTask != null) {
                    effectHandler[i].playTask.stop();
                    effectHandler[i].playTask = null;
                    effectHandler[i].moviePlayer = null;
                }
                if (effectHandler[i].surface != null) {
                    effectHandler[i].surface.release();
                    effectHandler[i].surface = null;
                }
            } catch (IllegalStateException e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(TAG, "stopEffectPlayers error " + e);
                }
            }
            effectHandler[i].needUpdateSurface = false;
            effectHandler[i].active = false;
        }
    }

    /**
     * Stops both players and clears the native effect under the slot lock; resetting
     * currEffectFileName lets the same item be loaded again.
     */
    public void cleanItemEffect() {
        synchronized (effectHandler) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "cleanItemEffect");
            }
            stopEffectPlayers();
            cleanEffect();

            currEffectFileName = null;
        }
    }

    /**
     * Waits for onFrameAvailable to report a new effect frame and consumes it. On timeout or
     * interrupt it returns without waiting further and leaves the flag as it was.
     */
    public void awaitNewImage() {
        final int TIMEOUT_MS = 42;

        synchronized (mFrameSyncObject) {
            while (!mFrameAvailable) {
                try {
                    // Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
                    // stalling if it doesn't arrive.
                    mFrameSyncObject.wait(TIMEOUT_MS);
                    if (!mFrameAvailable) {
                        // TODO: if "spurious wakeup", continue while loop
                        return;
                    }
                } catch (InterruptedException ie) {
                    return;
                }
                break;
            }
            // Consuming the flag makes the next call wait for a later frame.
            mFrameAvailable = false;
        }
    }

    /**
     * Called for new frames on either effect SurfaceTexture; notifyAll wakes every waiter on the
     * shared lock.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSyncObject) {
            mFrameAvailable = true;
            mFrameSyncObject.notifyAll();
        }
    }

    /**
     * Clears a Surface to transparent black with a temporary EGL context: it makes the surface
     * current, clears, presents one frame, then releases the window surface and the context.
     */
    private void clearSurface(Surface surface) {
        EglCore eglCore = new EglCore();
        WindowEglSurface eglSurface = new WindowEglSurface(eglCore, surface, false);
        eglSurface.makeCurrent();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        eglSurface.swapBuffers();
        eglSurface.releaseEgl();
        eglCore.release();
    }

}
