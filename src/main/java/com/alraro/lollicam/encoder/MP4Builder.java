/*
 * Streams an MP4 file to disk and indexes it at the end. createMovie opens the file, writes the
 * ftyp box and prepares an mdat header object. Each writeSampleData call first writes a 16-byte
 * mdat header if one is due, then appends the sample, records its offset with the Mp4Movie, and
 * closes the mdat after 32 MB. finishMovie fixes up the last mdat header's size and appends a moov
 * box built from the movie's tracks and their recorded samples. The calls must come in that order,
 * createMovie, addTrack, writeSampleData, finishMovie, because dataOffset and the mdat state carry
 * from one call to the next.
 */
package com.alraro.lollicam.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.DataEntryUrlBox;
import com.coremedia.iso.boxes.DataInformationBox;
import com.coremedia.iso.boxes.DataReferenceBox;
import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.SampleToChunkBox;
import com.coremedia.iso.boxes.SoundMediaHeaderBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.SyncSampleBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.VideoMediaHeaderBox;
import com.googlecode.mp4parser.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Writes an MP4 file without MediaMuxer (used below API 18): ftyp, then one mdat box the samples
 * are streamed into, then the moov box built from the Mp4Movie's tracks when the movie finishes.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MP4Builder {

    /**
     * One header object is reused for every mdat box; its offset is where the current header
     * starts in the file.
     */
    private InterleaveChunkMdat mdat = null;
    private Mp4Movie currentMp4Movie = null;
    private FileOutputStream fos = null;
    private FileChannel fc = null;
    /**
     * The position where the next byte goes, kept by hand instead of being read from the channel.
     * Each sample's offset is taken from it.
     */
    private long dataOffset = 0;
    /**
     * Bytes counted toward the 32 MB limit. It starts with the ftyp size, and the part above the
     * limit carries over after each split.
     */
    private long writtenSinceLastMdat = 0;
    /**
     * True when the next sample must first write a new mdat header, at the first sample and after
     * every split.
     */
    private boolean writeNewMdat = true;
    /**
     * A reused 4-byte buffer for the NAL length that replaces the start code.
     */
    private ByteBuffer sizeBuffer = null;

    /**
     * Opens the movie's file and writes the file type box and the head of the mdat box.
     */
    public MP4Builder createMovie(Mp4Movie mp4Movie) throws Exception {
        currentMp4Movie = mp4Movie;

        fos = new FileOutputStream(mp4Movie.getFile());
        fc = fos.getChannel();

        FileTypeBox fileTypeBox = createFileTypeBox();
        fileTypeBox.getBox(fc);
        dataOffset += fileTypeBox.getSize();
        writtenSinceLastMdat += dataOffset;

        mdat = new InterleaveChunkMdat();

        sizeBuffer = ByteBuffer.allocateDirect(4);

        return this;
    }

    /**
     * Closes the current mdat box by writing its final size into its header.
     */
    private void flushCurrentMdat() throws Exception {
        // Seeks back to the header, rewrites it with the real content size, then returns to the
        // end of the data. For example, a header at offset 40 with 1000 bytes of content now reads
        // 1016, and the mdat is reset for the next box.
        long oldPosition = fc.position();
        fc.position(mdat.getOffset());
        mdat.getBox(fc);
        fc.position(oldPosition);
        mdat.setDataOffset(0);
        mdat.setContentSize(0);
        fos.flush();
    }

    public int addTrack(MediaFormat mediaFormat, boolean isAudio) throws Exception {
        return currentMp4Movie.addTrack(mediaFormat, isAudio);
    }

    /**
     * Appends one encoded sample. H.264 output from MediaCodec starts each NAL unit with a 4-byte
     * start code; MP4 wants the NAL length there instead, so video samples get it replaced.
     */
    public boolean writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo, boolean isAudio) throws Exception {
        if (writeNewMdat) {
            // The header is written with content size 0, giving a size of 16, as a placeholder
            // that flushCurrentMdat overwrites later. The offset is recorded before dataOffset
            // moves past the header.
            mdat.setContentSize(0);
            mdat.getBox(fc);
            mdat.setDataOffset(dataOffset);
            dataOffset += 16;
            writtenSinceLastMdat += 16;
            writeNewMdat = false;
        }

        // The counted size equals the bytes written: for video, the 4-byte length plus size - 4
        // bytes of payload.
        mdat.setContentSize(mdat.getContentSize() + bufferInfo.size);
        writtenSinceLastMdat += bufferInfo.size;

        boolean flush = false;
        // Large files get a fresh mdat every 32 MB so its 32-bit-addressed chunk offsets stay
        // valid as long as possible.
        if (writtenSinceLastMdat >= 32 * 1024 * 1024) {
            // The size that goes into the header already includes this sample, which is then
            // written after it, so the sample stays in the mdat being closed. For example,
            // 33,554,000 + 1000 reaches 33,554,432, and 568 carries over.
            flushCurrentMdat();
            writeNewMdat = true;
            flush = true;
            writtenSinceLastMdat -= 32 * 1024 * 1024;
        }

        // The offset recorded is that of the sample's first byte, which for video is its length
        // prefix.
        currentMp4Movie.writeSample(trackIndex, dataOffset, bufferInfo);
        // Moves the caller's buffer position and limit; for video, the start code is skipped.
        byteBuf.position(bufferInfo.offset + (isAudio ? 0 : 4));
        byteBuf.limit(bufferInfo.offset + bufferInfo.size);

        if (!isAudio) {
            sizeBuffer.position(0);
            // The rest of the buffer is stored as one NAL unit, big-endian. A 1500-byte sample
            // gets 1496.
            sizeBuffer.putInt(bufferInfo.size - 4);
            sizeBuffer.position(0);
            fc.write(sizeBuffer);
        }

        fc.write(byteBuf);
        dataOffset += bufferInfo.size;

        if (flush) {
            fos.flush();
        }
        // True when an mdat box was closed during this call.
        return flush;
    }

    /**
     * Closes the mdat box, writes the moov box and closes the file. With error set, only the file
     * is closed.
     */
    public void finishMovie(boolean error) throws Exception {
        try {
            // If writeNewMdat is set, the last mdat was already closed during a split, or no
            // sample was written at all.
            if (!writeNewMdat && mdat.getContentSize() != 0) {
                flushCurrentMdat();
            }

            // With error set, no moov box is written, so the file has no sample index.
            if (!error) {
                for (Mp4Track track : currentMp4Movie.getTracks()) {
                    List<Mp4Track.Sample> samples = track.getSamples();
                    long[] sizes = new long[samples.size()];
                    for (int i = 0; i < sizes.length; i++) {
                        sizes[i] = samples.get(i).getSize();
                    }
                    // Sizes are added in track order; createMovieBox reads them back by the same
                    // index.
                    track2SampleSizes.add(sizes);
                }

                Box moov = createMovieBox(currentMp4Movie);
                moov.getBox(fc);
            }

            fos.flush();
        } finally {
            // Runs even if building or writing the moov box throws, so the file is always closed.
            fc.close();
            fos.close();
        }
    }

    private final ArrayList<long[]> track2SampleSizes = new ArrayList<>();

    /**
     * The major brand is "isom" with minor version 0, followed by the compatible brands.
     */
    protected FileTypeBox createFileTypeBox() {
        LinkedList<String> minorBrands = new LinkedList<>();
        minorBrands.add("isom");
        minorBrands.add("3gp4");
        return new FileTypeBox("isom", 0, minorBrands);
    }

    /**
     * Greatest common divisor, used to find a movie time scale all track time scales divide.
     */
    public static long gcd(long a, long b) {
        // Euclid's algorithm: gcd(90000, 44100) goes through gcd(44100, 1800) and gcd(1800, 900),
        // and reaches 900.
        if (b == 0) {
            return a;
        }
        return gcd(b, a % b);
    }

    /**
     * Returns 0 when there are no tracks. Otherwise it starts from the first track's scale and
     * folds every track into the gcd, so 90000 and 44100 give 900.
     */
    public long getTimescale(Mp4Movie mp4Movie) {
        long timescale = 0;
        if (!mp4Movie.getTracks().isEmpty()) {
            timescale = mp4Movie.getTracks().iterator().next().getTimeScale();
        }
        for (Mp4Track track : mp4Movie.getTracks()) {
            timescale = gcd(track.getTimeScale(), timescale);
        }
        return timescale;
    }

    protected MovieBox createMovieBox(Mp4Movie movie) {
        MovieBox movieBox = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();

        mvhd.setCreationTime(new Date());
        mvhd.setModificationTime(new Date());
        mvhd.setMatrix(com.googlecode.mp4parser.util.Matrix.ROTATE_0);
        long movieTimeScale = getTimescale(movie);
        long duration = 0;

        for (Mp4Track track : movie.getTracks()) {
            // Converts to the movie time scale, multiplying before dividing. For example, 441000
            // units at 44100 become 441000 × 900 / 44100 = 9000. The movie duration is the longest
            // track's.
            long tracksDuration = track.getDuration() * movieTimeScale / track.getTimeScale();
            if (tracksDuration > duration) {
                duration = tracksDuration;
            }
        }

        mvhd.setDuration(duration);
        mvhd.setTimescale(movieTimeScale);
        // Set to one more than the number of tracks.
        mvhd.setNextTrackId(movie.getTracks().size() + 1);

        movieBox.addBox(mvhd);
        for (int i = 0; i < movie.getTracks().size(); i++) {
            // Track i uses track2SampleSizes.get(i), so finishMovie must fill that list before
            // this runs.
            movieBox.addBox(createTrackBox(movie.getTracks().get(i), movie, track2SampleSizes.get(i)));
        }
        return movieBox;
    }

    protected TrackBox createTrackBox(Mp4Track track, Mp4Movie movie, long[] sampleSizes) {
        TrackBox trackBox = new TrackBox();
        TrackHeaderBox tkhd = new TrackHeaderBox();

        tkhd.setEnabled(true);
        tkhd.setInMovie(true);
        tkhd.setInPreview(true);
        if (track.isAudio()) {
            tkhd.setMatrix(com.googlecode.mp4parser.util.Matrix.ROTATE_0);
        } else {
            // The movie's orientation goes into the video track's matrix.
            tkhd.setMatrix(movie.getOrientation());
        }
        tkhd.setAlternateGroup(0);
        tkhd.setCreationTime(track.getCreationTime());
        // tkhd holds the duration in the movie time scale; mdhd below holds it in the track's own
        // scale.
        tkhd.setDuration(track.getDuration() * getTimescale(movie) / track.getTimeScale());
        tkhd.setHeight(track.getHeight());
        tkhd.setWidth(track.getWidth());
        tkhd.setLayer(0);
        tkhd.setModificationTime(new Date());
        tkhd.setTrackId(track.getTrackId());
        tkhd.setVolume(track.getVolume());

        trackBox.addBox(tkhd);

        MediaBox mdia = new MediaBox();
        trackBox.addBox(mdia);
        MediaHeaderBox mdhd = new MediaHeaderBox();
        mdhd.setCreationTime(track.getCreationTime());
        mdhd.setDuration(track.getDuration());
        mdhd.setTimescale(track.getTimeScale());
        mdhd.setLanguage("eng");
        mdia.addBox(mdhd);

        HandlerBox hdlr = new HandlerBox();
        hdlr.setName(track.isAudio() ? "SoundHandle" : "VideoHandle");
        hdlr.setHandlerType(track.getHandler());
        mdia.addBox(hdlr);

        MediaInformationBox minf = new MediaInformationBox();
        // "vide" gets a video media header, "soun" gets a sound media header, and any other
        // handler gets neither.
        if (track.getHandler().equals("vide")) {
            minf.addBox(new VideoMediaHeaderBox());
        } else if (track.getHandler().equals("soun")) {
            minf.addBox(new SoundMediaHeaderBox());
        }

        DataInformationBox dinf = new DataInformationBox();
        DataReferenceBox dref = new DataReferenceBox();
        dinf.addBox(dref);
        // Flag 1: the media data is in this file.
        DataEntryUrlBox url = new DataEntryUrlBox();
        url.setFlags(1);
        dref.addBox(url);
        minf.addBox(dinf);

        Box stbl = createStbl(track, sampleSizes);
        minf.addBox(stbl);
        mdia.addBox(minf);

        return trackBox;
    }

    protected Box createStbl(Mp4Track track, long[] sampleSizes) {
        SampleTableBox stbl = new SampleTableBox();

        // The child boxes go in this order: sample description, times, sync samples,
        // sample-to-chunk, sizes, chunk offsets.
        stbl.addBox(track.getSampleDescriptionBox());

        createStts(track, stbl);
        createStss(track, stbl);
        createStsc(track, stbl);
        createStsz(sampleSizes, stbl);
        createStco(track, stbl);

        return stbl;
    }

    /**
     * Run-length coded sample durations: 3750, 3750, 3750, 4000 gives (3 x 3750), (1 x 4000).
     */
    protected void createStts(Mp4Track track, SampleTableBox stbl) {
        TimeToSampleBox.Entry lastEntry = null;
        List<TimeToSampleBox.Entry> entries = new ArrayList<>();

        for (long delta : track.getSampleDurations()) {
            if (lastEntry != null && lastEntry.getDelta() == delta) {
                lastEntry.setCount(lastEntry.getCount() + 1);
            } else {
                lastEntry = new TimeToSampleBox.Entry(1, delta);
                entries.add(lastEntry);
            }
        }
        TimeToSampleBox stts = new TimeToSampleBox();
        stts.setEntries(entries);
        stbl.addBox(stts);
    }

    protected void createStss(Mp4Track track, SampleTableBox stbl) {
        long[] syncSamples = track.getSyncSamples();
        // With no list, the stss box is left out, which in MP4 marks every sample as a sync
        // sample.
        if (syncSamples != null && syncSamples.length > 0) {
            SyncSampleBox stss = new SyncSampleBox();
            stss.setSampleNumber(syncSamples);
            stbl.addBox(stss);
        }
    }

    /**
     * Every sample is a chunk of its own, so one entry covers the whole track.
     */
    protected void createStsc(Mp4Track track, SampleTableBox stbl) {
        SampleToChunkBox stsc = new SampleToChunkBox();
        stsc.setEntries(new LinkedList<SampleToChunkBox.Entry>());
        if (!track.getSamples().isEmpty()) {
            // First chunk 1, one sample per chunk, sample description 1; an empty track gets no
            // entry.
            stsc.getEntries().add(new SampleToChunkBox.Entry(1, 1, 1));
        }
        stbl.addBox(stsc);
    }

    protected void createStsz(long[] sampleSizes, SampleTableBox stbl) {
        SampleSizeBox stsz = new SampleSizeBox();
        stsz.setSampleSizes(sampleSizes);
        stbl.addBox(stsz);
    }

    protected void createStco(Mp4Track track, SampleTableBox stbl) {
        List<Mp4Track.Sample> samples = track.getSamples();
        long[] chunkOffsets = new long[samples.size()];
        // Because every sample is its own chunk, each chunk offset is simply the sample offset
        // recorded by writeSampleData.
        for (int i = 0; i < chunkOffsets.length; i++) {
            chunkOffsets[i] = samples.get(i).getOffset();
        }

        StaticChunkOffsetBox stco = new StaticChunkOffsetBox();
        stco.setChunkOffsets(chunkOffsets);
        stbl.addBox(stco);
    }

    /**
     * The mdat box header. The samples themselves are written straight to the file, so this box
     * only knows where it starts and how much data follows; its header always uses the 64-bit
     * size form (16 bytes).
     */
    private class InterleaveChunkMdat implements Box {
        private Container parent;
        /**
         * writeSampleData sets this to 0 before the first header is written.
         */
        private long contentSize = 1024 * 1024 * 1024;
        private long dataOffset = 0;

        public Container getParent() {
            return parent;
        }

        public long getOffset() {
            return dataOffset;
        }

        public void setDataOffset(long offset) {
            dataOffset = offset;
        }

        public void setParent(Container parent) {
            this.parent = parent;
        }

        public void setContentSize(long contentSize) {
            this.contentSize = contentSize;
        }

        public long getContentSize() {
            return contentSize;
        }

        public String getType() {
            return "mdat";
        }

        /**
         * Counts the 16 header bytes along with the content.
         */
        public long getSize() {
            return 16 + contentSize;
        }

        @Override
        public void parse(DataSource dataSource, ByteBuffer header, long contentSize, BoxParser boxParser) throws IOException {
        }

        public void getBox(WritableByteChannel writableByteChannel) throws IOException {
            // 4 bytes for the size field, 4 for the type and 8 for the 64-bit size, 16 bytes in
            // all.
            ByteBuffer bb = ByteBuffer.allocate(16);
            long size = getSize();
            // size 1 means the real size follows as a 64-bit value
            IsoTypeWriter.writeUInt32(bb, 1);
            bb.put(IsoFile.fourCCtoBytes("mdat"));
            // For example, 1000 bytes of content are written as 1016.
            IsoTypeWriter.writeUInt64(bb, size);
            bb.rewind();
            writableByteChannel.write(bb);
        }
    }
}
