/*
 * Runs the camera preview through a native effect pipeline on the GL thread, and turns rendered
 * frames into photos, single raw frames or video clips. takePicture, takeRawPicture and the
 * texture path of startRecording only set flags and parameters. onDrawFrame reads them on each
 * frame and acts on the first that applies: photo, recording, one raw frame, or idle cleanup.
 * Recording takes one of two paths: raw frames written into VideoRecordManager buffers, or the
 * rendered texture fed to a TextureMovieEncoder that gets the current EGL context.
 * onSurfaceCreated and then onSurfaceChanged must run before anything but clearing is drawn, and
 * encoder callbacks report progress and closing back to the GlView.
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
import android.opengl.GLES30;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.alraro.lollicam.FeatureFlags;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.config.RecordConfig;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.encoder.TextureMovieEncoder;
import com.alraro.lollicam.media.VideoRecordManager;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.utils.DeviceInfo;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.GlView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLProfileCameraRenderer extends GLLollicamRenderer implements TextureMovieEncoder.RecordingListener, VideoRecordManager.RecordingListener {
    private static final String TAG = GLProfileCameraRenderer.class.getSimpleName();
    private FragmentActivity activity;
    private final Context mContext;
    private final GlView glView;

    private boolean mCinemagraphMode = false;
    /**
     * Volatile, so a write made on another thread is seen by onDrawFrame on the GL thread. capture
     * is cleared there after one photo attempt.
     */
    private volatile boolean mRecording = false;
    private volatile boolean capture = false;
    private boolean mPaused = false;
    private boolean rawCapture = false;

    private int orientationWhenRecording = 0;
    private int cameraOrientation = 0;
    /**
     * Chooses the recording path. True sends frames through VideoRecordManager and false sends
     * them through the texture encoder. startRecording sets it, takeRawPicture forces it true, and
     * stopRecording, requestCallbackWhenClosed and onDrawFrame branch on it.
     */
    private boolean rawVideoRecording = true;

    /**
     * Fraction of the saved size handed to the texture encoder. setSavingRect replaces this
     * default.
     */
    private float mSaveSizeRatio = 1.0F / RecordConfig.SAVE_SIZE_DIVISOR;
    private VideoRecordManager mVideoRecordManager = null;
    private TextureMovieEncoder mVideoEncoder;
    private String mPhotoPath = null;
    /**
     * Texture-encoder state. It is RECORDING_OFF or RECORDING_ON once the encoder exists, and
     * stays -1 when no hardware encoder was created.
     */
    private int mRecordingStatus = -1;
    private SurfaceTexture mCameraTexture;

    private Camera.Size previewSize;
    private Camera.Size videoSize;
    private int viewWidth, viewHeight;
    private RectF mSaveRect;

    /**
     * Clip index and time limit for the texture path only. The raw path passes them straight to
     * VideoRecordManager, and maxTime is compared in onTextureRecording.
     */
    private int clipNum = 0;
    private long maxTime = 0L;

    /**
     * Texture id last given to the texture encoder. Starting at -1 makes the first recording frame
     * send the current id.
     */
    private int lastTextureID = -1;

    private boolean frontCamera = true;

    private boolean requestCallback = false;

    private boolean hasContents = false;

    // Watermark
    private List<Integer> mWatermarkOrders = null;
    /**
     * Length of watermarks after loading, including any sticker names placed in front.
     */
    private int mWatermarkCount;
    private Bitmap mWatermarkBitmap = null;
    private final List<String> watermarks = new ArrayList<>();

    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;

    /**
     * Sets up the native pipeline with three directories, applies the saved face-effect levels and
     * creates the raw recorder. A texture encoder is created only when the hardware-encoder flag
     * allows it, and only then does mRecordingStatus become RECORDING_OFF.
     */
    public GLProfileCameraRenderer(FragmentActivity activity, Context context, GlView glView) {
        this.activity = activity;
        mContext = context;
        this.glView = glView;

        initialize(FileUtils.getBundleImagesDir(mContext), FileUtils.getDecryptDir(mContext), FileUtils.getDoodlingDir());

        setFaceEffectParams();

        // Create raw video recorder
        mVideoRecordManager = new VideoRecordManager(FileUtils.getFilesDir());
        mVideoRecordManager.setRecordingListener(this);

        // Create recorder for effect merged video
        if (FeatureFlags.isHwEncoderSupported()) {
            mVideoEncoder = new TextureMovieEncoder();
            mVideoEncoder.setListener(this);
            mRecordingStatus = RECORDING_OFF;
        }
    }

    public void setCameraInfo(Camera.Size previewSize, Camera.Size videoSize, int cameraOrientation) {
        this.previewSize = previewSize;
        this.videoSize = videoSize;
        this.cameraOrientation = cameraOrientation;
    }

    /**
     * Builds the watermark name list and decodes one bitmap for the texture encoder. With 3
     * watermark files and 2 normal content items, the list becomes [s0, s1, watermark_1.png,
     * watermark_2.png, watermark_3.png], where each s is a thumbnail URL's tail from its last '/'
     * onward. The order is [0, 1, then 2–4 shuffled], and s0 is decoded. Without stickers, the
     * watermark at the first shuffled index is decoded. With no watermark files, the order is
     * empty and the bitmap is left unchanged. The activity must be a MainActivity.
     */
    public void loadWatermark() {
        watermarks.clear();
        mWatermarkCount = FileUtils.countWatermarkFiles(mContext);
        for (int i = 1; i <= mWatermarkCount; i++) {
            watermarks.add("watermark_" + i + ".png");
        }

        if (mWatermarkCount > 0) {
            mWatermarkOrders = getWatermarkShuffleArray(mWatermarkCount);
            String watermarkPath = FileUtils.getBundleImagesDir(mContext) + watermarks.get(mWatermarkOrders.get(0));

            // Watermarks taken from the thumbnails of the normal content items
            List<ContentItem> contentItems = ((MainActivity) activity).getFilterItems();
            if (contentItems != null && !contentItems.isEmpty()) {
                List<String> stickers = new ArrayList<>();
                for (ContentItem item : contentItems) {
                    if (item.getStatus().equals("normal")) {
                        String thumnail = item.getThumbnailUrl();
                        stickers.add(thumnail.substring(thumnail.lastIndexOf('/'), thumnail.length()));
                    }
                }

                if (!stickers.isEmpty()) {
                    watermarks.addAll(0, stickers);
                    mWatermarkCount = watermarks.size();
                    mWatermarkOrders = getWatermarkShuffleArray(stickers.size(), mWatermarkCount);
                    watermarkPath = FileUtils.getBundleImagesDir(mContext) + watermarks.get(0);
                }
            }

            mWatermarkBitmap = BitmapFactory.decodeFile(watermarkPath);
        } else {
            mWatermarkOrders = new ArrayList<>();
        }
    }

    // Keeps the first randomStart indices in order and shuffles the rest
    private List<Integer> getWatermarkShuffleArray(int randomStart, int count) {
        // Rejection sampling: random draws in [0, count) are kept only if new, so the loop ends
        // once every index is present. If randomStart is count or more, the result is just 0 to
        // randomStart-1.
        List<Integer> watermarkShuffle = new ArrayList<>();

        for (int i = 0; i < randomStart; i++) {
            watermarkShuffle.add(i);
        }

        Random rand = new Random();
        while (watermarkShuffle.size() < count) {
            int no = rand.nextInt(count);
            if (!watermarkShuffle.contains(no)) {
                watermarkShuffle.add(no);
            }
        }

        return watermarkShuffle;
    }

    /**
     * Random permutation of 0 to count-1 by the same rejection sampling. A count of 0 returns an
     * empty list without drawing.
     */
    private List<Integer> getWatermarkShuffleArray(int count) {
        List<Integer> watermarkShuffle = new ArrayList<>();

        Random rand = new Random();
        while (watermarkShuffle.size() < count) {
            int no = rand.nextInt(count);
            if (!watermarkShuffle.contains(no)) {
                watermarkShuffle.add(no);
            }
        }

        return watermarkShuffle;
    }

    /**
     * Releases the camera SurfaceTexture. The field keeps the released object until
     * onSurfaceCreated assigns a new one.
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
     * Starts the raw recorder as clip 0 with a time limit of -1, so onDrawFrame can later write a
     * single frame into it.
     */
    public void initTakeRawPicture() {
        mVideoRecordManager.startRecording(0, -1L);
    }

    /**
     * Arms a one-frame raw capture. onDrawFrame takes it only when no photo or recording is
     * pending, then clears rawCapture and notifies the view.
     */
    public void takeRawPicture(int orientation) {
        orientationWhenRecording = orientation;
        rawCapture = true;

        rawVideoRecording = true;
    }

    /**
     * Collects the raw recorder's frame buffer and disarms any capture not yet taken.
     */
    public void deinitTakeRawPicture() {
        mVideoRecordManager.takeFrameBuffer();
        rawCapture = false;
    }

    /**
     * Only arms the capture. The photo is written on the next drawn frame by nativeTakePicture.
     */
    public void takePicture(String photoPath, int orientationWhenCaptured) {
        orientationWhenRecording = orientationWhenCaptured;
        mPhotoPath = photoPath;
        capture = true;
    }

    /**
     * While paused, onDrawFrame skips updateTexImage, so rendering continues without a new camera
     * image.
     */
    public void pauseRendering(boolean paused, boolean nativePausePreview) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "pauseRendering " + paused + " " + nativePausePreview);
        mPaused = paused;
        nativePauseRendering(nativePausePreview);
    }

    /**
     * Cinemagraph recording always uses the raw path. The raw recorder starts here, while the
     * texture path only stores clipNo and maxTime and starts its encoder on the next drawn frame.
     * Writing the volatile mRecording last makes the earlier field writes visible to a thread that
     * reads it as true.
     */
    public void startRecording(int clipNo, int orientation, long maxTime, boolean isCinemagraphVideo, boolean frontCamera, boolean rawVideoRecording, boolean hasContents) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "startRecording " + clipNo + " " + rawVideoRecording + " " + isCinemagraphVideo);
        this.hasContents = hasContents;
        this.rawVideoRecording = rawVideoRecording || isCinemagraphVideo;
        if (rawVideoRecording || isCinemagraphVideo) {
            mVideoRecordManager.startRecording(clipNo, maxTime);
        } else {
            this.clipNum = clipNo;
            this.maxTime = maxTime;
        }
        orientationWhenRecording = orientation;
        mCinemagraphMode = isCinemagraphVideo;
        this.frontCamera = frontCamera;
        mRecording = true;
    }

    /**
     * Returns two counts. On the texture path these are the encoder's frame count and its
     * recording time cast to int; on the raw path they are whatever takeFrameBuffer gives. If
     * nothing was recording, the result is {0, 0}. The texture encoder itself is stopped later,
     * when onDrawFrame reaches its idle branch.
     */
    public int[] stopRecording() {
        if (mRecording) {
            mRecording = false;
            if (!rawVideoRecording) {
                return new int[] {mVideoEncoder.getFrameCount(), (int) mVideoEncoder.getRecordingTime()};
            } else {
                return mVideoRecordManager.takeFrameBuffer();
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
     * Acts only on the raw path. It notifies the view at once if the raw encoder is already
     * closed, and otherwise asks the raw recorder to stop.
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
     * mSaveRect.right also scales the raw recorder width in onSurfaceChanged. A rect set after the
     * surface change therefore reaches the raw recorder only at the next change.
     */
    public void setSavingRect(RectF rect, float ratio) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "setSavingRect " + rect.left + " " + rect.top + " " + rect.right + " " + rect.bottom + " " + ratio);
        mSaveRect = rect;
        setSavingRect(rect.left, rect.top, rect.right, rect.bottom);
        mSaveSizeRatio = ratio;
    }

    private int getSaveWidth() {
        if (Build.VERSION.SDK_INT < 18) {
            return 360;
        } else {
            return 540;
        }
    }

    /**
     * Returns 480 below API 18 and 720 from API 18. onSurfaceChanged uses it as the save height.
     */
    private int getSaveHeight() {
        if (Build.VERSION.SDK_INT < 18) {
            return 480;
        } else {
            return 720;
        }
    }

    /**
     * Applies the stored face-effect levels when the preferences report availability, and
     * otherwise sets all four to 0.
     */
    public void setFaceEffectParams() {
        if (AppPreferences.getInstance(mContext).isAvailable()) {
            setFaceEffectLevel(AppPreferences.getInstance(mContext).getFaceEffectType(), AppPreferences.getInstance(mContext).getFaceEffect(),
                    AppPreferences.getInstance(mContext).getSkinEffect(), AppPreferences.getInstance(mContext).getEyeEffect());
        } else {
            setFaceEffectLevel(0, 0, 0, 0);
        }
    }

    public void jniCallbackOnEndedIntro() {
        glView.notifyPlayEnded();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onDrawFrame(GL10 unused) {
        // Until the surface is sized, drawing is on and a camera texture exists, the frame is only
        // cleared to the white set in onSurfaceCreated.
        if (!isReady | !drawing | mCameraTexture == null) {
            unused.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            return;
        }

        if (!mPaused) {
            mCameraTexture.updateTexImage();
        }

        // Only a false result from render is passed to notifyPlayState.
        boolean applyEffect = render();
        if (!applyEffect) {
            glView.notifyPlayState(applyEffect);
        }

        // Read on each frame after render. It is used at the end to retarget the texture encoder
        // when the id changes.
        int currentTextureId = getLastTextureID();

        // The branches are exclusive and ordered: a pending photo wins over recording, recording
        // wins over a raw capture, and the idle branch stops the texture encoder.
        if (capture) {
            // A negative result sends no notification; 0 is reported as true and a positive value
            // as false. capture is cleared either way, so a failed photo is not retried.
            int result = nativeTakePicture(mPhotoPath, orientationWhenRecording);
            capture = false;
            if (result >= 0) {
                glView.notifyItemEvent(mPhotoPath, result == 0);
            }
        } else if (mRecording) {
            if (!rawVideoRecording) {
                switch (mRecordingStatus) {
                    case RECORDING_OFF:
                        // start recording
                        String outputPath = mContext.getFilesDir().getAbsolutePath() + "/encoded_video_" + clipNum + ".mp4";
                        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "START recording " + videoSize.height + " " + videoSize.width + " " + outputPath);
                        // The watermark list and bitmap are reloaded only for clip 0, and later
                        // clips reuse that bitmap. Without auto watermarking or contents, the
                        // encoder gets null.
                        if (AppPreferences.getInstance(mContext).isVideoWatermarkAuto() && hasContents) {
                            if (clipNum == 0) {
                                loadWatermark();
                            }
                            mVideoEncoder.setWatermark(mWatermarkBitmap);
                        } else {
                            mVideoEncoder.setWatermark((Bitmap) null);
                        }
                        // Width and height are swapped from videoSize and the bitrate is 4000000.
                        // The current EGL context and the view's surface are passed to the
                        // encoder, and the audio path is built from clipNum like the video path.
                        mVideoEncoder.startRecording2(new TextureMovieEncoder.EncoderConfig(
                                new File(outputPath), videoSize.height, videoSize.width, 4000000, orientationWhenRecording, cameraOrientation,
                                frontCamera, FileUtils.getFilesDir() + "/audio_" + clipNum + ".mp3", mSaveSizeRatio, mSaveRect, EGL14.eglGetCurrentContext(),
                                glView.getHolder().getSurface()));
                        // RECORDING_ON keeps later frames from restarting the encoder until the
                        // idle branch stops it.
                        mRecordingStatus = RECORDING_ON;
                        break;
                    case RECORDING_ON:
                        break;
                    default:
                        throw new RuntimeException("unknown status " + mRecordingStatus);
                }
            } else {
                // Raw path: a buffer is acquired and filled by native record, and it is encoded
                // only if record returns true. Cinemagraph frames carry CANT_SKIP_FRAME.
                if (mVideoRecordManager.isEncoderReady()) {
                    long buffer = mVideoRecordManager.acquireBuffer();
                    if (mVideoRecordManager.isRecording()) {
                        if (record(buffer, mVideoRecordManager.getWidth(), mVideoRecordManager.getHeight(), orientationWhenRecording)) {
                            mVideoRecordManager.encodeFrame(buffer, mCinemagraphMode ? BufferFlag.CANT_SKIP_FRAME : BufferFlag.NONE);
                        }
                    }
                }
            }
        } else if (rawCapture && mVideoRecordManager.isEncoderReady()) {
            // If the raw size is not set yet, rawCapture stays armed and the capture is retried on
            // later frames. Otherwise it is disarmed after one attempt, even if record fails, and
            // the view is told the capture is ready.
            if (mVideoRecordManager.getWidth() > 0 && mVideoRecordManager.getHeight() > 0) {
                long buffer = mVideoRecordManager.acquireBuffer();
                if (mVideoRecordManager.isRecording()) {
                    if (record(buffer, mVideoRecordManager.getWidth(), mVideoRecordManager.getHeight(), orientationWhenRecording)) {
                        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "record frame");
                        mVideoRecordManager.encodeFrame(buffer, BufferFlag.NONE);
                    }
                }
                rawCapture = false;
                glView.notifyCaptureReady();
            }
        } else {
            // Stops the texture encoder once after recording ends. RECORDING_OFF then makes later
            // idle frames do nothing here.
            if (!rawVideoRecording) {
                switch (mRecordingStatus) {
                    case RECORDING_OFF:
                        // nothing to do
                        break;
                    case RECORDING_ON:
                        // stop recording
                        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "STOP recording");
                        mVideoEncoder.stopRecording();
                        mRecordingStatus = RECORDING_OFF;
                        break;
                    default:
                        throw new RuntimeException("unknown status " + mRecordingStatus);
                }
            }
            // Called on every idle frame, whichever path was used.
            mVideoRecordManager.flushIfIdle();
        }

        // Runs on every texture-path recording frame, including the one that just started the
        // encoder and any frame on which a photo was taken.
        if (mRecording && !rawVideoRecording) {
            if (lastTextureID != currentTextureId) {
                mVideoEncoder.setTextureId(currentTextureId);
                lastTextureID = currentTextureId;
            }
            mVideoEncoder.frameAvailable(mCameraTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "onSurfaceChanged " + width + " " + height);
        // The save size keeps the view aspect at the save height, is capped by the view width, and
        // is then rounded down to multiples of 16. For a 1080x1920 view from API 18, 720*1080/1920
        // = 405 wide and 720 high, which rounds to 400x720.
        int cameraWidth = getSaveHeight() * width / height;
        int cameraHeight = getSaveHeight();

        if (cameraWidth > width) {
            cameraHeight = (int)(width * (height / (float)width));
            cameraWidth = width;
        }
        if (cameraWidth % 16 != 0) cameraWidth = (int)(cameraWidth / 16.f) * 16;
        if (cameraHeight % 16 != 0) cameraHeight = (int)(cameraHeight / 16.f) * 16;

        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "onSurfaceChanged " + width + " " + height + " " + cameraWidth + " " + cameraHeight);
        setViewSize(width, height, cameraWidth, cameraHeight);
        // The compound assignment truncates the float product to int. For example, right 0.75
        // gives 300, which the next line rounds down to 288.
        if (mSaveRect != null) cameraWidth *= mSaveRect.right;
        if (cameraWidth % 16 != 0) cameraWidth = (int)(cameraWidth / 16.f) * 16;
        // Both arguments are the width, so raw frames are square.
        mVideoRecordManager.initialize(cameraWidth, cameraWidth);

        // Set only after the sizes reach the native pipeline and the raw recorder. mPaused is also
        // reset here.
        isReady = true;

        mPaused = false;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Rendering stays off until onSurfaceChanged. The new SurfaceTexture wraps the texture the
        // native pipeline is initialized with, and replaces any object released in onPause. A
        // padding of 8 is passed only for models whose name contains the DeviceInfo.modelF490
        // string, ignoring case.
        isReady = false;
        unused.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        int textureId = AndroidOpenGLHelper.createTexture();
        mCameraTexture = new SurfaceTexture(textureId);

        if (Build.MODEL.toLowerCase().contains(DeviceInfo.modelF490.toLowerCase())) {
            nativeGlInitialize(textureId, 8);
        } else {
            nativeGlInitialize(textureId, 0);
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {

    }

    @Override
    public void onRecording(boolean recording, long status, boolean completed) {
        glView.notifyRecordProgress(recording, status, completed);
    }

    @Override
    public void onClosed() {
        glView.notifyRendererReady();
    }

    /**
     * Once the reported status reaches the maxTime from startRecording, this stops the texture
     * encoder itself and reports the update as completed.
     */
    @Override
    public void onTextureRecording(boolean recording, long status) {
        if (status >= maxTime) {
            glView.notifyRecordProgress(recording, status, true);
            mVideoEncoder.stopRecording();
        } else {
            glView.notifyRecordProgress(recording, status, false);
        }
    }

    /**
     * Clears requestCallback after telling the view the renderer is ready.
     */
    @Override
    public void onTextureRecordingClosed() {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "onTextureRecordingClosed");
        glView.notifyRendererReady();
        requestCallback = false;
    }

    /**
     * Values passed as encodeFrame's flag. Cinemagraph recording uses CANT_SKIP_FRAME, and every
     * other raw frame uses NONE.
     */
    private static final class BufferFlag {
        private static final int NONE = -1;
        private static final int CANT_SKIP_FRAME = 42;
    }

    /**
     * A true result is what makes onDrawFrame encode the buffer.
     */
    public native boolean record(long buffer, int width, int height, int orientation);

    public native void initialize(String modelPath, String maskPath, String doodlingPath);

    public native void cleanAllStickers();

    public native void addSticker(String sticker);

    public native boolean addEffect(String effect, int skip);

    public native void cleanEffect();

    private native void setFaceEffectLevel(int plump_face_level, int v_face_level, int skin_smooth_level, int eye_enhance_level);

    public native boolean render();

    public native void cleanFilter();

    public native void changeFilter(String filter);

    public native void changeFaceEffect(String faceStyle);

    public native void nativeChangeFilterStrength(float strength);

    public native void setViewSize(int viewWidth, int viewHeight, int saveWidth, int saveHeight);

    public native void setSavingRect(float left, float top, float right, float bottom);

    public native void nativePauseRendering(boolean paused);

    public native void setExposure(float value);

    public native int nativeTakePicture(String path, int orientationWhenCapture);

    public native int getLastTextureID();

    public native void nativeSetVignette(boolean isVignetteOn);

    public native void nativeSetBlurVignette(boolean isBlurVignetteOn);

    public native void setLayer(String layer);

    private native void nativeDestroy();

    private native void nativeGlInitialize(int textureId, int padding);

    public native void nativeSeekEffectPosition(int value);
}
