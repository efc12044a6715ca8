/*
 * Records camera frames into a video file on its own looper thread. startRecording2 starts that
 * thread, waits until run has created the handler, then queues a start message that builds the
 * encoder, the EGL surface over its input and the renderer. frameAvailable and setTextureId post
 * messages from the caller's thread; the encoder thread draws each frame into the encoder surface,
 * tracks elapsed time and reports to the listener. stopRecording queues a stop, which drains and
 * releases the encoder, then a quit, after which run clears ready and running so another recording
 * can start.
 */
package com.alraro.lollicam.encoder;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.alraro.lollicam.camera.CameraHandler;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.media.RecordingSession;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.utils.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class TextureMovieEncoder implements Runnable {

    private static final String TAG = "TextureMovieEncoder";

    /**
     * Started with the clip's tag when a recording starts, and stopped first in
     * handleStopRecording, before the video is drained.
     */
    private RecordingSession frameTimer = new RecordingSession();

    private int frameCount;
    /**
     * Milliseconds summed from the gaps between frame timestamps; written on the encoder thread
     * and read by getRecordingTime.
     */
    private long recordingTime;
    private RecordingListener listener;
    private Object lock = new Object();  // guards ready/running
    private boolean running;
    private boolean ready;

    /**
     * Set and cleared by the encoder thread under lock; volatile so stopRecording can read it
     * without taking the lock.
     */
    private volatile EncoderHandler handler;
    private EglCore eglCore;
    private WindowEglSurface windowSurface;
    private VideoEncoderCore videoEncoder;
    private TextureRenderer renderer;
    /**
     * Texture sampled for each frame; it is 0 until a set-texture message has been handled.
     */
    private int textureId;
    /**
     * Millisecond timestamp of the previous frame. It is not reset between recordings, which is
     * why the first frame ignores its difference.
     */
    private long lastTimestamp;

    /**
     * Set by startRecording2 and cleared in prepareEncoder after its single start callback.
     */
    private boolean firstFrame = false;

    /**
     * Only read in prepareEncoder, so it must be set before a recording starts to apply to that
     * recording.
     */
    private Bitmap watermark = null;

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public long getRecordingTime() {
        return recordingTime;
    }

    public void setWatermark(Bitmap watermark) {
        this.watermark = watermark;
    }

    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }


    /**
     * Immutable bundle of everything handleStartRecording needs, passed to the encoder thread as
     * the start message's object.
     */
    public static class EncoderConfig {
        final File outputFile;
        final int width;
        final int height;
        final int bitRate;
        final int orientation;
        final int rotation;
        final boolean mirrored;
        final String tag;
        final float aspectRatio;
        final RectF cropRect;
        final EGLContext eglContext;
        final Surface surface;

        public EncoderConfig(File outputFile, int width, int height, int bitRate,
                             int orientation, int rotation, boolean mirrored, String tag, float aspectRatio, RectF cropRect, EGLContext eglContext, Surface surface) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.orientation = orientation;
            this.rotation = rotation;
            this.mirrored = mirrored;
            this.tag = tag;
            this.aspectRatio = aspectRatio;
            this.cropRect = cropRect;
            this.eglContext = eglContext;
            this.surface = surface;
        }

        @Override
        public String toString() {
            return "EncoderConfig: " + width + "x" + height + " @" + bitRate +
                    " to '" + outputFile.toString() + "' ctxt=" + eglContext;
        }
    }

    public TextureMovieEncoder() {
    }

    /**
     * The new thread runs run(), which sets ready under lock and notifies; wait releases lock so
     * that run can enter. Interrupts are ignored and the loop keeps waiting, so this returns only
     * once the handler exists.
     */
    public void startRecording2(EncoderConfig config) {
        Log.d(TAG, "Encoder: startRecording()");
        synchronized (lock) {
            if (running) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            running = true;
            firstFrame = true;
            new Thread(this, "TextureMovieEncoder").start();
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        // Sent after the wait, so handler is non-null, and the start message comes before any
        // frame message posted later.
        handler.sendMessage(handler.obtainMessage(MSG_START_RECORDING, config));
    }

    /**
     * Stop is queued before quit, so the encoder is drained and released before the looper ends;
     * messages already queued ahead of them run first.
     */
    public void stopRecording() {
        EncoderHandler h = handler;
        if (running && h != null) {
            h.sendMessage(h.obtainMessage(MSG_STOP_RECORDING));
            h.sendMessage(h.obtainMessage(MSG_QUIT));
        }
    }

    /**
     * Not used as the message payload; each frame carries its own array.
     */
    float[] transformMatrix = new float[16];

    public void frameAvailable(SurfaceTexture surfaceTexture) {
        EncoderHandler h;
        synchronized (lock) {
            if (!ready) {
                return;
            }
            h = handler;
        }
        // The encoder thread reads this array later, so a shared array could be overwritten before
        // it is used.
        float[] matrix = new float[16];
        surfaceTexture.getTransformMatrix(matrix);
        long timestamp = surfaceTexture.getTimestamp();
        if (timestamp == 0) {
            // Frames with a zero timestamp are dropped.
            Log.w(TAG, "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "frameAvailable " + timestamp);
        }
        // The 64-bit nanosecond timestamp is split across the two int args, with the high half in
        // arg1 and the low half in arg2; example: 0x100000005 gives arg1 1 and arg2 5.
        h.sendMessage(h.obtainMessage(MSG_FRAME_AVAILABLE,
                (int) (timestamp >> 32), (int) timestamp, matrix));
    }

    /**
     * Dropped while the thread is not ready, so it only takes effect if called after
     * startRecording2 has returned.
     */
    public void setTextureId(int id) {
        EncoderHandler h;
        synchronized (lock) {
            if (!ready) {
                return;
            }
            h = handler;
        }
        h.sendMessage(h.obtainMessage(MSG_SET_TEXTURE_ID, id, 0, null));
    }

    @Override
    public void run() {
        // The looper must exist before the Handler is built, because the handler binds to the
        // current thread's looper.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            ready = true;
            lock.notify();
        }
        // Blocks here, handling messages, until MSG_QUIT calls quit.
        Looper.loop();

        Log.d(TAG, "Encoder thread exiting");
        synchronized (lock) {
            // Clearing both lets a later startRecording2 start a fresh thread.
            ready = running = false;
            handler = null;
        }
    }

    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_QUIT = 5;

    private static class EncoderHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep the encoder alive; messages for a
         * collected encoder are dropped.
         */
        private WeakReference<TextureMovieEncoder> encoderRef;

        public EncoderHandler(TextureMovieEncoder encoder) {
            encoderRef = new WeakReference<>(encoder);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;

            TextureMovieEncoder encoder = encoderRef.get();
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((EncoderConfig) obj);
                    break;
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording();
                    break;
                case MSG_FRAME_AVAILABLE:
                    // Frames still queued while a stop is already waiting are skipped, so nothing
                    // is drawn into an encoder that is about to be drained.
                    if (!hasMessages(MSG_STOP_RECORDING)) {
                        // The mask stops sign extension of the low half: an arg2 of -1
                        // (0xffffffff) would otherwise set all 32 high bits.
                        long timestamp = (((long) inputMessage.arg1) << 32) |
                                (((long) inputMessage.arg2) & 0xffffffffL);
                        encoder.handleFrameAvailable((float[]) obj, timestamp);
                    } else {
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logDebug(TAG, "skip frame due to stopping record");
                        }
                    }
                    break;
                case MSG_SET_TEXTURE_ID:
                    encoder.applyTextureId(inputMessage.arg1);
                    break;
                case MSG_QUIT:
                    Looper.myLooper().quit();
                    break;
                default:
                    // Any what value other than the five handled here throws on the encoder
                    // thread.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    private void handleStartRecording(EncoderConfig config) {
        Log.d(TAG, "handleStartRecording " + config);
        // The counters are reset before the encoder is built, so prepareEncoder's start callback
        // reports time 0.
        frameCount = 0;
        recordingTime = 0;
        prepareEncoder(config.eglContext, config.width, config.height, config.bitRate,
                config.orientation, config.rotation, config.mirrored,
                config.aspectRatio, config.cropRect, config.outputFile, config.surface);
        String tag = config.tag;
        // The clip's sound: the microphone records into the path the clip names (audio_N.mp3).
        frameTimer.startRecording(tag);
    }

    private void handleFrameAvailable(float[] transformMatrix, long timestampNanos) {
        long currentTime = TimeUnit.NANOSECONDS.toMillis(timestampNanos);
        long diff = currentTime - lastTimestamp;

        // Pending output is pulled from the encoder without end of stream before the next frame is
        // drawn into its input surface.
        videoEncoder.drainEncoder(false);
        renderer.drawFrame(textureId, transformMatrix);

        // Example: frames at 1000 ms, 1033 ms and 1066 ms give recordingTime 0, 33 and 66.
        if (frameCount == 0) {
            recordingTime = 0;
        } else {
            recordingTime += diff;
        }
        frameCount++;

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "handleFrameAvailable tr=" + diff + " " + transformMatrix + " " + recordingTime);
        }

        lastTimestamp = currentTime;

        // The encoded frame is stamped with the current monotonic clock, not with the
        // SurfaceTexture timestamp used for recordingTime.
        windowSurface.setPresentationTime(System.nanoTime());
        // Swapping submits the drawn frame to the encoder's input surface.
        windowSurface.swapBuffers();

        if (listener != null) {
            listener.onTextureRecording(firstFrame, recordingTime);
        }
    }

    private void handleStopRecording() {
        Log.d(TAG, "handleStopRecording");
        // Audio stops first; drainEncoder(true) then signals end of stream and drains the
        // remaining output before the release.
        frameTimer.stopRecording();
        videoEncoder.drainEncoder(true);
        releaseEncoder();

        if (listener != null) {
            listener.onTextureRecordingClosed();
        }
    }

    private void applyTextureId(int id) {
        textureId = id;
    }

    public interface RecordingListener {
        void onTextureRecording(boolean firstFrame, long recordingTime);

        void onTextureRecordingClosed();

        void onSizeChanged(int width, int height);
    }

    private void prepareEncoder(EGLContext sharedContext, int width, int height, int bitRate,
                                int orientation, int rotation, boolean mirrored,
                                float aspectRatio, RectF cropRect, File outputFile, Surface surface) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "prepareEncoder " + aspectRatio + " " + width + " " + height);
        }

        // On some devices a non-default ratio is recorded at fixed sizes.
        int videoWidth;
        int videoHeight;
        // Example: on such a device in portrait the size becomes 368x480, whatever width and
        // height were passed, and the listener is told the new size.
        if (aspectRatio != CameraHandler.defaultRatio && DeviceInfo.isSpecialLgModel()) {
            if (orientation == OrientationSensor.ScreenOrientation.PORTRAIT.value || orientation == OrientationSensor.ScreenOrientation.REVERSED_PORTRAIT.value) {
                videoWidth = 368;
                videoHeight = 480;
                if (listener != null) {
                    listener.onSizeChanged(videoWidth, videoHeight);
                }
            } else {
                videoWidth = 276;
                videoHeight = 368;
                if (listener != null) {
                    listener.onSizeChanged(videoWidth, videoHeight);
                }
            }

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "onVideoSizeChanged " + videoWidth + " " + videoHeight);
            }
        } else {
            videoWidth = width;
            videoHeight = height;
        }

        // A square ratio uses the width for both sides, so 720x1280 becomes 720x720; this also
        // overrides the fixed sizes above.
        if (aspectRatio == 1d) {
            videoHeight = videoWidth;
            if (listener != null) {
                listener.onSizeChanged(videoWidth, videoHeight);
            }
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "onVideoSizeChanged " + videoWidth + " " + videoHeight);
            }
        }

        // Example: an unmirrored rotation of 90 becomes 270, and both the matrix below and the
        // shader program receive that value.
        if (!mirrored) {
            rotation += 180;
        }

        float[] finalMatrix = new float[16];

        Matrix.setIdentityM(finalMatrix, 0);

        // Portrait rotates by -rotation about z; reversed portrait adds 180, reversed landscape
        // subtracts 90, and every other orientation adds 90.
        if (orientation == OrientationSensor.ScreenOrientation.PORTRAIT.value) {
            Matrix.rotateM(finalMatrix, 0, -rotation, 0, 0, 1);
        } else {
            if (orientation == OrientationSensor.ScreenOrientation.REVERSED_PORTRAIT.value) {
                Matrix.rotateM(finalMatrix, 0, -rotation + 180, 0, 0, 1);
            } else {
                if (orientation == OrientationSensor.ScreenOrientation.REVERSED_LANDSCAPE.value) {
                    Matrix.rotateM(finalMatrix, 0, -rotation - 90, 0, 0, 1);

                } else {
                    Matrix.rotateM(finalMatrix, 0, -rotation + 90, 0, 0, 1);
                }

                // landscape output swaps the encoded dimensions
                int tmp = videoWidth;
                videoWidth = videoHeight;
                videoHeight = tmp;
            }
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "prepareEncoder false " + width + " " + height + " " + videoWidth + " " + videoHeight + " " + rotation);
        }

        try {
            // The encoder is built first because its input surface is the target of the EGL window
            // surface below; an IOException becomes unchecked.
            videoEncoder = new VideoEncoderCore(videoWidth, videoHeight, bitRate, outputFile, surface);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        eglCore = new EglCore(sharedContext, 3);
        windowSurface = new WindowEglSurface(eglCore, videoEncoder.getInputSurface(), true);
        // The context must be current before the shader program and the renderer are created,
        // because they create GL objects in it.
        windowSurface.makeCurrent();
        Texture2dProgram texture2dProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D, videoWidth, videoHeight, rotation, !mirrored);
        // The renderer gets the original width and height, while the program gets the adjusted and
        // possibly swapped size.
        renderer = new TextureRenderer(texture2dProgram, finalMatrix, aspectRatio, width, height, !mirrored);
        renderer.prepare();

        if (watermark != null) {
            renderer.setWatermark(watermark);
        }

        // Reports the start once, with firstFrame true and time 0, then clears the flag so that
        // frame callbacks pass false.
        if (firstFrame) {
            if (listener != null) {
                listener.onTextureRecording(firstFrame, recordingTime);
            }
            firstFrame = false;
        }
    }

    private void releaseEncoder() {
        // The codec is released first, then the EGL surface over its input, then the renderer, and
        // last the EGL core that owns the surface.
        videoEncoder.release();

        if (windowSurface != null) {
            windowSurface.releaseEgl();
            windowSurface = null;
        }
        if (renderer != null) {
            renderer.release(false);
            renderer = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

}
