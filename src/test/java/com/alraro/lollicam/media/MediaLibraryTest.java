/*
 * Saves JPEG and video files through MediaManager and checks each result three ways: the models
 * passed to its listener, the rows read back through PixbeeDatabaseHelper, and the file itself
 * (EXIF GPS tags, thumbnail size, media-scanner broadcasts). MediaIndex is checked through its own
 * listener: it should pass on only paths that have a database row. scanMediaFolder is expected to
 * add only album files missing from the database, and nothing when the album folder is absent.
 * setUp resets both singletons before initializing them, so each test's listeners receive that
 * test's events.
 */
package com.alraro.lollicam.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.ffmpeg.MediaFiles;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The media library: MediaManager writes thumbnails and rows, MediaIndex shows indexed media. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

	private Application app;
	/**
	 * Models MediaManager hands to its listener, in the order they are added.
	 */
	private final List<MediaContentsModel> added = new ArrayList<>();
	/**
	 * Models MediaIndex hands to its listener.
	 */
	private final List<MediaContentsModel> shown = new ArrayList<>();

	/** The singletons keep the first context for the process; each test gets its own application. */
	@Before
	public void setUp() throws Exception {
		for (Class<?> type : new Class<?>[] {MediaManager.class, MediaIndex.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		// FileUtils is initialized before getAlbumDir is used by photo() and the tests.
		FileUtils.init(app);
		MediaManager.initialize(app, added::add);
		MediaIndex.initialize(app, shown::add);
	}

	/**
	 * Writes a blank ARGB bitmap of the given size as a quality-90 JPEG into the album folder and
	 * returns its path.
	 */
	static String photo(String name, int width, int height) throws Exception {
		File file = new File(FileUtils.getAlbumDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	@Test
	public void savedPicturesGetThumbnailRowGpsAndScannerBroadcast() throws Exception {
		// Location use is on for both saves and turned off again once they are done.
		AppPreferences.getInstance(app).setUseLocation(true);
		String wide = photo("photo_1.jpg", 640, 480);
		String tall = photo("photo_2.jpg", 480, 640);
		MediaManager.getInstance().onPictureSaved(wide, new double[] {37.5665, 126.978});
		// Southern and western coordinates, so the EXIF reference tags checked below must be S and
		// W.
		MediaManager.getInstance().onPictureSaved(tall, new double[] {-33.8688, -151.2093});
		AppPreferences.getInstance(app).setUseLocation(false);

		assertEquals(2, added.size());
		assertEquals("image/jpeg", added.get(0).getMimeType());
		assertEquals(640, added.get(0).getWidth());
		// The tall photo is 480 by 640, so its height is 640.
		assertEquals(640, added.get(1).getHeight());
		// thumbnails are 240 wide, keeping the ratio
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Decodes only the size, and the same options are reused, so the second decode overwrites
		// outWidth and outHeight.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(added.get(0).getThumbnailPath(), bounds);
		// Scaling 640x480 to width 240 is a factor of 0.375, giving a height of 180; 480x640 at
		// factor 0.5 gives 320.
		assertEquals(240 + "x" + 180, bounds.outWidth + "x" + bounds.outHeight);
		BitmapFactory.decodeFile(added.get(1).getThumbnailPath(), bounds);
		assertEquals(240 + "x" + 320, bounds.outWidth + "x" + bounds.outHeight);

		// The row read back by path must carry the same size and type as the listener's model.
		MediaContentsModel row = PixbeeDatabaseHelper.getInstance(app).getContentsByPath(tall);
		assertEquals(480 + "x" + 640 + " image/jpeg", row.getWidth() + "x" + row.getHeight() + " " + row.getMimeType());
		assertEquals(-33.8688, added.get(1).getLatitude(), 1e-6);
		assertEquals("S", new ExifInterface(tall).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		assertEquals("W", new ExifInterface(tall).getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
		assertTrue(MediaManager.getInstance().hasPendingUpdate());

		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// One scanner broadcast per picture, in the order they were saved.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
		assertEquals(Uri.fromFile(new File(wide)), broadcasts.get(0).getData());
		assertEquals(Uri.fromFile(new File(tall)), broadcasts.get(1).getData());
	}

	@Test
	public void savedVideoIsShownByTheIndexAndFailedSavesAreNot() throws Exception {
		String video = new File(FileUtils.getAlbumDir(), "video_1.mp4").getPath();
		// The video file itself is never written; the height 1280 and duration 3000 passed here
		// are read back from the index below.
		MediaManager.getInstance().onVideoSaved(1, video, video + "thumb.jpg", 720, 1280, 3000);
		// a failed save (negative type) writes nothing
		MediaManager.getInstance().onVideoSaved(-1, video + ".failed", null, 0, 0, 0);
		assertEquals(1, added.size());
		assertEquals("video/mp4", added.get(0).getMimeType());

		// Both paths are offered, but only the one with a saved row reaches the shown list.
		MediaIndex.getInstance().add(video);
		MediaIndex.getInstance().add(video + ".failed");
		assertTrue(MediaIndex.getInstance().contains(video));
		assertEquals(1, shown.size());
		assertEquals(video, shown.get(0).getPath());
		assertEquals(3000, shown.get(0).getDuration());
		assertEquals(1280, shown.get(0).getHeight());
		// No row was written for the failed save.
		assertNull(PixbeeDatabaseHelper.getInstance(app).getContentsByPath(video + ".failed"));
	}

	@Test
	public void scanMediaFolderAddsOnlyFilesMissingFromTheDatabase() throws Exception {
		String known = photo("photo_known.jpg", 320, 240);
		// The known photo is saved first so it already has a row; clearing added leaves only the
		// scan's additions.
		MediaManager.getInstance().onPictureSaved(known, null);
		added.clear();
		String found = photo("photo_found.jpg", 320, 240);
		File clip = MediaFiles.clip(new File(FileUtils.getAlbumDir(), "video_found.mp4"), 1, 160, 120, false);
		// Robolectric's metadata retriever has no data for the clip, so its width, height and
		// duration are registered for its path, and the scan reads them into the row.
		DataSource source = DataSource.toDataSource(clip.getPath());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");

		MediaManager.getInstance().scanMediaFolder();

		// Two additions, the found photo and the clip, while the known photo is skipped.
		assertEquals(2, added.size());
		List<String> paths = new ArrayList<>();
		for (MediaContentsModel model : added) {
			paths.add(model.getPath());
			// Each added model's thumbnail file exists on disk.
			assertTrue(new File(model.getThumbnailPath()).exists());
		}
		assertTrue(paths.contains(found));
		assertFalse(paths.contains(known));
		MediaContentsModel video = PixbeeDatabaseHelper.getInstance(app).getContentsByPath(clip.getPath());
		assertNotNull(video);
		assertEquals(160 + "x" + 120 + " " + 1000, video.getWidth() + "x" + video.getHeight() + " " + video.getDuration());
	}

	@Test
	public void scanWithoutAlbumFolderAddsNothing() throws Exception {
		FileUtils.deleteDir(FileUtils.getAlbumDir(), true);
		assertFalse(new File(FileUtils.getAlbumDir()).exists());
		// Row count before the scan, to show the scan adds none.
		int rows = PixbeeDatabaseHelper.getInstance(app).getContentsPaths().size();

		MediaManager.getInstance().scanMediaFolder();

		assertTrue(added.isEmpty());
		assertEquals(rows, PixbeeDatabaseHelper.getInstance(app).getContentsPaths().size());
	}
}
