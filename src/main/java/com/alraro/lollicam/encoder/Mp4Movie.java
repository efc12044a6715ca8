/*
 * Holds the state of an MP4 file built without the platform muxer: the output file, a rotation
 * matrix and an ordered list of tracks. addTrack appends tracks, and the list position it returns
 * is the index writeSample later uses to route each sample's size and timing to that track.
 */
package com.alraro.lollicam.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.util.ArrayList;

@TargetApi(16)
public class Mp4Movie {

    private ArrayList<Mp4Track> tracks = new ArrayList<>();
    private File file;
    /**
     * Stays ROTATE_0 unless setOrientation receives one of the four right angles.
     */
    private Matrix orientation = Matrix.ROTATE_0;

    public Matrix getOrientation() {
        return orientation;
    }

    public void setFile(File file) {
        this.file = file;
    }

    // Maps a rotation in degrees to the matching track matrix; other values are ignored.
    public void setOrientation(int orientation) {
        if (orientation == 0) {
            this.orientation = Matrix.ROTATE_0;
        } else if (orientation == 90) {
            this.orientation = Matrix.ROTATE_90;
        } else if (orientation == 180) {
            this.orientation = Matrix.ROTATE_180;
        } else if (orientation == 270) {
            this.orientation = Matrix.ROTATE_270;
        }
    }

    public ArrayList<Mp4Track> getTracks() {
        return tracks;
    }

    public File getFile() {
        return file;
    }

    public void writeSample(int trackIndex, long byteCount, MediaCodec.BufferInfo bufferInfo) throws Exception {
        // Indices outside the list, such as -1, are dropped without error.
        if (trackIndex < 0 || trackIndex >= tracks.size()) {
            return;
        }
        Mp4Track track = tracks.get(trackIndex);
        track.addSample(byteCount, bufferInfo);
    }

    public int addTrack(MediaFormat mediaFormat, boolean isAudio) throws Exception {
        // The new track gets its list position as its id before insertion; example: with two
        // tracks present it is built with 2, and 2 is returned.
        tracks.add(new Mp4Track(tracks.size(), mediaFormat, isAudio));
        return tracks.size() - 1;
    }
}
