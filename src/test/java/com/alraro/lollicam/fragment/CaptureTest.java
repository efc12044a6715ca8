package com.alraro.lollicam.fragment;

import static com.alraro.lollicam.ffmpeg.MediaFiles.microphone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.dialog2.ShareDialog;
import com.alraro.lollicam.encoder.RawVideoEncoder;
import com.alraro.lollicam.gl.renderer.GLLollicamRenderer;
import com.alraro.lollicam.gl.renderer.GLPlayRenderer;
import com.alraro.lollicam.media.VideoRecordManager;
import com.alraro.lollicam.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Taking photos and recording clips from the shutter, their previews and saving into the album. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new CameraScreen(tmp.newFolder("data")).launch();
    }

    @After
    public void tearDown() {
        screen.stop();
    }

    private View shutter() {
        return screen.activity.findViewById(R.id.shutter_btn);
    }

    private <T extends Fragment> T shown(String tag) {
        return (T) screen.activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private List<String> album(String prefix) {
        List<String> names = new ArrayList<>();
        for (String name : new File(FileUtils.getAlbumDir()).list()) {
            if (name.startsWith(prefix)) {
                names.add(name);
            }
        }
        return names;
    }

    /** Tap on the shutter; the renderer's next frame writes the picture and the preview opens on it. */
    private PhotoPreviewFragment takePhoto() throws Exception {
        CameraScreen.press(shutter(), 0);
        CameraScreen.idle(100);
        String path = screen.renderer.drawCaptureFrame();
        assertEquals(FileUtils.getFilesDir() + "/picFile0.jpg", path);
        CameraScreen.idle(300);
        PhotoPreviewFragment preview = shown("PhotoPreviewFragment");
        assertNotNull(preview);
        assertTrue(preview.isResumed());
        return preview;
    }

    private void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    @Test
    public void photoIsSavedSharedOrDropped() throws Exception {
        PhotoPreviewFragment preview = takePhoto();
        click(preview, R.id.preview_save_btn);
        CameraScreen.await(() -> shown("PhotoPreviewFragment") == null);
        List<String> saved = album("photo_");
        assertEquals(1, saved.size());
        assertTrue(new File(FileUtils.getAlbumDir(), saved.get(0)).length() > 0);

        PhotoPreviewFragment second = takePhoto();
        click(second, R.id.preview_share_etc);
        CameraScreen.await(() -> shown("shareDialog") != null);
        ShareDialog share = shown("shareDialog");
        assertEquals(2, album("photo_").size());

        share.dismiss();
        click(second, R.id.imageViewBack);
        CameraScreen.idle(100);
        assertNull(shown("PhotoPreviewFragment"));
        assertFalse(screen.main.isBusy());

        // back drops a photo: nothing more in the album, and the camera takes pictures again
        takePhoto();
        screen.activity.onBackPressed();
        CameraScreen.idle(100);
        assertNull(shown("PhotoPreviewFragment"));
        assertEquals(2, album("photo_").size());
        CameraScreen.press(shutter(), 0);
        assertNotNull(screen.renderer.drawCaptureFrame());
    }

    @Test
    public void savedPhotoCarriesTheDevicesLocation() throws Exception {
        AppPreferences.getInstance(screen.activity).setUseLocation(true);
        screen.awaitLocationService();
        screen.locate(37.5665, 126.978);
        click(takePhoto(), R.id.preview_save_btn);
        CameraScreen.await(() -> shown("PhotoPreviewFragment") == null);
        ExifInterface exif = new ExifInterface(FileUtils.getAlbumDir() + "/" + album("photo_").get(0));
        assertEquals("37/1,33/1,59/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("126/1,58/1,40/1", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        }
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString();
    }

    /**
     * What clip n leaves, of the given length: the renderer's encoder writes the picture and the
     * microphone its sound where the clip names; Robolectric's MediaRecorder writes nothing, so the
     * test does its part.
     */
    private void encodedClip(int n, int seconds) throws Exception {
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=24:duration=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", FileUtils.getFilesDir() + "/encoded_video_" + n + ".mp4");
        microphone(new File(videoData().getClips().get(n).getMusicFilePaths().get(0)), seconds);
    }

    /** Seconds (rounded) and the kinds of stream, e.g. "3 [video, audio]". */
    private static String probe(String name) throws Exception {
        String[] lines = run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type", "-of",
                "default=nw=1:nk=1", FileUtils.getAlbumDir() + "/" + name).trim().split("\n");
        List<String> kinds = new ArrayList<>(Arrays.asList(lines).subList(0, lines.length - 1));
        return Math.round(Double.parseDouble(lines[lines.length - 1])) + " " + kinds;
    }

    private LollicamVideoData videoData() {
        return ReflectionHelpers.getField(screen.main, "videoData");
    }

    /** The GL view's player of the clips the hardware encoder wrote. */
    private GLPlayRenderer player() {
        View glView = screen.main.getView().findViewById(R.id.gl_view);
        GLLollicamRenderer[] renderers = ReflectionHelpers.getField(glView, "renderers");
        return (GLPlayRenderer) renderers[1];
    }

    @Test
    public void clipsAreRecordedPreviewedEditedAndSaved() throws Exception {
        CameraScreen.press(shutter(), 1500);
        assertEquals(1, videoData().getClipCount());
        encodedClip(0, 2);
        CameraScreen.press(shutter(), 1000);
        encodedClip(1, 1);
        assertEquals(2, videoData().getClipCount());
        assertTrue(videoData().getTotalDuration() >= 1000);
        assertEquals(View.VISIBLE, screen.main.getView().findViewById(R.id.remove_clip_btn).getVisibility());

        // a tap with clips opens the video preview, which saves them as they are
        CameraScreen.press(shutter(), 0);
        CameraScreen.idle(100);
        VideoPreviewFragment preview = shown("VideoPreviewFragment");
        assertNotNull(preview);
        assertEquals("the ring's two parts", 2, preview.getArguments().getParcelableArrayList("KeyProgress").size());
        assertNull("no picture is taken", screen.renderer.drawCaptureFrame());
        // the clips play on the GL view behind the preview while the camera renderer rests
        assertEquals("drawing false", screen.renderer.last("drawing"));
        assertTrue(ReflectionHelpers.<Boolean>getField(player(), "mIsPlaying"));
        assertEquals(2, ReflectionHelpers.<File[]>getField(player(), "mClipFiles").length);
        CameraScreen.await(() -> album("video_").size() == 1);
        String first = album("video_").get(0);
        CameraScreen.await(() -> preview.getView().findViewById(R.id.preview_save_btn).getVisibility() == View.VISIBLE);
        assertEquals("3 [video, audio]", probe(first));

        // the last clip deleted (two taps), twice the speed, no sound, then saved again
        click(preview, R.id.preview_delete_btn);
        assertEquals(2, videoData().getClipCount());
        click(preview, R.id.preview_delete_btn);
        assertEquals(1, videoData().getClipCount());
        View speed = preview.getView().findViewById(R.id.progress2);
        speed.performClick();
        assertEquals(2f, videoData().getSpeed(), 0f);
        assertEquals(2f, ReflectionHelpers.<Float>getField(player(), "mSpeed"), 0f);
        click(preview, R.id.mute_btn);
        assertFalse(videoData().isAudioEnabled());
        click(preview, R.id.preview_save_btn);
        CameraScreen.await(() -> album("video_").size() == 2);
        List<String> saved = album("video_");
        saved.remove(first);
        CameraScreen.await(() -> preview.getView().findViewById(R.id.preview_save_btn).getVisibility() == View.VISIBLE);
        assertEquals("1 [video]", probe(saved.get(0)));

        click(preview, R.id.imageViewBack);
        CameraScreen.idle(100);
        assertNull(shown("VideoPreviewFragment"));
        assertEquals("drawing true", screen.renderer.last("drawing"));
        assertFalse(ReflectionHelpers.<Boolean>getField(player(), "mIsPlaying"));
    }

    @Test
    public void gifTabRecordsTwoSecondsAndSavesAGif() throws Exception {
        // the renderer's surface sizes the raw recorder, and its frames go to it 42 ms apart (GL thread's work)
        VideoRecordManager recorder = ReflectionHelpers.getField(screen.renderer, "mVideoRecordManager");
        recorder.initialize(64, 64);
        screen.main.getView().findViewById(R.id.shooting_gif).performClick();
        CameraScreen.press(shutter(), 0);
        assertEquals(1, videoData().getClipCount());
        CameraScreen.await(recorder::isEncoderReady);
        for (int i = 0; i < 48; i++) {
            recorder.encodeFrame(recorder.acquireBuffer(), 42);
        }
        // the clip ends by itself and the preview opens on it
        CameraScreen.idle(2500);
        VideoPreviewFragment preview = shown("VideoPreviewFragment");
        assertNotNull(preview);
        CameraScreen.await(() -> preview.getView().findViewById(R.id.preview_save_btn).getVisibility() == View.VISIBLE);
        click(preview, R.id.preview_save_btn);
        CameraScreen.await(() -> ReflectionHelpers.getField(preview, "progressDialog") == null);
        assertTrue("saved", ReflectionHelpers.getField(screen.main, "previewSaved"));
        assertEquals(1, album("video_").size());
        String gif = album("video_").get(0);
        assertTrue(gif, gif.endsWith(".gif"));
        assertEquals("2 [video]", probe(gif));

        // share hands on the saved GIF
        click(preview, R.id.preview_share_etc);
        CameraScreen.await(() -> shown("shareDialog") != null);
        assertEquals(FileUtils.getAlbumDir() + "/" + gif, ReflectionHelpers.getField(shown("shareDialog"), "path"));
    }

    /**
     * Raw clip n, held on the shutter: the renderer's raw recorder gets a second of frames and the
     * microphone records where the clip names; Robolectric's MediaRecorder writes nothing, so the
     * test does its part.
     */
    private void rawClip(int n, VideoRecordManager recorder) throws Exception {
        endRawClip(n, recorder, startRawClip(recorder));
    }

    /** A finger down on the shutter until the raw recorder is ready for the clip; returns the down time. */
    private long startRawClip(VideoRecordManager recorder) throws Exception {
        long down = SystemClock.uptimeMillis();
        shutter().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        CameraScreen.await(() -> recorder.isRecording() && recorder.isEncoderReady());
        return down;
    }

    /** The held clip n gets its second of frames and sound, then the finger lifts. */
    private void endRawClip(int n, VideoRecordManager recorder, long down) throws Exception {
        View shutter = shutter();
        for (int i = 0; i < 24; i++) {
            recorder.encodeFrame(recorder.acquireBuffer(), 42);
        }
        MediaRecorder mic = ReflectionHelpers.getField(ReflectionHelpers.getField(screen.renderer, "mRecordingSession"), "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mic).getState());
        String audio = FileUtils.getFilesDir() + "/audio_" + n + ".mp3";
        assertEquals(audio, shadowOf(mic).getOutputPath());
        assertEquals(audio, videoData().getClips().get(n).getMusicFilePaths().get(0));
        microphone(new File(audio), 1);
        shutter.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        CameraScreen.idle(100);
    }

    /** High video quality off, so clips go to the raw recorder, here at 64 x 64. */
    private VideoRecordManager rawRecorder() {
        AppPreferences.getInstance(screen.activity).setHighVideoQuality(false);
        VideoRecordManager recorder = ReflectionHelpers.getField(screen.renderer, "mVideoRecordManager");
        recorder.initialize(64, 64);
        return recorder;
    }

    @Test
    public void rawClipsAreSavedWithTheirSound() throws Exception {
        VideoRecordManager recorder = rawRecorder();
        rawClip(0, recorder);
        rawClip(1, recorder);
        assertEquals(2, videoData().getClipCount());

        CameraScreen.press(shutter(), 0);
        CameraScreen.idle(100);
        VideoPreviewFragment preview = shown("VideoPreviewFragment");
        CameraScreen.await(() -> album("video_").size() == 1);
        CameraScreen.await(() -> preview.getView().findViewById(R.id.preview_save_btn).getVisibility() == View.VISIBLE);

        // twice the speed keeps the sound; muted (and the speed tapped again for a new file), the save has none
        preview.getView().findViewById(R.id.progress2).performClick();
        click(preview, R.id.preview_save_btn);
        CameraScreen.await(() -> album("video_").size() == 2);
        CameraScreen.await(() -> preview.getView().findViewById(R.id.preview_save_btn).getVisibility() == View.VISIBLE);
        click(preview, R.id.mute_btn);
        preview.getView().findViewById(R.id.progress2).performClick();
        click(preview, R.id.preview_save_btn);
        CameraScreen.await(() -> album("video_").size() == 3);
        CameraScreen.await(() -> preview.getView().findViewById(R.id.preview_save_btn).getVisibility() == View.VISIBLE);
        // in the order saved
        List<String> saved = album("video_");
        saved.sort(null);
        List<String> probes = new ArrayList<>();
        for (String name : saved) {
            probes.add(probe(name));
        }
        assertEquals("[2 [video, audio], 1 [video, audio], 1 [video]]", probes.toString());
    }

    /** The encoder of the clip being recorded; while the test holds its lock, it can't finish the clip. */
    private static RawVideoEncoder encoder(VideoRecordManager recorder) {
        RawVideoEncoder[] encoders = ReflectionHelpers.getField(recorder, "encoders");
        return encoders[ReflectionHelpers.<Integer>getField(recorder, "activeIndex")];
    }

    @Test
    public void rawClipStartedRightAfterAnotherKeepsRecording() throws Exception {
        VideoRecordManager recorder = rawRecorder();
        // the first clip's encoder is still finishing when the finger lifts, as on a device
        long down = startRawClip(recorder);
        synchronized (encoder(recorder)) {
            endRawClip(0, recorder, down);
        }

        // the next clip, started at once and held for more than a second, goes on recording (the shutter
        // ring's frames now come only as the clock goes on, so the clock moves only as the test holds it)
        ShadowChoreographer.setPaused(true);
        down = startRawClip(recorder);
        CameraScreen.idle(1500);
        assertTrue("recording", recorder.isRecording());
        assertFalse("encoder closed", recorder.isEncoderClosed());
        endRawClip(1, recorder, down);

        CameraScreen.press(shutter(), 0);
        CameraScreen.await(() -> album("video_").size() == 1);
        assertEquals("2 [video, audio]", probe(album("video_").get(0)));
    }

    @Test
    public void clipFinishedWhileTheAppIsAwayIsSavedOnReturn() throws Exception {
        VideoRecordManager recorder = rawRecorder();
        // the clip's encoder finishes only after the preview has opened and the app has gone away
        long down = startRawClip(recorder);
        synchronized (encoder(recorder)) {
            endRawClip(0, recorder, down);
            // the preview's spinner turns while it waits: its frames come only as the clock goes on
            ShadowChoreographer.setPaused(true);
            CameraScreen.press(shutter(), 0);
            CameraScreen.idle(100);
            assertNotNull(shown("VideoPreviewFragment"));
            screen.controller.pause();
        }
        CameraScreen.await(recorder::isEncoderClosed);
        CameraScreen.idle(100);

        // back in the app, the preview offers the save and saves the clip
        screen.controller.resume();
        VideoPreviewFragment preview = shown("VideoPreviewFragment");
        assertEquals("save offered", View.VISIBLE, preview.getView().findViewById(R.id.preview_save_btn).getVisibility());
        CameraScreen.await(() -> album("video_").size() == 1);
        assertEquals("1 [video, audio]", probe(album("video_").get(0)));
    }

    @Test
    public void withEveryClipDeletedThereIsNothingToSave() throws Exception {
        CameraScreen.press(shutter(), 1000);
        encodedClip(0, 1);
        CameraScreen.press(shutter(), 0);
        CameraScreen.idle(100);
        VideoPreviewFragment preview = shown("VideoPreviewFragment");
        CameraScreen.await(() -> album("video_").size() == 1);

        // deleting the only clip leaves nothing to save: the preview closes
        click(preview, R.id.preview_delete_btn);
        click(preview, R.id.preview_delete_btn);
        CameraScreen.idle(100);
        assertEquals(0, videoData().getClipCount());
        assertNull(shown("VideoPreviewFragment"));
        assertEquals(View.GONE, screen.main.getView().findViewById(R.id.remove_clip_btn).getVisibility());

        // the ring's end finds nothing to preview, and the shutter takes photos again
        screen.activity.dismissMainOverlay();
        CameraScreen.idle(100);
        assertNull(shown("VideoPreviewFragment"));
        takePhoto();
        assertEquals(1, album("video_").size());
    }
}
