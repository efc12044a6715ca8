/*
 * Combines audio and video samples into one output file, using the platform MediaMuxer on API 18
 * and later and an MP4Builder over an Mp4Movie below that. Each encoder calls addTrack once for
 * its format. When the second track arrives, the muxer is started, the started flag is set and one
 * thread waiting on lock is notified. Samples then go through writeSampleData with the index that
 * addTrack returned. Each encoder reports its end with onTrackFinished; the second report stops
 * the muxer, resets every counter and flag, and calls the listener's onFinished.
 */
package com.alraro.lollicam.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.File;
import java.nio.ByteBuffer;

@TargetApi(16)
class MediaMuxerWrapper {

    private static final String TAG = "f";

    /**
     * One audio and one video track are expected: the start happens when addedTracks reaches this
     * value, and the stop when finishedTracks does.
     */
    final int trackCount = 2;

    MediaMuxer mediaMuxer;
    /**
     * Only one of these two is created, chosen by API level in createMuxer, and every other method
     * branches on the same check.
     */
    MP4Builder mp4Builder;

    boolean started = false;
    boolean audioAdded = false;
    boolean videoAdded = false;
    int addedTracks = 0;
    int finishedTracks = 0;

    /**
     * Monitor that addTrack notifies once both tracks are in; it is separate from the instance
     * monitor that addTrack and onTrackFinished synchronize on.
     */
    public final Object lock = new Object();

    private MuxerListener listener;

    public interface MuxerListener {
        void onFinished();
    }

    public MediaMuxerWrapper(String outputPath, int format, MuxerListener listener) {
        createMuxer(outputPath, format);
        this.listener = listener;
    }

    /**
     * Unlike addTrack this is not synchronized. Below API 18 a failing write is only logged, so
     * the caller gets no exception.
     */
    public void writeSampleData(int trackIndex, ByteBuffer byteBuf,
                                MediaCodec.BufferInfo bufferInfo, boolean isVideo) {
        if (Build.VERSION.SDK_INT >= 18) {
            mediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        } else {
            try {
                mp4Builder.writeSampleData(trackIndex, byteBuf, bufferInfo, isVideo);
            } catch (Exception e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(TAG, "writeSampleData failed");
                }
            }
        }
    }

    public synchronized int addTrack(MediaFormat mediaFormat, boolean isAudio) {
        // A second track of the same kind returns -1 without being counted, so a repeated video
        // format cannot start the muxer early.
        if ((isAudio && audioAdded) || (!isAudio && videoAdded)) {
            return -1;
        }
        // The count rises before the backend call, so a track whose MP4Builder addTrack throws
        // still counts toward the start while its index stays -1.
        addedTracks++;
        int trackIndex = -1;

        if (Build.VERSION.SDK_INT >= 18) {
            trackIndex = mediaMuxer.addTrack(mediaFormat);
        } else {
            try {
                trackIndex = mp4Builder.addTrack(mediaFormat, isAudio);
            } catch (Exception e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(TAG, "add track failed");
                }
            }
        }

        if (isAudio) {
            audioAdded = true;
        } else {
            videoAdded = true;
        }
        // Example: video added first gives addedTracks 1; audio then gives 2, which equals
        // trackCount, so the start runs inside this second call. Below API 18 there is no start
        // call, only the flag.
        if (addedTracks == trackCount) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logInfo(TAG, "All tracks added, starting");
            }
            if (Build.VERSION.SDK_INT >= 18) {
                mediaMuxer.start();
            }
            started = true;

            synchronized (lock) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(TAG, "start muxer and notify");
                }
                lock.notify();
            }
        }
        return trackIndex;
    }

    public synchronized void onTrackFinished() {
        finishedTracks++;
        // This fires on the second finished track; stopMuxer then puts finishedTracks back to 0
        // before the listener is told.
        if (finishedTracks == trackCount) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logInfo(TAG, "All tracks finished, stopping");
            }
            stopMuxer();
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    /**
     * Reads the counter without the instance lock.
     */
    public boolean allTracksFinished() {
        return finishedTracks == trackCount;
    }

    public void stopMuxer() {
        if (Build.VERSION.SDK_INT >= 18) {
            if (mediaMuxer != null) {
                if (!allTracksFinished() && SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(TAG, "Stopping Muxer before all tracks added!");
                }
                if (!started && SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(TAG, "Stopping Muxer before it was started");
                }

                // The release and the reset sit in finally, so they happen even when stop throws,
                // and the exception still reaches the caller.
                try {
                    mediaMuxer.stop();
                } finally {
                    mediaMuxer.release();
                    mediaMuxer = null;

                    started = false;
                    audioAdded = false;
                    videoAdded = false;
                    addedTracks = 0;
                    finishedTracks = 0;
                }
            }
        } else {
            if (mp4Builder != null) {
                if (!allTracksFinished() && SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(TAG, "Stopping Muxer before all tracks added!");
                }
                if (!started && SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(TAG, "Stopping Muxer before it was started");
                }

                // Here the reset is inside try, so if finishMovie throws, mp4Builder and all
                // counters keep their values and the error is only logged.
                try {
                    mp4Builder.finishMovie(false);
                    mp4Builder = null;

                    started = false;
                    audioAdded = false;
                    videoAdded = false;
                    addedTracks = 0;
                    finishedTracks = 0;
                } catch (Exception e) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logErrorMessage(TAG, "Stopping Muxer failed!\n" + e);
                    }
                }
            }
        }
    }

    private void createMuxer(String outputPath, int format) {
        // On a new instance both backends are still null, so this finds nothing to stop.
        stopMuxer();

        try {
            if (Build.VERSION.SDK_INT >= 18) {
                mediaMuxer = new MediaMuxer(outputPath, format);
            } else {
                Mp4Movie movie = new Mp4Movie();
                movie.setFile(new File(outputPath));
                movie.setOrientation(0);

                // A failure here is printed and rethrown, like MediaMuxer creation failures.
                try {
                    mp4Builder = new MP4Builder()
                            .createMovie(movie);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        } catch (Exception e) {
            // A creation failure on either path leaves as this unchecked exception, so the
            // constructor throws it.
            throw new RuntimeException("MediaMuxer creation failed", e);
        }
    }
}
