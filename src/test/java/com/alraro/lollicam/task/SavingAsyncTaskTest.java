/*
 * Runs SavingAsyncTask on photo, video and GIF recordings and checks the output file and what
 * reaches the media registry. setUp clears the singleton instances of MediaManager and MediaIndex
 * and initialises them again, so each test's listeners collect into fresh lists. save runs the
 * task's work on the calling thread, then idles the main looper so the completion callback
 * delivers the saved path. The shadow MediaMetadataRetriever cannot read real files, so widths and
 * heights of outputs are registered ahead; the MediaFiles helpers create and inspect the real
 * media.
 */
package com.alraro.lollicam.task;

import static com.alraro.lollicam.ffmpeg.MediaFiles.clip;
import static com.alraro.lollicam.ffmpeg.MediaFiles.duration;
import static com.alraro.lollicam.ffmpeg.MediaFiles.microphone;
import static com.alraro.lollicam.ffmpeg.MediaFiles.size;
import static com.alraro.lollicam.ffmpeg.MediaFiles.streams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.encoder.RawVideoEncoder;
import com.alraro.lollicam.media.MediaIndex;
import com.alraro.lollicam.media.MediaManager;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.FileUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Saving a photo, a video and a GIF from the recorded clips, as the preview screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SavingAsyncTaskTest {

	/**
	 * The application, which is also the context given to the task and the singletons.
	 */
	private Application app;
	/**
	 * Entries added through MediaManager's listener; the assertions count on this list being empty
	 * before each test.
	 */
	private final List<MediaContentsModel> added = new ArrayList<>();
	/**
	 * Entries reported through MediaIndex's listener.
	 */
	private final List<MediaContentsModel> shown = new ArrayList<>();

	@BeforeClass
	public static void loadNativeLibrary() {
		// as MainActivity's LoadLibrariesTask does before anything is saved
		System.loadLibrary("lollicam");
	}

	@Before
	public void setUp() throws Exception {
		// Each class keeps its singleton in a static field named instance; nulling it lets
		// initialize install this test's listeners.
		for (Class<?> type : new Class<?>[] {MediaManager.class, MediaIndex.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		FileUtils.init(app);
		MediaManager.initialize(app, added::add);
		MediaIndex.initialize(app, shown::add);
	}

	private String save(LollicamVideoData data) {
		final String[] saved = {"not called"};
		// Runnable::run runs the background work synchronously on this thread instead of on a
		// pool.
		new SavingAsyncTask(app, path -> saved[0] = path).executeOnExecutor(Runnable::run, data);
		ShadowLooper.idleMainLooper();
		// "not called" tells a missing callback apart from a callback that delivered null.
		return saved[0];
	}

	private LollicamVideoData recording(LollicamVideoData.SaveType type, String outputPath, int clips) {
		LollicamVideoData data = new LollicamVideoData();
		for (int i = 0; i < clips; i++) {
			// Each clip names audio_i.mp3 in the files folder as its sound and gets a length of
			// 1000 ms, so two clips record 2000 ms.
			data.addClip(0, FileUtils.getFilesDir() + "/audio_" + i + ".mp3");
			data.updateLastClipDuration(1000);
		}
		data.setSaveType(type);
		data.setOutputPath(outputPath);
		return data;
	}

	/**
	 * The retriever reports these values for the path, since it cannot decode the file.
	 */
	private static void registerSize(String path, int width, int height) {
		DataSource source = DataSource.toDataSource(path);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
	}

	@Test
	public void photoIsMovedIntoTheAlbumAndRegistered() throws Exception {
		// The captured photo the task looks for in the files folder.
		File capture = new File(FileUtils.getFilesDir(), "picFile0.jpg");
		try (FileOutputStream out = new FileOutputStream(capture)) {
			Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		LollicamVideoData data = new LollicamVideoData();
		data.setSaveType(LollicamVideoData.SaveType.IMAGE);
		data.setTempPath(FileUtils.getAlbumDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg");

		assertEquals(data.getTempPath(), save(data));
		assertTrue(new File(data.getTempPath()).exists());
		// The capture is moved, not copied: it is gone from the files folder.
		assertFalse(capture.exists());
		assertEquals(1, added.size());
		assertEquals(720 + "x" + 960, added.get(0).getWidth() + "x" + added.get(0).getHeight());
		assertTrue(new File(added.get(0).getThumbnailPath()).exists());
	}

	@Test
	public void photoWithAWatermarkDiffersFromThePlainOne() throws Exception {
		File mark = new File(FileUtils.getFilesDir(), "watermark_1.png");
		try (FileOutputStream out = new FileOutputStream(mark)) {
			Bitmap white = Bitmap.createBitmap(160, 40, Bitmap.Config.ARGB_8888);
			white.eraseColor(Color.WHITE);
			white.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The same blank capture is saved twice, the second time with the watermark, so any
		// difference in bytes comes from the watermark.
		byte[][] photos = new byte[2][];
		for (int i = 0; i < 2; i++) {
			try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getFilesDir(), "picFile0.jpg"))) {
				Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			LollicamVideoData data = new LollicamVideoData();
			data.setSaveType(LollicamVideoData.SaveType.IMAGE);
			data.setTempPath(FileUtils.getAlbumDir() + "/photo_" + i + ".jpg");
			// the second as the photo preview leaves it with a sticker on and watermark files present
			data.setCaption(i == 0 ? null : mark.getPath());
			assertEquals(data.getTempPath(), save(data));
			photos[i] = Files.readAllBytes(new File(data.getTempPath()).toPath());
		}
		assertFalse(Arrays.equals(photos[0], photos[1]));
	}

	@Test
	public void videoOfTwoClipsIsJoinedAndSpedUpWithItsSound() throws Exception {
		// The high-quality preference is set explicitly, since another test in this class changes
		// it.
		AppPreferences.getInstance(app).setHighVideoQuality(true);
		for (int i = 0; i < 2; i++) {
			// the encoder's picture, and the microphone's sound where the clip names it
			clip(new File(FileUtils.getFilesDir(), "encoded_video_" + i + ".mp4"), 1, 160, 120, false);
			microphone(new File(FileUtils.getFilesDir(), "audio_" + i + ".mp3"), 1);
		}
		String output = FileUtils.getAlbumDir() + "/video_" + FileUtils.getTimestamp() + ".mp4";
		LollicamVideoData data = recording(LollicamVideoData.SaveType.VIDEO, output, 2);
		data.setSpeed(2.0f);
		data.setAudioEnabled(true);
		registerSize(output, 160, 120);

		assertEquals(output, save(data));
		// Two 1 s clips give 2 s of recording, and speed 2.0 halves that to about 1 s, within
		// 0.15.
		assertEquals(1.0, duration(new File(output)), 0.15);
		assertEquals("video,audio", streams(new File(output)));
		assertEquals(1, added.size());
		assertEquals("video/mp4", added.get(0).getMimeType());
		// The registered duration is the recorded 2000 ms, not the sped-up length of the file.
		assertEquals(2000, added.get(0).getDuration());
		assertEquals(160, added.get(0).getWidth());
		assertTrue(new File(added.get(0).getThumbnailPath()).exists());
	}

	@Test
	public void gifIsMadeFromTheRawClips() throws Exception {
		for (int i = 0; i < 2; i++) {
			// the recorder's frame index of a clip: 12 frames 42 ms apart
			RawVideoEncoder encoder = new RawVideoEncoder(i, FileUtils.getFilesDir() + "/video_" + i + ".bin");
			encoder.start(160, 120, 0);
			for (int frame = 0; frame < 12; frame++) {
				encoder.encode(0, 42);
			}
			encoder.close();
			// close finishes asynchronously, and the task must not read the index until the
			// encoder reports CLOSED.
			while (encoder.getState() != RawVideoEncoder.ENCODER_STATE.CLOSED) {
				Thread.sleep(10);
			}
		}
		String output = FileUtils.getAlbumDir() + "/video_" + FileUtils.getTimestamp() + ".mp4";
		String gif = output.replace(".mp4", ".gif");
		// The GIF's size is read from a thumbnail video named after it, for example video_T.gif
		// becomes video_T_thumb.mp4 in the thumbnails folder.
		registerSize(FileUtils.getThumbnailsDir(app) + "/" + new File(gif).getName().replace(".gif", "_thumb.mp4"), 160, 120);

		assertEquals(gif, save(recording(LollicamVideoData.SaveType.GIF, output, 2)));
		assertEquals("160x120", size(new File(gif)));
		assertEquals(1.0, duration(new File(gif)), 0.15);
		assertEquals(1, added.size());
		assertEquals("image/gif", added.get(0).getMimeType());
		assertEquals(160, added.get(0).getWidth());
		assertTrue(new File(added.get(0).getThumbnailPath()).exists());
	}

	@Test
	public void videoWhoseClipFileIsMissingIsNotSaved() {
		AppPreferences.getInstance(app).setHighVideoQuality(false);
		String output = FileUtils.getAlbumDir() + "/video_" + FileUtils.getTimestamp() + ".mp4";

		// No encoded_video_0.mp4 was created, so the task delivers null instead of a path.
		assertNull(save(recording(LollicamVideoData.SaveType.VIDEO, output, 1)));
		AppPreferences.getInstance(app).setHighVideoQuality(true);
		assertFalse(new File(output).exists());
		assertTrue(added.isEmpty());
	}
}
