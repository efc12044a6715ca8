/*
 * Encodes frames drawn on an encoder-created input Surface as H.264 and writes them as the only
 * track of an MP4 file. The constructor configures and starts the codec and opens the muxer.
 * Callers draw into getInputSurface, call drainEncoder(false) between frames to move ready output
 * into the file, call drainEncoder(true) once to flush the stream, and then call release. The
 * muxer track is added and the muxer started only when the encoder first reports its output
 * format, so drainEncoder and release share codec, muxer, trackIndex and muxerStarted.
 */
package com.alraro.lollicam.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps an H.264 (AVC) encoder that takes frames from an input Surface and writes a video-only
 * MP4 through a MediaMuxer of its own. VideoEncoderCore2 is the variant that shares a muxer with
 * other tracks.
 */
public class VideoEncoderCore {
    private MediaCodec codec;
    private Surface inputSurface;
    private MediaMuxer muxer;
    /**
     * Stays -1 until drainEncoder adds the track on the encoder's format change; every
     * writeSampleData call uses it.
     */
    private int trackIndex;
    /**
     * Set only after muxer.start() in drainEncoder. It rejects a second format change, blocks
     * sample writes before the track exists and decides whether release may call muxer.stop().
     */
    private boolean muxerStarted;

    /**
     * Reused for every dequeueOutputBuffer call; the codec fills in the offset, size, flags and
     * timestamp of the dequeued buffer.
     */
    private MediaCodec.BufferInfo bufferInfo;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public VideoEncoderCore(int width, int height, int bitRate, File outputFile, Surface surface) throws IOException {
        bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // With COLOR_FormatSurface, frames come in through the Surface from createInputSurface,
        // not through queued input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
        // KEY_I_FRAME_INTERVAL is in seconds, so at the 24 fps given above a key frame is
        // requested about every 5 × 24 = 120 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("VideoEncoderCore", "format: " + format);
        }

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // MediaCodec requires this order: configure before createInputSurface, and
        // createInputSurface before start.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
        codec.start();

        // The muxer cannot start until the encoder reports its output format, so the track is
        // added in drainEncoder.
        try {
            muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // The codec is already started here, so a muxer failure stops and releases it and its
            // surface before the exception is rethrown; a failed constructor leaves no running
            // encoder.
            try {
                codec.stop();
            } finally {
                codec.release();
                codec = null;
                inputSurface.release();
                inputSurface = null;
            }
            throw e;
        }

        trackIndex = -1;
        muxerStarted = false;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void release() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("VideoEncoderCore", "releasing encoder objects");
        }
        // The codec and muxer are closed in separate try blocks: an IllegalStateException from one
        // is logged and does not keep the surface or the muxer from being released.
        try {
            if (codec != null) {
                try {
                    codec.stop();
                } finally {
                    codec.release();
                    codec = null;
                }
            }
        } catch (IllegalStateException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("VideoEncoderCore", "" + e);
            }
        }

        if (inputSurface != null) {
            inputSurface.release();
        }

        try {
            if (muxer != null) {
                try {
                    // A muxer that never started has no samples; stop() would throw on it.
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } finally {
                    muxer.release();
                    muxer = null;
                }
            }
        } catch (IllegalStateException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("VideoEncoderCore", "" + e);
            }
        }
    }

    /**
     * Moves all pending output from the encoder to the muxer. With endOfStream, the end of input
     * is signalled and the drain waits for the last buffer.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void drainEncoder(boolean endOfStream) {
        Log.d("VideoEncoderCore", "drainEncoder(" + endOfStream + ")");
        if (endOfStream) {
            Log.d("VideoEncoderCore", "sending EOS to encoder");
            // signalEndOfInputStream applies to Surface input; the codec answers with a buffer
            // flagged END_OF_STREAM, which ends the loop below.
            codec.signalEndOfInputStream();
        }

        // dequeueOutputBuffer returns indices into this array, so it is fetched again whenever the
        // codec reports INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        while (true) {
            // Waits at most 10000 µs (10 ms) for an output buffer on each pass.
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without EOS, an empty codec means the pending output is all written, so the
                // method returns; with EOS it keeps polling until the end-of-stream buffer
                // arrives.
                if (!endOfStream) {
                    break;
                } else {
                    Log.d("VideoEncoderCore", "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Expected once, before the first encoded buffer.
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = codec.getOutputFormat();
                Log.d("VideoEncoderCore", "encoder output format changed: " + newFormat);

                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
                // Any other negative status is only logged, and the loop polls again.
                Log.w("VideoEncoderCore", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // Codec config data went to the muxer with the output format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d("VideoEncoderCore", "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // Position and limit cut the buffer down to the bytes the codec filled: offset
                    // 0 and size 4096 give position 0 and limit 4096.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("VideoEncoderCore", "sent " + bufferInfo.size + " bytes to muxer, ts=" + bufferInfo.presentationTimeUs);
                    }
                }

                // Every dequeued buffer is returned, including config and empty ones, so the codec
                // can reuse it; render is false because the data goes to the muxer, not to a
                // surface.
                codec.releaseOutputBuffer(encoderStatus, false);

                // The end-of-stream buffer ends the loop whether or not EOS was asked for; when it
                // was not asked for, it is only logged.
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
