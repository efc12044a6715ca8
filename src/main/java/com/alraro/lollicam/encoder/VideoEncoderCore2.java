/*
 * Encodes frames drawn onto an input Surface into H.264 (AVC) video and hands the encoded samples
 * to a shared MediaMuxerWrapper. The constructor configures and starts the encoder. A producer
 * then renders into getInputSurface, calls drainEncoder2(false) repeatedly to pull out ready
 * output, calls drainEncoder2(true) once to finish, and finally calls release. The video track is
 * registered with the muxer when the encoder reports its output format. Sample writes block until
 * the muxer has been started elsewhere.
 */
package com.alraro.lollicam.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoderCore2 {
    private MediaCodec codec;
    private Surface inputSurface;
    private MediaMuxerWrapper muxer;
    /**
     * Muxer track for this stream; it stays -1 until the output format is reported and the muxer
     * returns a track.
     */
    private int trackIndex;

    /**
     * Reused for every dequeued output buffer; it holds that buffer's offset, size, timestamp and
     * flags.
     */
    private MediaCodec.BufferInfo bufferInfo;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public VideoEncoderCore2(int width, int height, int bitRate, MediaMuxerWrapper muxer, Surface surface) throws IOException {
        bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // The surface color format means input comes from createInputSurface rather than from
        // filled byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
        // One key frame every 5 seconds; at 24 frames per second that is one key frame per 120
        // frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("VideoEncoderCore", "format: " + format);
        }

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        inputSurface = codec.createInputSurface();
        codec.start();

        this.muxer = muxer;
        this.trackIndex = -1;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void release() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("VideoEncoderCore", "releasing encoder objects");
        }
        try {
            if (codec != null) {
                try {
                    // stop throws IllegalStateException when the codec is not running; the
                    // exception is logged so that release still runs.
                    codec.stop();
                } catch (IllegalStateException e) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("VideoEncoderCore", "" + e);
                    }
                }
                codec.release();
                codec = null;
            }

            if (inputSurface != null) {
                inputSurface.release();
            }

            if (muxer != null) {
                // Tells the muxer this track is done once the codec has stopped producing output.
                muxer.onTrackFinished();
            }
        } catch (IllegalStateException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("VideoEncoderCore", "" + e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void drainEncoder2(boolean endOfStream) {
        Log.d("VideoEncoderCore", "drainEncoder(" + endOfStream + ")");
        if (endOfStream) {
            Log.d("VideoEncoderCore", "sending EOS to encoder");
            codec.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        while (true) {
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 1000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                } else {
                    Log.d("VideoEncoderCore", "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format is expected once, before the first data buffer; arriving again after
                // the muxer has started is treated as fatal.
                if (muxer.started) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = codec.getOutputFormat();
                Log.d("VideoEncoderCore", "encoder output format changed: " + newFormat);

                int track = muxer.addTrack(newFormat, false);
                // A -1 result leaves trackIndex unchanged.
                if (track != -1) {
                    this.trackIndex = track;
                }
            } else if (encoderStatus < 0) {
                Log.w("VideoEncoderCore", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // Codec config data is already carried in the output format passed to the muxer.
                // Zeroing the size skips writing it while the buffer is still released below.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d("VideoEncoderCore", "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
                }

                Log.d("VideoEncoderCore", "mBufferInfo.flags "+ bufferInfo.flags + " " + bufferInfo.size);
                if (bufferInfo.size != 0) {

                    // Blocks on muxer.lock until another party marks the muxer started and
                    // notifies. An interrupt is printed and the wait resumes.
                    if (!muxer.started) {
                        synchronized (muxer.lock) {
                            Log.d("VideoEncoderCore", "wait start");
                            while (!muxer.started) {
                                try {
                                    muxer.lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            Log.d("VideoEncoderCore", "wait start end");
                        }
                    }
                    // Limits the buffer to this sample's bytes; for example, offset 0 and size
                    // 4096 exposes bytes 0 to 4095.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("VideoEncoderCore", "sent " + bufferInfo.size + " bytes to muxer, ts=" + bufferInfo.presentationTimeUs);
                    }
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo, false);
                }
                // Every dequeued buffer goes back to the codec, whether written or skipped, so the
                // encoder can reuse it.
                codec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("VideoEncoderCore", "reached end of stream unexpectedly");
                    } else {
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logDebug("VideoEncoderCore", "end of stream reached");
                        }
                    }
                    break;
                }
            }
        }
    }
}
