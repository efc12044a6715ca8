/*
 * Records newly captured or discovered media files in the app database and tells one listener
 * about each file. onPictureSaved handles JPEG stills: it writes GPS EXIF, asks the media scanner
 * to index the file, builds a 240-pixel-wide thumbnail and inserts a row. onVideoSaved inserts
 * rows for GIFs and MP4s whose thumbnails already exist. scanMediaFolder walks the album directory
 * and sends each unrecorded file through those same paths, using generateThumbnail for GIF and
 * MP4. The context is fixed by the first initialize call, and every insert raises pendingUpdate
 * until clearPendingUpdate.
 */
package com.alraro.lollicam.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.ffmpeg.FfmpegMediaCommands;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class MediaManager {

	private final String TAG					= "MediaManager";
	private static MediaListener listener		= null;
	private static MediaManager instance;
	private static Context context;
	/**
	 * Set whenever a media row is inserted; the album reads it to reload its list after a scan.
	 */
	private volatile boolean pendingUpdate		= false;

	public interface MediaListener {

		void onMediaAdded(final MediaContentsModel data);
	}

	private MediaManager() {
	}

	/**
	 * Only the first call creates the instance and stores its context. Later calls keep that
	 * context but replace the listener, so the latest caller's listener receives every
	 * onMediaAdded. getInstance returns null until this has run.
	 */
	public static MediaManager initialize(Context context1, MediaListener mediaListener) {

		if (instance == null) {
			instance = new MediaManager();
			context = context1;
		}

		listener = mediaListener;
		return instance;
	}

	public static MediaManager getInstance() {

		return instance;
	}

	public void onPictureSaved(String filePath, double [] location) {

		if (filePath != null) {
			if (SLConfig.isLoggingEnabled())
				SLLog.logInfo("file", "picture saved: path=" + filePath);
			final File file = new File(filePath);
			MediaMetadataManager mediaMetadataManager = new MediaMetadataManager(filePath);
			// GPS is written into the JPEG's EXIF before the scanner broadcast, so the scanned
			// file already carries the location.
			if (AppPreferences.getInstance(context).isUseLocation() && location != null) {
				mediaMetadataManager.setGpsLocation(location);
			}

			// insert the file into the mediastore
			try {
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}

			MediaContentsModel data = new MediaContentsModel();
			data.setRemotePath(file.getName());
			data.setLocalPath("image/jpeg");
			data.setFileSize(file.length());
			Date createdAt = new Date(file.lastModified());
			// File.lastModified returns 0 when the file is missing or unreadable, so the current
			// time is used instead.
			if (file.lastModified() == 0) {
				createdAt = new Date();
			}
			data.setCreatedAt(createdAt);
			if (AppPreferences.getInstance(context).isUseLocation() && location != null) {
				data.setLatitude(location[0]);
				data.setLongitude(location[1]);
			}
			data.setFilePath(filePath);
			// Width and height come from the EXIF width and length tags, which read as 0 when
			// absent, or are 540 by 540 when the EXIF could not be opened.
			data.setWidth(mediaMetadataManager.getMediaSize()[0]);
			data.setHeight(mediaMetadataManager.getMediaSize()[1]);
			data.setOrientation(0);
			mediaMetadataManager.release();

			// This pass reads only the dimensions, without allocating pixels, to choose a sample
			// size for the real decode.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);
			int width = opts.outWidth;
			int height = opts.outHeight;

			// Uses integer division per side, plus one: a 4000 by 3000 photo gives min(12, 9) + 1
			// = 10. An image under 320 on either side gives 1 and decodes at full size.
			int scale = (int) (Math.min(width / 320, height / 320)) + 1;
			opts.inSampleSize = scale;
			opts.inJustDecodeBounds = false;
			Bitmap resizeSource = BitmapFactory.decodeFile(filePath, opts);

			// The thumbnail is 240 wide and keeps the source aspect ratio: 4000 by 3000 gives 240
			// / 4000 = 0.06 and a height of 180. extractThumbnail then scales and center-crops the
			// decoded bitmap to that size.
			int w = 240;
			float scaleWidth = (float) w / width;
			int h = (int) (height * scaleWidth);
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(resizeSource, w, h);
			// Drops the last four characters as the extension, so IMG_1.jpg yields IMG_1_thumb.jpg
			// in the thumbnails directory.
			String baseName = file.getName().substring(0, file.getName().length() - 4);
			String thumbPath = FileUtils.getThumbnailsDir(context) + "/" + baseName + "_thumb.jpg";

			FileUtils.saveBitmapAsJpeg(thumbnail, thumbPath);

			if (resizeSource != null) {
				resizeSource.recycle();
			}

			if (thumbnail != null) {
				thumbnail.recycle();
			}

			data.setLocalFilePath(thumbPath);

			// pendingUpdate is raised only after the row exists, so a reader that sees it and
			// reloads finds the new entry. The listener then runs on the caller's thread with the
			// same model.
			PixbeeDatabaseHelper.getInstance(context).insertContents(data);
			pendingUpdate = true;

			if (listener != null) {
				listener.onMediaAdded(data);
			}
		} else {
			if (SLConfig.isLoggingEnabled())
				SLLog.logErrorMessage("file", "picture saved failed. ");
		}
	}

	// mediaType: 0 is a GIF, 1 is a movie, negative means the save failed
	public void onVideoSaved(int mediaType, String filePath, String thumbPath, int width, int height, long duration) {

		if (mediaType >= 0) {

			if (SLConfig.isLoggingEnabled())
				SLLog.logInfo("file", "video saved: path=" + filePath);
			File file = new File(filePath);

			final MediaContentsModel data = new MediaContentsModel();
			if (mediaType == 0) {
				data.setLocalPath("image/gif");
			} else {
				data.setLocalPath("video/mp4");
			}
			data.setFileSize(file.length());
			Date createdAt = new Date(file.lastModified());
			if (file.lastModified() == 0) {
				createdAt = new Date();
			}
			data.setCreatedAt(createdAt);
			data.setFilePath(filePath);
			data.setRemotePath(file.getName());
			data.setWidth(width);
			data.setHeight(height);
			data.setDuration(duration);
			data.setOrientation(0);
			data.setLocalFilePath(thumbPath);

			PixbeeDatabaseHelper.getInstance(context).insertContents(data);
			pendingUpdate = true;

			if (listener != null) {
				listener.onMediaAdded(data);
			}

			// Only movies are counted, in buckets by duration: up to 5000 is labelled 5, up to
			// 10000 is labelled 10, and anything longer is labelled 15. For example, 7200 goes to
			// 10.
			if (mediaType == 1) {

				//analytics
				if (duration <= 5000) {
					Analytics.sendEventWithLabel("MediaDuration", "MediaDuration", "5");
				} else if (duration <= 10000) {
					Analytics.sendEventWithLabel("MediaDuration", "MediaDuration", "10");
				} else {
					Analytics.sendEventWithLabel("MediaDuration", "MediaDuration", "15");
				}
			}
		} else {
			if (SLConfig.isLoggingEnabled())
				SLLog.logErrorMessage("file", "video save failed. " + "ERROR: " + mediaType);
		}
	}

	public boolean hasPendingUpdate() {

		return pendingUpdate;
	}

	public void clearPendingUpdate() {

		pendingUpdate = false;
	}

	public boolean isBusy() {

		return false;
	}

	/**
	 * Reads the size and, for video, the duration before releasing the metadata reader. The
	 * thumbnail name is the file name minus its last four characters plus thumb, so clip.mp4
	 * becomes clipthumb.jpg or clipthumb.gif.
	 */
	private void generateThumbnail(String path, boolean isGif, FfmpegMediaCommands ffmpeg) {

		MediaMetadataManager mediaMetadataManager = new MediaMetadataManager(path);
		int[] size = mediaMetadataManager.getMediaSize();
		long duration = 0;
		if (!isGif) {
			duration = mediaMetadataManager.getDuration();
		}
		mediaMetadataManager.release();

		if (!isGif) {
			// A video first tries a single-frame JPEG thumbnail; only this branch adds the path to
			// MediaIndex.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			if (bitmap != null) {
				File file = new File(path);
				String baseName = file.getName().substring(0, file.getName().length() - 4) + "thumb";
				String thumbPath = FileUtils.getThumbnailsDir(context) + "/" + baseName + ".jpg";
				// Any thumbnail left at that path by an earlier scan is deleted first, so the new
				// file replaces it.
				FileUtils.deleteFile(thumbPath);
				FileUtils.saveBitmapAsJpeg(bitmap, thumbPath);
				bitmap.recycle();

				getInstance().onVideoSaved(1, path, thumbPath, size[0], size[1], duration);

				MediaIndex.getInstance().add(path);
			} else {

				// When no frame can be extracted, ffmpeg makes a GIF preview from the video
				// instead, and the row is still stored as a movie.
				File file = new File(path);
				String baseName = file.getName().substring(0, file.getName().length() - 4) + "thumb";
				String thumbPath = FileUtils.getThumbnailsDir(context) + "/" + baseName + ".gif";
				FileUtils.deleteFile(thumbPath);
				ffmpeg.scaleAndSpeed(path, thumbPath, size[0], size[1], -1);
				getInstance().onVideoSaved(1, path, thumbPath, size[0], size[1], duration);
			}
		} else {

			File file = new File(path);
			String baseName = file.getName().substring(0, file.getName().length() - 4) + "thumb";
			String thumbPath = FileUtils.getThumbnailsDir(context) + "/" + baseName + ".gif";
			FileUtils.deleteFile(thumbPath);
			ffmpeg.scaleAndSpeed(path, thumbPath, size[0], size[1], -1);
			// GIFs are stored as type 0 with a duration of 0, since no duration is read for them.
			getInstance().onVideoSaved(0, path, thumbPath, size[0], size[1], 0);
		}
	}

	/**
	 * Compares the album directory with the paths already stored and inserts a row for each new
	 * file. A missing or unreadable directory, for which listFiles returns null, ends the scan.
	 */
	public void scanMediaFolder() {

		FfmpegMediaCommands ffmpeg = new FfmpegMediaCommands(context, 0);

		ArrayList<String> contentsPaths = PixbeeDatabaseHelper.getInstance(context).getContentsPaths();
		File[] files = new File(FileUtils.getAlbumDir()).listFiles();
		if (files == null) {
			return;
		}

		// Filtering happens only when both the database and the folder hold entries. With an empty
		// database every file is processed, and the loop below still skips directories.
		if (contentsPaths.size() != 0 && files.length != 0) {
			ArrayList<File> filteredFiles = new ArrayList<>();
			for (File file: files) {
				if (!file.isDirectory() && !contentsPaths.contains(file.getPath())) {
					filteredFiles.add(file);
				}
			}

			files = filteredFiles.toArray(new File[filteredFiles.size()]);
		}

		for (File file: files) {

			if (!file.isDirectory()) {
				// Generate a thumbnail for the file and insert it into the database
				String mimeType = FileUtils.getMimeType(file.getName());
				// Files that are not JPEG, GIF or MP4 are ignored. JPEGs found here get no
				// location, since none is known.
				if (mimeType.equals("image/jpeg")) {
					onPictureSaved(file.getPath(), null);
				} else if (mimeType.equals("image/gif")) {
					generateThumbnail(file.getPath(), true, ffmpeg);
				} else if (mimeType.equals("video/mp4")) {
					generateThumbnail(file.getPath(), false, ffmpeg);
				}
			}
		}
	}
}
