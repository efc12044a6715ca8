/*
 * Renders the camera preview through native code and, on each GL frame, does at most one of four
 * jobs: take a still photo, feed a video recording, grab a single raw frame, or wind down a
 * finished recording. Recording uses one of two paths: a raw path through VideoRecordManager, or a
 * hardware path through TextureMovieEncoder, which is started lazily from the draw loop. Flags set
 * by UI-side calls (capture, mRecording, rawCapture) are read on the GL thread in onDrawFrame.
 * onSurfaceCreated must run first to build the camera texture and native GL state, then
 * onSurfaceChanged sizes the output and sets isReady. Until then onDrawFrame only clears the
 * screen.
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
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.FeatureFlags;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.camera.CameraHandler;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.encoder.TextureMovieEncoder;
import com.alraro.lollicam.media.VideoRecordManager;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.DeviceInfo;
import com.alraro.lollicam.view.GlView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLReactionCameraRenderer extends GLLollicamRenderer implements TextureMovieEncoder.RecordingListener, VideoRecordManager.RecordingListener {
    private static final String TAG = "GLReactionCameraRenderer";

    private FragmentActivity activity;
    private final Context mContext;
    private boolean mCinemagraphMode = false;

    private Camera.Size previewSize;
    private Camera.Size videoSize;

    /**
     * Volatile because these flags are written by UI-side calls and polled by onDrawFrame on the
     * GL thread.
     */
    private volatile boolean mRecording = false;
    private volatile boolean capture = false;
    private boolean mPaused = false;
    private boolean rawCapture = false;

    private int orientationWhenRecording = 0;
    private int cameraOrientation = 0;
    /**
     * Selects the recording path: true uses VideoRecordManager, false uses the hardware
     * TextureMovieEncoder.
     */
    private boolean rawVideoRecording = true;
	private float mSaveSizeRatio = 1.0f / CameraHandler.defaultRatio;
    private SurfaceTexture mCameraTexture;
    private VideoRecordManager mVideoRecordManager = null;
    private String mPhotoPath = null;

    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    /**
     * Starts at -1 and becomes RECORDING_OFF only when the constructor creates the hardware
     * encoder; the switches in onDrawFrame throw for any value other than the two states.
     */
    private int mRecordingStatus = -1;
    /**
     * clipNum and maxTime are used only by the hardware path; clipNum names the output and audio
     * files, and maxTime is compared with the encoder position in onTextureRecording.
     */
    private int clipNum = 0;
    private long maxTime = 0;

    /**
     * Caches the last texture handed to the encoder, so setTextureId is called only when the
     * native output texture changes.
     */
    private int lastTextureID = -1;
    private boolean frontCamera = true;
    private boolean requestCallback = false;
    private boolean hasContents = false;
    private int mWatermarkCount;
    /**
     * Indices into watermarks giving a shuffled display order; it is empty when no watermark files
     * exist.
     */
    private List<Integer> mWatermarkOrders = null;
    private Bitmap mWatermarkBitmap = null;
    private final List<String> watermarks = new ArrayList<>();

    private final GlView glView;
    private RectF mSaveRect;
    private TextureMovieEncoder mVideoEncoder;
    private int viewWidth, viewHeight;
    
    /**
     * Native initialization and the face-effect levels are set up before the recorders, and the
     * hardware encoder exists only when the feature flag allows it.
     */
    public GLReactionCameraRenderer(FragmentActivity activity, Context c, GlView view) {
    	this.activity = activity;
        mContext = c;
        glView = view;
        initialize(FileUtils.getBundleImagesDir(c), FileUtils.getDecryptDir(c), FileUtils.getDoodlingDir());
        setFaceEffectParams();
        mVideoRecordManager = new VideoRecordManager(FileUtils.getFilesDir());
        mVideoRecordManager.setRecordingListener(this);
        if (FeatureFlags.isHwEncoderSupported()) {
            mVideoEncoder = new TextureMovieEncoder();
            mVideoEncoder.setListener(this);
            mRecordingStatus = RECORDING_OFF;
        }
    }

    /**
     * videoSize must be set before a hardware recording starts, because onDrawFrame reads it to
     * configure the encoder.
     */
    public void setCameraInfo(Camera.Size preview, Camera.Size video, int cameraOrientation) {
        this.previewSize = preview;
        this.videoSize = video;
        this.cameraOrientation = cameraOrientation;
    }

    /**
     * Builds names watermark_1.png to watermark_N.png from the file count, then shuffles their
     * order. If the activity's filter items include "normal" ones, their thumbnail file names are
     * put first and the first of them is decoded. Example: with 3 files and 2 such items, the list
     * is [c1, c2, w1, w2, w3] and the order is [0, 1, then 2..4 shuffled]. The activity must be a
     * MainActivity for the cast to hold.
     */
    public void loadWatermark() {
        watermarks.clear();
        mWatermarkCount = FileUtils.countWatermarkFiles(mContext);

        for (int i=1; i<=mWatermarkCount; i++) {
            watermarks.add("watermark_"+i+".png");
        }

        if (mWatermarkCount > 0) {
            mWatermarkOrders = getWatermarkShuffleArray(mWatermarkCount);
            String watermarkPath = FileUtils.getBundleImagesDir(mContext) + watermarks.get(mWatermarkOrders.get(0));
            List<ContentItem> filterItems = ((MainActivity)activity).getFilterItems();
            if (filterItems != null && !filterItems.isEmpty()) {
                List<String> contentsWatermark = new ArrayList<>();
                for (ContentItem item : filterItems) {
                    if (item.getStatus().equals("normal")) {
                        String thumbUrl = item.getThumbnailUrl();
                        int p = thumbUrl.lastIndexOf('/');
                        // The substring starts at the last '/', so the name keeps its leading
                        // slash when appended to the bundle directory.
                        contentsWatermark.add(thumbUrl.substring(p, thumbUrl.length()));
                    }
                }

                if (!contentsWatermark.isEmpty()) {
                    watermarks.addAll(0, contentsWatermark);
                    mWatermarkCount = watermarks.size();
                    mWatermarkOrders = getWatermarkShuffleArray(contentsWatermark.size(), mWatermarkCount);
                    watermarkPath = FileUtils.getBundleImagesDir(mContext) + watermarks.get(0);
                }
            }

            // Decoded once here and reused for every clip until loadWatermark runs again.
            mWatermarkBitmap = BitmapFactory.decodeFile(watermarkPath);
        } else {
            mWatermarkOrders = new ArrayList<>();
        }
    }

    /**
     * Returns 0..numOfContents-1 in order, then the remaining indices in random order. Random
     * draws are rejected until they are unused, and since the low indices are already present,
     * only values from numOfContents up are added. Example: (2, 5) gives [0, 1] plus a shuffle of
     * 2, 3 and 4. The loop ends because exactly numOfTotal - numOfContents unused values exist.
     */
    private List<Integer> getWatermarkShuffleArray(int numOfContents, int numOfTotal) {
        List<Integer> numbers = new ArrayList<>();
        for (int i=0; i<numOfContents; i++) {
            numbers.add(i);
        }

        Random random = new Random();

        int count = 0;
        while (count < numOfTotal - numOfContents) {
            int n = random.nextInt(numOfTotal);

            if (!numbers.contains(n)) {
                numbers.add(n);
                count++;
            }
        }

        return numbers;
    }

    /**
     * Builds a random permutation of 0..numOfTotal-1 by drawing until an unused value appears. The
     * loop is skipped for 0, and the only caller passes a positive count.
     */
    private List<Integer> getWatermarkShuffleArray(int numOfTotal) {
        List<Integer> numbers = new ArrayList<>();
        Random random = new Random();

        int count = 0;
        while (count < numOfTotal) {
            int n = random.nextInt(numOfTotal);

            if (!numbers.contains(n)) {
                numbers.add(n);
                count++;
            }
        }

        return numbers;
    }
    
    /**
     * onSurfaceCreated builds a fresh SurfaceTexture, so the released one is not reused.
     */
    public void onPause() {
        if (mCameraTexture != null) {
            mCameraTexture.release();
        }
    }

    @Override
    public void destroy() {
        nativeDestroy();
    }

    public SurfaceTexture getCameraTexture() {
        return mCameraTexture;
    }

    /**
     * Raw picture sequence: this starts the manager with clip 0 and a maxTime of -1.
     * takeRawPicture then arms onDrawFrame to record one frame, and deinitTakeRawPicture collects
     * the buffer.
     */
    public void initTakeRawPicture() {
        mVideoRecordManager.startRecording(0, -1);
    }

    public void takeRawPicture(int orientation) {
        orientationWhenRecording = orientation;
        rawCapture = true;
        rawVideoRecording = true;
    }

    public void deinitTakeRawPicture() {
        mVideoRecordManager.takeFrameBuffer();
        rawCapture = false;
    }

    /**
     * mPhotoPath is written before the volatile capture flag, so the GL thread sees the path once
     * it sees capture set.
     */
    public void takePicture(String path, int orientation) {
        orientationWhenRecording = orientation;
        mPhotoPath = path;
        capture = true;
    }

    public void pauseRendering(boolean paused, boolean disableRendering) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "pauseRendering " + paused + " " + disableRendering);
        }
        mPaused = paused;
        nativePauseRendering(disableRendering);
    }

    /**
     * The raw and cinemagraph paths start the manager at once. The hardware path only stores
     * clipNum and maxTime, and onDrawFrame starts the encoder on the next frame. mRecording is
     * written last so the GL thread sees the other fields once it is set.
     */
    public void startRecording(int num, int orientation, long maxTime,
                               boolean cinemagraphMode, boolean frontCamera, boolean rawVideoRecording, boolean hasContents) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "startRecording " + num + " " + rawVideoRecording + " " + cinemagraphMode);
        }
        this.hasContents = hasContents;
        this.rawVideoRecording = rawVideoRecording || cinemagraphMode;
        if (rawVideoRecording || cinemagraphMode) {
            mVideoRecordManager.startRecording(num, maxTime);
        } else {
            this.clipNum = num;
            this.maxTime = maxTime;
        }
        orientationWhenRecording = orientation;
        mCinemagraphMode = cinemagraphMode;
        this.frontCamera = frontCamera;
        mRecording = true;
    }

    /**
     * Returns two ints: the manager's frame buffer result on the raw path, or the frame count and
     * recording time on the hardware path. It returns {0, 0} when not recording. The hardware
     * encoder itself is stopped by onDrawFrame once mRecording is false.
     */
    public int[] stopRecording() {
        if (mRecording) {
            mRecording = false;
            if (rawVideoRecording) {
                return mVideoRecordManager.takeFrameBuffer();
            } else {
                return new int[] {mVideoEncoder.getFrameCount(), (int)mVideoEncoder.getRecordingTime()};
            }
        } else {
            return new int[] {0, 0};
        }
    }

    public boolean isCinemagraphMode() {
        return mCinemagraphMode;
    }

    public boolean isRecorderClosed() {
        return mVideoRecordManager.isEncoderClosed();
    }

    /**
     * Only the raw path is handled here: if it is already closed the view is told at once,
     * otherwise stopping it leads to onClosed, which notifies. The hardware path notifies through
     * onTextureRecordingClosed.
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
	 * Native code receives right and bottom as its w and h. onSurfaceChanged also uses right as a
	 * width fraction, and the ratio goes into the encoder config.
	 */
	public void setSavingRect(RectF rect, float ratio) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "setSavingRect " + rect.left + " " + rect.top + " " + rect.right + " " + rect.bottom + " " + ratio);
        }
		mSaveRect = rect;
        setSavingRect(mSaveRect.left, mSaveRect.top, mSaveRect.right, mSaveRect.bottom);
		mSaveSizeRatio = ratio;
	}
    
    /**
     * Output size is 360x480 below API 18 and 540x720 from API 18 up.
     */
    private int getSaveWidth() {
    	return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ? 360 : 540;
    }

    private int getSaveHeight() {
    	return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ? 480 : 720;
    }
        
    /**
     * Falls back to zero levels when preferences are not available.
     */
    public void setFaceEffectParams() {
        if (AppPreferences.getInstance(mContext).isAvailable()) {
            this.setFaceEffectLevel(AppPreferences.getInstance(mContext).getFaceEffectType(), AppPreferences.getInstance(mContext).getFaceEffect(), AppPreferences.getInstance(mContext).getSkinEffect(), AppPreferences.getInstance(mContext).getEyeEffect());
        } else {
            this.setFaceEffectLevel(0, 0, 0, 0);
        }
    }

    public void jniCallbackOnEndedIntro() {
        glView.notifyPlayEnded();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onDrawFrame(GL10 gl) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onDrawFrame " + isReady + " " + drawing + " " + mCameraTexture);
        }
        // Nothing is drawn until the surface is ready, drawing is enabled and the camera texture
        // exists.
        if (!isReady || !drawing || mCameraTexture == null) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            return;
        }

        // While paused, the last camera image is kept but still rendered each frame.
        if (!mPaused) {
            mCameraTexture.updateTexImage();
        }

        if (!this.render()) {
            glView.notifyPlayState(false);
        }

        // Read after render() so the encoder gets this frame's output texture.
        int textureID = getLastTextureID();

        // Only one branch runs per frame: a pending photo has priority, then recording, then a raw
        // single-frame capture, and otherwise idle handling.
        if (capture) {
            int processType = nativeTakePicture(mPhotoPath, orientationWhenRecording);
            capture = false;
            // A negative result sends no notification; 0 reports success and any positive value
            // reports failure.
            if (processType >= 0) {
                boolean isSuccess = processType == 0;
                glView.notifyItemEvent(mPhotoPath, isSuccess);
            }
        } else if (mRecording) {
            if (rawVideoRecording) {
                // A buffer is acquired only once the encoder is ready, and the frame is encoded
                // only if native record() succeeds.
                if (mVideoRecordManager.isEncoderReady()) {
                    long videoPts = mVideoRecordManager.acquireBuffer();
                    if (mVideoRecordManager.isRecording()) {
                        if (record(videoPts, mVideoRecordManager.getWidth(), mVideoRecordManager.getHeight(), orientationWhenRecording)) {
                            mVideoRecordManager.encodeFrame(videoPts, mCinemagraphMode ? 42 : -1);
                        }
                    }
                }
            } else {
                // In RECORDING_OFF the encoder is started once and the state moves to ON; later
                // frames do nothing here and are fed below.
                switch (mRecordingStatus) {
                    case RECORDING_OFF:
                        String filePath = mContext.getFilesDir().getAbsolutePath() + "/encoded_video_" + clipNum + ".mp4";
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logDebug(TAG, "START recording " + videoSize.height + " " + videoSize.width + " " + filePath);
                        }

                        File recordFile = new File(filePath);
                        // A watermark is applied only when auto-watermarking is on and the
                        // recording has contents; it is reloaded at clip 0 and reused for later
                        // clips.
                        if (!AppPreferences.getInstance(mContext).isVideoWatermarkAuto() || !hasContents) {
                            mVideoEncoder.setWatermark((Bitmap) null);
                        } else {
                            if (clipNum == 0) {
                                loadWatermark();
                            }
                            mVideoEncoder.setWatermark(mWatermarkBitmap);
                        }
                        String audioPath = FileUtils.getFilesDir() + "/audio_" + clipNum + ".mp3";
                        // The video size is passed height first, at 4,000,000 bits per second. The
                        // encoder shares the current EGL context, which is only valid on the GL
                        // thread, and the view's surface.
                        mVideoEncoder.startRecording2(new TextureMovieEncoder.EncoderConfig(
                                recordFile, videoSize.height, videoSize.width,
                                4000000, orientationWhenRecording, cameraOrientation, frontCamera, audioPath, mSaveSizeRatio, mSaveRect,
                                EGL14.eglGetCurrentContext(), glView.getHolder().getSurface()));
                        mRecordingStatus = RECORDING_ON;
                        break;
                    case RECORDING_ON:
                        break;
                    default:
                        throw new RuntimeException("unknown status " + mRecordingStatus);
                }
            }
        } else if (rawCapture && mVideoRecordManager.isEncoderReady()) {
            // Waits until onSurfaceChanged has given the manager a size. The flag is then cleared
            // and the view notified even if record() fails, so one capture request yields one
            // notification.
            if (mVideoRecordManager.getWidth() > 0 && mVideoRecordManager.getHeight() > 0) {
                long videoPts = mVideoRecordManager.acquireBuffer();
                if (mVideoRecordManager.isRecording()) {
                    if (record(videoPts, mVideoRecordManager.getWidth(), mVideoRecordManager.getHeight(), orientationWhenRecording)) {
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logDebug(TAG, "record frame");
                        }
                        mVideoRecordManager.encodeFrame(videoPts, -1);
                    }
                }
                rawCapture = false;
                glView.notifyCaptureReady();
            }
        } else {
            // On the hardware path, an encoder left ON after recording ends is stopped here on the
            // next idle frame.
            if (!rawVideoRecording) {
                switch (mRecordingStatus) {
                    case RECORDING_OFF:
                        break;
                    case RECORDING_ON:
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logDebug(TAG, "STOP recording");
                        }
                        mVideoEncoder.stopRecording();
                        mRecordingStatus = RECORDING_OFF;
                        break;
                    default:
                        throw new RuntimeException("unknown status " + mRecordingStatus);
                }
            }
            mVideoRecordManager.flushIfIdle();
        }

		// Frames are fed after the branch above, so on the first recording frame the encoder is
		// already started before frameAvailable is called.
		if (mRecording) {
            if (!rawVideoRecording) {
                if (lastTextureID != textureID) {
                    mVideoEncoder.setTextureId(textureID);
                    lastTextureID = textureID;
                }
                mVideoEncoder.frameAvailable(mCameraTexture);
            }
		}
	}
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onSurfaceChanged " + width + " " + height);
        }

        // Fits the render size to the save height and the surface aspect ratio. Example: a
        // 1080x1920 surface on API 18+ gives 720 high and 1080*720/1920 = 405 wide, rounded down
        // to 400. These locals shadow the viewWidth and viewHeight fields.
        int viewHeight = getSaveHeight();
        int viewWidth = width*viewHeight/height;
        // Taken when the surface is shorter than the save height, for example 640x400 gives 1152 >
        // 640. The size is then clamped to the surface, giving 640x400.
        if (viewWidth > width) {
            viewHeight = (int)(width*(height/(float)width));
            viewWidth = width;
        }
        // sizes are rounded down to a multiple of 16
        if (viewWidth%16 != 0) {
            viewWidth = (int)(viewWidth/16.0f)*16;
        }
        if (viewHeight%16 != 0) {
            viewHeight = (int)(viewHeight/16.0f)*16;
        }
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onSurfaceChanged " + width + " " + height + " " + viewWidth + " " + viewHeight);
        }

        setViewSize(width, height, viewWidth, viewHeight);
        // The raw recorder is square: the render width, or that width times the save rect's right
        // edge, rounded down to a multiple of 16.
        int size = ((mSaveRect == null) ? viewWidth : (int)(viewWidth * mSaveRect.right));
        if (size%16 != 0) size = (int)(size/16.0f)*16;
        mVideoRecordManager.initialize(size, size);
        isReady = true;
        mPaused = false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        isReady = false;
        gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        // The native side draws from the same texture that the SurfaceTexture fills; the mode
        // argument is 8 only for a model name match.
        int textureID = AndroidOpenGLHelper.createTexture();
        mCameraTexture = new SurfaceTexture(textureID);
        if (android.os.Build.MODEL.toLowerCase().contains(DeviceInfo.modelF490.toLowerCase())) {
            nativeGlInitialize(textureID, 8);
        } else {
            nativeGlInitialize(textureID, 0);
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {

    }

    @Override
    public void onRecording(boolean firstFrame, long endTime, boolean isEnd) {
        glView.notifyRecordProgress(firstFrame, endTime, isEnd);
    }

    @Override
    public void onClosed() {
        glView.notifyRendererReady();
    }

    /**
     * Once the position reaches maxTime, the final progress is reported and the encoder is stopped
     * from this callback, without waiting for stopRecording.
     */
    @Override
    public void onTextureRecording(boolean firstFrame, long position) {
        if (position >= maxTime) {
            glView.notifyRecordProgress(firstFrame, position, true);
            mVideoEncoder.stopRecording();
        } else {
            glView.notifyRecordProgress(firstFrame, position, false);
        }
    }

    @Override
    public void onTextureRecordingClosed() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onTextureRecordingClosed");
        }
        // Clears requestCallback after the view is told the renderer is ready again.
        glView.notifyRendererReady();
        requestCallback = false;
    }

    public native void nativePauseRendering(boolean disableRendering);
    private native void nativeGlInitialize(int textureID, int mode);
    private native void nativeDestroy();
    public native int nativeTakePicture(String path, int orientation);

    public native void nativeSetVignette(boolean model);
    public native void nativeSetBlurVignette(boolean model);

    public native void nativeSeekEffectPosition(int position);
    public native void nativeChangeFilterStrength(float value);
    
    public native boolean render();
    public native boolean record(long videoPts, int width, int height, int orientationWhenRecording);
    public native void setViewSize(int screenWidth, int screenHeight, int renderWidth, int renderHeight);
    public native void setSavingRect(float x, float y, float w, float h);
    public native void initialize(String resDir, String encryptDir, String doodleDir);
    public native void changeFilter(String filePath);
    public native void cleanFilter();
    public native void changeFaceEffect(String filePath);
    public native void cleanEffect();
    public native void addSticker(String filePath);
    public native void cleanAllStickers();
    public native void setExposure(float targetExposure);
    public native int getLastTextureID();
    public native boolean addEffect(String effectPath, int index);
    public native void setLayer(String filePath);
    private native void setFaceEffectLevel(int type, int eyes, int nose, int skin);
}
