/*
 * Drives up to three RawVideoEncoder instances in slots, so a new recording can start in a free
 * slot while earlier encoders are still closing. It also bridges them to a native frame-buffer
 * pool sized for that many encoders. The caller must call initialize with the frame size, then
 * startRecording, then pass buffers from acquireBuffer to encodeFrame; encoder callbacks free each
 * buffer and report progress to one RecordingListener. Only the slot at activeIndex receives
 * frames and can change the ready and closed flags, and destroy releases the native side set up in
 * the constructor.
 */
package com.alraro.lollicam.media;

import android.os.Handler;
import android.os.Looper;

import com.alraro.lollicam.base.SLTask;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.encoder.RawVideoEncoder;
import com.alraro.lollicam.utils.FileUtils;

public class VideoRecordManager implements RawVideoEncoder.EncoderListener {

    public interface RecordingListener {
        void onRecording(boolean finishSignal, long timestamp, boolean signal);
        void onClosed();
    }

    private final int encoderCount;
    private final String outputDir ;
    private final RawVideoEncoder[] encoders;
    /**
     * Slot of the most recently started encoder; encodeFrame, takeFrameBuffer and both encoder
     * callbacks go by it.
     */
    private volatile int activeIndex;
    private RecordingListener listener = null;
    private volatile boolean recording = false;
    private volatile boolean encoderReady = false;
    private boolean encoderClosed = true;
    private volatile boolean closing = false;
    private int width = 0;
    private int height = 0;

    public VideoRecordManager(String path) {
        encoderCount = 3;
        outputDir = path;
        encoders = new RawVideoEncoder[encoderCount];
        nativeInitialize(encoderCount);
        activeIndex = 0;
    }

    public void initialize(int _width, int _height) {
        width = _width;
        height = _height;
        if (SLConfig.isLoggingEnabled())
            SLLog.logDebug("VideoRecordManager", "initialize " + width + " " + height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void destroy() {
        nativeDestroy();
    }

    public boolean isEncoderReady() {
        return encoderReady;
    }

    public boolean isEncoderClosed() {
        return encoderClosed;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecordingListener(RecordingListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the encoders after a 1000 ms delay on the main thread, working on a copy of the slots
     * taken now. If a later startRecording replaces a slot's encoder during that second, the slot
     * no longer matches the copy by identity, so the new encoder is not closed and recording is
     * not set to false. closing makes the active encoder's close callback call onClosed.
     */
    public void stopRecording() {
        closing = true;
        final RawVideoEncoder[] toClose = encoders.clone();
        new Handler(Looper.getMainLooper()).postDelayed(new SLTask() {
            @Override
            protected void doWork() {
                if (encoders[activeIndex] == toClose[activeIndex]) {
                    recording = false;
                }
                for (int i = 0; i < toClose.length; i++) {
                    if (toClose[i] != null && encoders[i] == toClose[i]) {
                        toClose[i].close();
                    }
                }
            }
        }, 1000);
    }

    public void startRecording(int mediaId, long timestamp) {

        // Nothing starts until initialize has set a positive width and height. Any earlier file
        // for the same mediaId, outputDir/video_<id>.bin, is deleted first.
        if (width > 0 && height > 0) {

            if (SLConfig.isLoggingEnabled())
                SLLog.logDebug("VideoRecordManager", "startRecording " + mediaId + " " + width + " " + height);

            recording = true;
            encoderReady = false;
            encoderClosed = false;
            String path = outputDir + "/video_" + mediaId + ".bin";
            FileUtils.deleteFile(path);

            // Use the first slot that is empty or holds an idle or closed encoder
            for (int i = 0; i < encoderCount; i++) {
                // When all three slots hold encoders in other states, no encoder is started.
                if (encoders[i] == null ||
                    encoders[i].getState().equals(RawVideoEncoder.ENCODER_STATE.IDLE) ||
                    encoders[i].getState().equals(RawVideoEncoder.ENCODER_STATE.CLOSED)) {

                    encoders[i] = new RawVideoEncoder(i, path);
                    encoders[i].setListener(this);
                    encoders[i].start(width, height, timestamp);
                    activeIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * Each buffer handed to encodeFrame is freed in onFrameEncoded once the encoder has used it.
     */
    public long acquireBuffer() {
        return allocBuffer(width, height);
    }

    /**
     * Requires a started encoder at activeIndex; before the first startRecording that slot is
     * null.
     */
    public void encodeFrame(long bufferHandle, int stride) {
        encoders[activeIndex].encode(bufferHandle, stride);
    }

    public int[] takeFrameBuffer() {
        recording = false;
        return encoders[activeIndex].stop();
    }

    public void stopEncoders() {
        recording = false;
        for (RawVideoEncoder encoder : encoders) {
            if (encoder != null) {
                encoder.close();
            }
        }
    }

    public boolean isAnyEncoderRunning() {
        for (RawVideoEncoder encoder : encoders) {
            if (encoder != null && encoder.getState() == RawVideoEncoder.ENCODER_STATE.RUNNING) {
                return true;
            }
        }

        return false;
    }

    /**
     * The native buffers are flushed only when no slot holds a RUNNING encoder.
     */
    public void flushIfIdle() {
        if (!isAnyEncoderRunning()) {
            flushBuffer();
        }
    }

    @Override
    public void onReady(int encoderIndex) {

        if(SLConfig.isLoggingEnabled())
            SLLog.logDebug("VideoRecordManager", "onReady " + activeIndex + " " + encoderIndex);

        // Callbacks from an older encoder are ignored here and in onCloseEncoder, so they cannot
        // change the flags of the current recording.
        if (activeIndex == encoderIndex) {
            encoderReady = true;
        }
    }

    @Override
    public void onFrameEncoded(boolean finishSignal, long bufferHandle, long timestamp, boolean signal) {
        freeBuffer(bufferHandle);
        if (listener != null) {
            listener.onRecording(finishSignal, timestamp, signal);
        }
    }

    @Override
    public void onCloseEncoder(int encoderIndex) {

        if(SLConfig.isLoggingEnabled())
            SLLog.logDebug("VideoRecordManager", "onCloseEncoder - " + encoderIndex + " " + activeIndex + " "
                                                    + closing);

        if (activeIndex != encoderIndex) {
            return;
        }

        encoderClosed = true;
        // onClosed fires once per stopRecording because closing is cleared right after it. A close
        // that happens without stopRecording only sets encoderClosed.
        if (listener != null && closing) {
            listener.onClosed();
            closing = false;
        }
    }

    private native void nativeInitialize(int encoderCount);

    private native void nativeDestroy();

    private native long allocBuffer(int width, int height);

    private native void freeBuffer(long bufferHandle);

    private native void flushBuffer();
}
