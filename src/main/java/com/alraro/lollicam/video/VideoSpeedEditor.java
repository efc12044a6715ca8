package com.alraro.lollicam.video;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.coremedia.iso.boxes.CompositionTimeToSample;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.authoring.Edit;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.WrappingTrack;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Changes the playing speed of a recorded MP4 without re-encoding: the samples are copied as they
 * are and only their time stamps are rescaled, so speed 2 halves the duration and 0.5 doubles it.
 * Audio samples cannot be retimed this way without changing their pitch, so the saving task gives
 * this the video-only file and retimes the audio with ffmpeg's atempo.
 */
public class VideoSpeedEditor {

    private static final String TAG = "VideoSpeedEditor";

    private int previewWidth = 0;
    private int previewHeight = 0;

    /**
     * Size of the camera preview the clip was recorded from, already turned for the recording
     * orientation.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Writes inputPath at the given speed to outputPath.
     *
     * @param videoOnly   keep only the video track
     * @param reverse     play backwards; this needs re-encoding and is refused
     * @param watermarkId watermark of the clip; it was drawn when the clip was encoded
     * @param speed       playing speed, greater than 0
     */
    public void process(String inputPath, String outputPath, boolean videoOnly, boolean reverse,
                        String watermarkId, float speed) throws Exception {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "process " + inputPath + " -> " + outputPath + " speed " + speed + " videoOnly " + videoOnly
                    + " reverse " + reverse + " watermark " + watermarkId + " preview " + previewWidth + "x" + previewHeight);
        }
        if (speed <= 0f) {
            throw new IllegalArgumentException("speed must be positive: " + speed);
        }
        if (reverse) {
            throw new UnsupportedOperationException("reverse playback needs re-encoding");
        }
        if (!new File(inputPath).exists()) {
            throw new java.io.FileNotFoundException(inputPath);
        }

        Movie source = MovieCreator.build(inputPath);
        try {
            List<Track> tracks = new ArrayList<>();
            for (Track track : source.getTracks()) {
                if (videoOnly && !"vide".equals(track.getHandler())) {
                    continue;
                }
                tracks.add(new SpeedTrack(track, speed));
            }
            if (tracks.isEmpty()) {
                throw new IllegalArgumentException("no track to write in " + inputPath);
            }

            Movie result = new Movie();
            result.setMatrix(source.getMatrix());
            result.setTracks(tracks);

            // Chunks start at sync samples about every 2 seconds. The builder's default fragmenter
            // gives no chunk at all for a track shorter than that, which leaves the file unplayable.
            DefaultMp4Builder builder = new EditAwareMp4Builder();
            builder.setFragmenter(new DefaultFragmenterImpl(2));
            Container container = builder.build(result);
            FileOutputStream fos = new FileOutputStream(outputPath);
            FileChannel fc = fos.getChannel();
            try {
                container.writeContainer(fc);
            } finally {
                fc.close();
                fos.close();
            }
        } finally {
            for (Track track : source.getTracks()) {
                track.close();
            }
        }
    }

    /**
     * Rescales a track's time stamps by 1/speed, rounding each sample's end time so the error
     * does not add up: three samples of 3750 units at speed 2 become 1875 each.
     */
    static long[] scaleDurations(long[] durations, float speed) {
        long[] scaled = new long[durations.length];
        long sourceTime = 0;
        long lastScaledTime = 0;
        for (int i = 0; i < durations.length; i++) {
            sourceTime += durations[i];
            long scaledTime = Math.round(sourceTime / (double) speed);
            scaled[i] = scaledTime - lastScaledTime;
            lastScaledTime = scaledTime;
        }
        return scaled;
    }

    /**
     * The builder sums edit list segments in whole seconds when it sets the movie and track
     * durations, so a 0.7 s clip would be stored as 0 s. The durations are set again from the
     * exact segment lengths.
     */
    private static class EditAwareMp4Builder extends DefaultMp4Builder {
        @Override
        protected MovieBox createMovieBox(Movie movie, Map<Track, int[]> chunks) {
            MovieBox movieBox = super.createMovieBox(movie, chunks);
            long movieTimescale = getTimescale(movie);
            long movieDuration = 0;
            for (TrackBox trackBox : movieBox.getBoxes(TrackBox.class)) {
                TrackHeaderBox tkhd = trackBox.getTrackHeaderBox();
                Track track = movie.getTrackByTrackId(tkhd.getTrackId());
                if (track == null) {
                    continue;
                }
                long duration;
                if (track.getEdits() != null && !track.getEdits().isEmpty()) {
                    double seconds = 0;
                    for (Edit edit : track.getEdits()) {
                        seconds += edit.getSegmentDuration();
                    }
                    duration = Math.round(seconds * movieTimescale);
                } else {
                    duration = track.getDuration() * movieTimescale / track.getTrackMetaData().getTimescale();
                }
                tkhd.setDuration(duration);
                movieDuration = Math.max(movieDuration, duration);
            }
            movieBox.getMovieHeaderBox().setDuration(movieDuration);
            return movieBox;
        }
    }

    private static class SpeedTrack extends WrappingTrack {
        private final float speed;
        private final long[] durations;
        private final List<CompositionTimeToSample.Entry> compositionEntries;
        private final List<Edit> edits;

        SpeedTrack(Track parent, float speed) {
            super(parent);
            this.speed = speed;
            durations = scaleDurations(parent.getSampleDurations(), speed);

            List<CompositionTimeToSample.Entry> entries = parent.getCompositionTimeEntries();
            if (entries != null) {
                compositionEntries = new ArrayList<>();
                for (CompositionTimeToSample.Entry entry : entries) {
                    compositionEntries.add(new CompositionTimeToSample.Entry(entry.getCount(),
                            Math.round(entry.getOffset() / speed)));
                }
            } else {
                compositionEntries = null;
            }

            edits = new ArrayList<>();
            for (Edit edit : parent.getEdits()) {
                long mediaTime = edit.getMediaTime() < 0 ? edit.getMediaTime() : Math.round(edit.getMediaTime() / (double) speed);
                edits.add(new Edit(mediaTime, edit.getTimeScale(), edit.getMediaRate(), edit.getSegmentDuration() / speed));
            }
        }

        @Override
        public long[] getSampleDurations() {
            return durations;
        }

        @Override
        public long getDuration() {
            long duration = 0;
            for (long delta : durations) {
                duration += delta;
            }
            return duration;
        }

        @Override
        public List<CompositionTimeToSample.Entry> getCompositionTimeEntries() {
            return compositionEntries;
        }

        @Override
        public List<Edit> getEdits() {
            return edits;
        }

        @Override
        public String getName() {
            return super.getName() + "'x" + speed;
        }
    }
}
