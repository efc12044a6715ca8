/*
 * Checks two muxers against real files in a temporary folder. The first test gives
 * MediaMuxerWrapper one video and one audio format. It shows the wrapper starts only once both
 * kinds are present, writes samples straight to the file and, on the second onTrackFinished, calls
 * its finish callback and resets its state. The second test writes three H.264 frames with start
 * codes through MP4Builder. It then parses the result with mp4parser's MovieCreator to check the
 * timescale, sample durations, sync samples and the length prefix that replaced each start code.
 */
package com.alraro.lollicam.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;

/** The muxers' track bookkeeping: MediaMuxerWrapper's start and stop, MP4Builder's samples. */
@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapperTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Builds codec buffer info with offset 0, so each sample is read from the start of its wrapped
     * buffer.
     */
    private static MediaCodec.BufferInfo sample(int size, long timeUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, timeUs, flags);
        return info;
    }

    @Test
    public void muxerStartsWithBothTracksAndStopsWhenBothFinish() throws Exception {
        // A one-element array lets the lambda count finish callbacks, since a lambda cannot assign
        // a captured local.
        int[] finished = {0};
        File file = dir.newFile("movie.mp4");
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
                () -> finished[0]++);

        // The boolean marks audio, false for video and true for audio; accepted tracks take
        // indices 0 and 1 in the order they were added.
        assertEquals(0, muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 160, 120), false));
        // a second video track is refused and nothing starts yet
        assertEquals(-1, muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 160, 120), false));
        assertFalse(muxer.started);
        assertEquals(1, muxer.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), true));
        assertTrue(muxer.started);

        muxer.writeSampleData(0, ByteBuffer.wrap(new byte[100]), sample(100, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME), true);
        // The file is exactly as long as the one 100-byte sample written so far.
        assertEquals(100, file.length());
        muxer.onTrackFinished();
        assertEquals(0, finished[0]);
        // The callback fires only when the second track ends; the wrapper is then stopped and its
        // track count is back to 0.
        muxer.onTrackFinished();
        assertEquals(1, finished[0]);
        assertFalse(muxer.started);
        assertEquals(0, muxer.addedTracks);
    }

    @Test
    public void mp4BuilderWritesLengthPrefixedSamplesTimedByTheirStamps() throws Exception {
        File file = dir.newFile("built.mp4");
        Mp4Movie movie = new Mp4Movie();
        movie.setFile(file);
        MP4Builder builder = new MP4Builder().createMovie(movie);
        int track = builder.addTrack(MediaFormat.createVideoFormat("video/avc", 160, 120), false);

        // three 24 fps frames as the encoder gives them: a start code, then the NAL unit
        long[] times = {0, 41666, 83333};
        // Each 10-byte frame carries i in its sixth byte, so the second sample can be told apart
        // when read back.
        for (int i = 0; i < 3; i++) {
            byte[] frame = {0, 0, 0, 1, 0x65, (byte) i, 7, 7, 7, 7};
            // Only frame 0 gets the key-frame flag.
            builder.writeSampleData(track, ByteBuffer.wrap(frame),
                    sample(frame.length, times[i], i == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0), false);
        }
        // The movie must be finished before MovieCreator can read the file back.
        builder.finishMovie(false);

        Track written = MovieCreator.build(file.getPath()).getTracks().get(0);
        assertEquals("vide", written.getHandler());
        assertEquals(90000, written.getTrackMetaData().getTimescale());
        // At 90000 ticks per second, 41666 µs is 3749.94 and the next gap of 41667 µs is 3750.03,
        // so both round to 3750; the last frame, with no later stamp, is also given 3750.
        assertArrayEquals(new long[] {3750, 3750, 3750}, written.getSampleDurations());
        // Sync sample numbers start at 1, so {1} means only the first frame is a key frame.
        assertArrayEquals(new long[] {1}, written.getSyncSamples());
        ByteBuffer second = written.getSamples().get(1).asByteBuffer();
        // The 4-byte start code has become a big-endian length of the 6 bytes that follow it, then
        // 0x65 and the frame index 1.
        assertEquals(6, second.getInt());
        assertEquals(0x65, second.get());
        assertEquals(1, second.get());
    }
}
