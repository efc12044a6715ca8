package com.alraro.lollicam.encoder;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records one clip of raw frames (video_N.bin) on a worker thread of its own. Frames arrive as
 * native buffer handles from VideoRecordManager; every handle goes back through
 * EncoderListener.onFrameEncoded, which frees it. The native renderer fills the buffers and the
 * native merger reads the file; this class keeps the file's frame index (size, then the time
 * stamp and flag of each frame) and the clip's timing.
 */
public class RawVideoEncoder implements Runnable {

    private static final String TAG = "RawVideoEncoder";

    /**
     * Marks the file as a raw clip: "LRAW".
     */
    private static final int FILE_MAGIC = 0x4c524157;
    private static final int FILE_VERSION = 1;

    /**
     * IDLE: created. RUNNING: accepting frames. STOPPING: no more frames, the queue is being
     * written out. CLOSED: the file is complete and the slot can be reused.
     */
    public enum ENCODER_STATE {
        IDLE, RUNNING, STOPPING, CLOSED
    }

    public interface EncoderListener {
        void onReady(int encoderIndex);

        /**
         * @param firstFrame   true for the first frame of the clip
         * @param bufferHandle the native buffer, to be freed now
         * @param timestamp    the frame's time in the clip, in milliseconds
         * @param reachedLimit the clip has reached its maximum time
         */
        void onFrameEncoded(boolean firstFrame, long bufferHandle, long timestamp, boolean reachedLimit);

        void onCloseEncoder(int encoderIndex);
    }

    private static class Frame {
        final long bufferHandle;
        final long timestamp;
        final int interval;
        final boolean firstFrame;

        Frame(long bufferHandle, long timestamp, int interval, boolean firstFrame) {
            this.bufferHandle = bufferHandle;
            this.timestamp = timestamp;
            this.interval = interval;
            this.firstFrame = firstFrame;
        }
    }

    private static final Frame END_OF_STREAM = new Frame(0, -1, 0, false);

    private final int index;
    private final String path;
    private final LinkedBlockingQueue<Frame> queue = new LinkedBlockingQueue<>();
    private volatile ENCODER_STATE state = ENCODER_STATE.IDLE;
    private EncoderListener listener;

    private int width;
    private int height;
    private long maxTime;
    private int frameCount = 0;
    private long lastTimestamp = 0;
    private long startNanos = 0;
    private Thread worker;

    public RawVideoEncoder(int index, String path) {
        this.index = index;
        this.path = path;
    }

    public void setListener(EncoderListener listener) {
        this.listener = listener;
    }

    public ENCODER_STATE getState() {
        return state;
    }

    /**
     * @param maxTime clip limit in milliseconds; 0 or less means none (a single raw picture)
     */
    public synchronized void start(int width, int height, long maxTime) {
        if (state != ENCODER_STATE.IDLE) {
            return;
        }
        this.width = width;
        this.height = height;
        this.maxTime = maxTime;
        frameCount = 0;
        lastTimestamp = 0;
        state = ENCODER_STATE.RUNNING;

        worker = new Thread(this, "RawVideoEncoder-" + index);
        worker.start();
    }

    /**
     * Queues one frame. A positive interval gives the frame a fixed time step in milliseconds
     * (42 for the 24 fps cinemagraph); otherwise its time is the wall clock since the first frame.
     * A frame that comes when the encoder is not running is handed back at once.
     */
    public synchronized void encode(long bufferHandle, int interval) {
        if (state != ENCODER_STATE.RUNNING) {
            if (listener != null) {
                listener.onFrameEncoded(false, bufferHandle, lastTimestamp, false);
            }
            return;
        }

        boolean firstFrame = frameCount == 0;
        long timestamp;
        if (firstFrame) {
            startNanos = System.nanoTime();
            timestamp = 0;
        } else if (interval > 0) {
            timestamp = lastTimestamp + interval;
        } else {
            timestamp = (System.nanoTime() - startNanos) / 1000000L;
        }
        frameCount++;
        lastTimestamp = timestamp;
        queue.add(new Frame(bufferHandle, timestamp, interval, firstFrame));
    }

    /**
     * Ends the clip: frames already queued are still written, then the encoder closes. Returns
     * {frame count, duration in ms} of the clip.
     */
    public synchronized int[] stop() {
        int[] result = new int[]{frameCount, (int) lastTimestamp};
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "stop " + index + " " + state + " " + frameCount + " " + lastTimestamp);
        }
        if (state == ENCODER_STATE.RUNNING) {
            state = ENCODER_STATE.STOPPING;
            queue.add(END_OF_STREAM);
        }
        return result;
    }

    /**
     * Closes the encoder; onCloseEncoder follows once the file is complete. An encoder that is
     * already closed, or never started, reports closed at once.
     */
    public void close() {
        boolean closedNow;
        synchronized (this) {
            if (state == ENCODER_STATE.RUNNING) {
                state = ENCODER_STATE.STOPPING;
                queue.add(END_OF_STREAM);
            }
            closedNow = state == ENCODER_STATE.CLOSED || state == ENCODER_STATE.IDLE;
            if (state == ENCODER_STATE.IDLE) {
                state = ENCODER_STATE.CLOSED;
            }
        }
        if (closedNow && listener != null) {
            listener.onCloseEncoder(index);
        }
    }

    @Override
    public void run() {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            out.writeInt(FILE_MAGIC);
            out.writeInt(FILE_VERSION);
            out.writeInt(width);
            out.writeInt(height);
        } catch (IOException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorWithTrace(TAG, "Opening " + path + " failed.", e);
            }
            out = null;
        }

        if (listener != null) {
            listener.onReady(index);
        }

        while (true) {
            Frame frame;
            try {
                frame = queue.take();
            } catch (InterruptedException e) {
                continue;
            }
            if (frame == END_OF_STREAM) {
                break;
            }

            if (out != null) {
                try {
                    out.writeLong(frame.timestamp);
                    out.writeInt(frame.interval);
                } catch (IOException e) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logErrorWithTrace(TAG, "Writing frame failed.", e);
                    }
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                    out = null;
                }
            }

            if (listener != null) {
                listener.onFrameEncoded(frame.firstFrame, frame.bufferHandle, frame.timestamp,
                        maxTime > 0 && frame.timestamp >= maxTime);
            }
        }

        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorWithTrace(TAG, "Closing " + path + " failed.", e);
                }
            }
        }

        synchronized (this) {
            state = ENCODER_STATE.CLOSED;
        }
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "closed " + index + " " + path);
        }
        if (listener != null) {
            listener.onCloseEncoder(index);
        }
    }
}
