/*
 * Builds the description of one MP4 track and keeps the list of samples written for it, so the
 * track's boxes can be written from its getters. The constructor turns the encoder's MediaFormat
 * into a sample description and sets the handler type and time scale to match. For video that is
 * an AVC entry holding the SPS and PPS; for audio it is an AAC entry with an elementary stream
 * descriptor. Each addSample call appends the sample's file offset and size, its presentation time
 * in microseconds and, for a video key frame, its 1-based number. getSampleDurations and
 * getDuration derive durations in track units from the stored time stamps on every call.
 */
package com.alraro.lollicam.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.SLConfigDescriptor;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * One track of an Mp4Movie: the sample description made from the encoder's MediaFormat, and the
 * offset, size, duration and key frame flag of every sample written to the file.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class Mp4Track {

    /**
     * A sample inside the mdat box of the file.
     */
    public static class Sample {
        /**
         * Byte position of the sample's first byte in the file, as passed to addSample.
         */
        private final long offset;
        /**
         * Length in bytes, taken from the codec's BufferInfo.size.
         */
        private final long size;

        public Sample(long offset, long size) {
            this.offset = offset;
            this.size = size;
        }

        public long getOffset() {
            return offset;
        }

        public long getSize() {
            return size;
        }
    }

    /**
     * Maps a sample rate in Hz to the AAC sampling frequency index written into the
     * AudioSpecificConfig. The constructor falls back for any rate not listed here.
     */
    private static final Map<Integer, Integer> samplingFrequencyIndexMap = new HashMap<>();

    static {
        samplingFrequencyIndexMap.put(96000, 0x0);
        samplingFrequencyIndexMap.put(88200, 0x1);
        samplingFrequencyIndexMap.put(64000, 0x2);
        samplingFrequencyIndexMap.put(48000, 0x3);
        samplingFrequencyIndexMap.put(44100, 0x4);
        samplingFrequencyIndexMap.put(32000, 0x5);
        samplingFrequencyIndexMap.put(24000, 0x6);
        samplingFrequencyIndexMap.put(22050, 0x7);
        samplingFrequencyIndexMap.put(16000, 0x8);
        samplingFrequencyIndexMap.put(12000, 0x9);
        samplingFrequencyIndexMap.put(11025, 0xa);
        samplingFrequencyIndexMap.put(8000, 0xb);
    }

    private final long trackId;
    private final boolean isAudio;
    /**
     * samples and presentationTimes grow together, one entry per addSample call, so index i of
     * each refers to the same sample.
     */
    private final ArrayList<Sample> samples = new ArrayList<>();
    /**
     * Presentation times in microseconds, as given by BufferInfo.presentationTimeUs.
     */
    private final ArrayList<Long> presentationTimes = new ArrayList<>();
    /**
     * Stays null for audio. For video it holds the 1-based numbers of key frames in the order they
     * were added.
     */
    private LinkedList<Integer> syncSamples = null;
    private final Date creationTime = new Date();
    private String handler;
    private SampleDescriptionBox sampleDescriptionBox;
    private long timeScale;
    private int width;
    private int height;
    /**
     * 0 for video; the audio branch of the constructor sets it to 1.
     */
    private float volume = 0;

    /**
     * @param id index of the track in the movie; the MP4 track id is one more
     */
    public Mp4Track(int id, MediaFormat format, boolean isAudio) throws Exception {
        this.trackId = id + 1;
        this.isAudio = isAudio;
        sampleDescriptionBox = new SampleDescriptionBox();

        if (!isAudio) {
            handler = "vide";
            // Video durations are counted in 1/90000 s, the usual MPEG clock.
            timeScale = 90000;
            syncSamples = new LinkedList<>();
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);

            VisualSampleEntry visualSampleEntry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            visualSampleEntry.setDataReferenceIndex(1);
            visualSampleEntry.setDepth(24);
            visualSampleEntry.setFrameCount(1);
            visualSampleEntry.setHorizresolution(72);
            visualSampleEntry.setVertresolution(72);
            visualSampleEntry.setWidth(width);
            visualSampleEntry.setHeight(height);

            // csd-0 holds the SPS and csd-1 the PPS, each behind a 4-byte start code.
            AvcConfigurationBox avcConfigurationBox = new AvcConfigurationBox();
            // Without csd-0, no parameter sets or profile fields are set on the box. csd-1 is read
            // only when csd-0 is present.
            if (format.getByteBuffer("csd-0") != null) {
                ArrayList<byte[]> spsArray = new ArrayList<>();
                ByteBuffer spsBuff = format.getByteBuffer("csd-0");
                spsBuff.position(4);
                byte[] spsBytes = new byte[spsBuff.remaining()];
                spsBuff.get(spsBytes);
                spsArray.add(spsBytes);

                ArrayList<byte[]> ppsArray = new ArrayList<>();
                ByteBuffer ppsBuff = format.getByteBuffer("csd-1");
                ppsBuff.position(4);
                byte[] ppsBytes = new byte[ppsBuff.remaining()];
                ppsBuff.get(ppsBytes);
                ppsArray.add(ppsBytes);

                avcConfigurationBox.setSequenceParameterSets(spsArray);
                avcConfigurationBox.setPictureParameterSets(ppsArray);

                // profile, compatibility and level follow the NAL header byte of the SPS
                if (spsBytes.length > 3) {
                    avcConfigurationBox.setAvcProfileIndication(spsBytes[1] & 0xff);
                    avcConfigurationBox.setProfileCompatibility(spsBytes[2] & 0xff);
                    avcConfigurationBox.setAvcLevelIndication(spsBytes[3] & 0xff);
                }
            }
            avcConfigurationBox.setBitDepthLumaMinus8(-1);
            avcConfigurationBox.setBitDepthChromaMinus8(-1);
            avcConfigurationBox.setChromaFormat(-1);
            avcConfigurationBox.setConfigurationVersion(1);
            // 3 declares a 4-byte length prefix before each NAL unit in the sample data.
            avcConfigurationBox.setLengthSizeMinusOne(3);

            visualSampleEntry.addBox(avcConfigurationBox);
            sampleDescriptionBox.addBox(visualSampleEntry);
        } else {
            handler = "soun";
            volume = 1;
            timeScale = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            AudioSampleEntry audioSampleEntry = new AudioSampleEntry(AudioSampleEntry.TYPE3);
            audioSampleEntry.setChannelCount(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            audioSampleEntry.setSampleRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            audioSampleEntry.setDataReferenceIndex(1);
            // The entry declares 16 bits per sample.
            audioSampleEntry.setSampleSize(16);

            ESDescriptorBox esds = new ESDescriptorBox();
            ESDescriptor descriptor = new ESDescriptor();
            descriptor.setEsId(0);

            SLConfigDescriptor slConfigDescriptor = new SLConfigDescriptor();
            slConfigDescriptor.setPredefined(2);
            descriptor.setSlConfigDescriptor(slConfigDescriptor);

            // 0x40 is MPEG-4 audio (AAC), stream type 5 is audio.
            DecoderConfigDescriptor decoderConfigDescriptor = new DecoderConfigDescriptor();
            decoderConfigDescriptor.setObjectTypeIndication(0x40);
            decoderConfigDescriptor.setStreamType(5);
            decoderConfigDescriptor.setBufferSizeDB(1536);
            decoderConfigDescriptor.setMaxBitRate(96000);
            decoderConfigDescriptor.setAvgBitRate(96000);

            AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
            // 2 is AAC LC; the serialized config is written from the original object type.
            audioSpecificConfig.setAudioObjectType(2);
            audioSpecificConfig.setOriginalAudioObjectType(2);
            // The sample rate is read back from the entry and cast to int for the lookup. 48000
            // gives 0x3, while a rate missing from the map, such as 37800, falls back to 0x4, the
            // index the map gives to 44100.
            Integer frequencyIndex = samplingFrequencyIndexMap.get((int) audioSampleEntry.getSampleRate());
            audioSpecificConfig.setSamplingFrequencyIndex(frequencyIndex != null ? frequencyIndex : 0x4);
            audioSpecificConfig.setChannelConfiguration(audioSampleEntry.getChannelCount());
            decoderConfigDescriptor.setAudioSpecificInfo(audioSpecificConfig);

            descriptor.setDecoderConfigDescriptor(decoderConfigDescriptor);

            // Serializing after the decoder config and AudioSpecificConfig are attached makes the
            // esds data include them. The same descriptor object is also set on the box.
            ByteBuffer data = descriptor.serialize();
            esds.setEsDescriptor(descriptor);
            esds.setData(data);
            audioSampleEntry.addBox(esds);
            sampleDescriptionBox.addBox(audioSampleEntry);
        }
    }

    public long getTrackId() {
        return trackId;
    }

    /**
     * Records a sample written at offset. Its key frame flag and time stamp come from the codec's
     * BufferInfo.
     */
    public void addSample(long offset, MediaCodec.BufferInfo bufferInfo) {
        // Audio samples are never recorded as sync samples, even when the codec flags them as key
        // frames.
        boolean isSyncFrame = !isAudio && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        samples.add(new Sample(offset, bufferInfo.size));
        presentationTimes.add(bufferInfo.presentationTimeUs);
        if (syncSamples != null && isSyncFrame) {
            // Read after the add, so size() is the 1-based number of this sample: a key frame that
            // is the first sample is stored as 1.
            syncSamples.add(samples.size());
        }
    }

    public ArrayList<Sample> getSamples() {
        return samples;
    }

    /**
     * One duration per sample in track time units: the gap to the next sample's time stamp. The
     * last sample repeats the gap before it, or gets one frame (1/24 s, or 1024 audio samples)
     * when it is the only one. At 90000 units, samples at 0, 41666 and 83333 us give 3750 each.
     */
    public long[] getSampleDurations() {
        int count = samples.size();
        long[] result = new long[count];
        // Each duration converts the microsecond gap to track units and rounds to nearest by
        // adding half a million before dividing. At 44100, a 23219 us gap gives (23219*44100 +
        // 500000) / 1000000 = 1024. A time stamp lower than the one before yields 0 through
        // Math.max instead of a negative value.
        for (int i = 0; i < count - 1; i++) {
            long delta = presentationTimes.get(i + 1) - presentationTimes.get(i);
            result[i] = Math.max(0, (delta * timeScale + 500000L) / 1000000L);
        }
        // The last sample has no next time stamp, so it copies the duration before it. An empty
        // track skips both branches and returns an empty array.
        if (count > 1) {
            result[count - 1] = result[count - 2];
        } else if (count == 1) {
            // For video the single-sample fallback is 90000 / 24 = 3750 units.
            result[0] = isAudio ? 1024 : timeScale / 24;
        }
        return result;
    }

    /**
     * Total length in track units, recomputed from the time stamps on each call. Three video
     * samples of 3750 units give 11250, which is 0.125 s at 90000.
     */
    public long getDuration() {
        long total = 0;
        for (long d : getSampleDurations()) {
            total += d;
        }
        return total;
    }

    public String getHandler() {
        return handler;
    }

    public SampleDescriptionBox getSampleDescriptionBox() {
        return sampleDescriptionBox;
    }

    /**
     * 1-based numbers of the key frames, or null for audio, where every sample is a sync sample.
     */
    public long[] getSyncSamples() {
        // A video track with no key frame recorded also returns null, the same as audio.
        if (syncSamples == null || syncSamples.isEmpty()) {
            return null;
        }
        long[] result = new long[syncSamples.size()];
        for (int i = 0; i < syncSamples.size(); i++) {
            result[i] = syncSamples.get(i);
        }
        return result;
    }

    public long getTimeScale() {
        return timeScale;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isAudio() {
        return isAudio;
    }

    @Override
    public String toString() {
        // Builds the full duration array for the text, so its length grows with the sample count.
        return "Mp4Track " + trackId + " " + handler + " samples=" + samples.size() + " durations=" + Arrays.toString(getSampleDurations());
    }
}
