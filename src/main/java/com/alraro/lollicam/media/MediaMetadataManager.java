/*
 * Opens a media file's metadata based on its path: JPEG paths get an EXIF reader, MP4 paths get a
 * MediaMetadataRetriever, and other paths get neither. Callers read the size, read the duration or
 * write GPS coordinates, then call release to free the retriever.
 */
package com.alraro.lollicam.media;

import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.IOException;
import java.util.Locale;

public class MediaMetadataManager {

	private final String TAG = MediaMetadataManager.class.getSimpleName();

	public enum MediaType {
		None, JPEG, MP4
	}

	private MediaMetadataRetriever retriever	= null;
	private ExifInterface exif					= null;
	private MediaType mediaType					= MediaType.None;


	public MediaMetadataManager(String filePath) {

		// The test looks for a substring anywhere in the lowercased whole path, not just the
		// extension, so any path containing jpg, jpeg or mp4 matches. A failed EXIF open leaves
		// the type as None.
		if (filePath.toLowerCase(Locale.US).contains("jpg") || filePath.toLowerCase(Locale.US).contains("jpeg")) {
			try {
				exif = new ExifInterface(filePath);
				mediaType = MediaType.JPEG;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (filePath.toLowerCase(Locale.US).contains("mp4")) {
			try {
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filePath);
			} catch (IllegalArgumentException ex) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logErrorMessage(TAG, "Path is invalid. - " + filePath);

				releaseRetriever();
				retriever = null;
			}

			// The type is set to MP4 even when setDataSource failed; the retriever is then null,
			// which getMediaSize checks.
			mediaType = MediaType.MP4;
		}
	}


	public void release() {
		if (retriever != null) {
			releaseRetriever();
		}
	}

	/**
	 * MediaMetadataRetriever.release declares IOException from API 29 on; a failed release is
	 * only logged.
	 */
	private void releaseRetriever() {
		try {
			retriever.release();
		} catch (IOException e) {
			if (SLConfig.isLoggingEnabled())
				SLLog.logWarning(TAG, "Releasing retriever failed. " + e);
		}
	}

	/**
	 * Falls back to 540 by 540 when no reader opened or the MP4 metadata is missing, because
	 * Integer.parseInt(null) throws NumberFormatException and lands in the catch. For a JPEG,
	 * absent EXIF tags give 0.
	 */
	public int[] getMediaSize() {

		int[] media_size = new int[2];
		media_size[0] = 540;
		media_size[1] = 540;

		if (mediaType == MediaType.MP4 && retriever != null) {

			try {
				String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				media_size[0] = Integer.parseInt(width);
				media_size[1] = Integer.parseInt(height);
			} catch (NumberFormatException ex) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logErrorWithTrace(TAG, "Fail to get media size.", ex);

				media_size[0] = 540;
				media_size[1] = 540;
			}
		} else if (mediaType == MediaType.JPEG && exif != null) {

			media_size[0] = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
			media_size[1] = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
		}

		return media_size;
	}

	public void setGpsLocation(double [] location) {

		// Writes only for a JPEG with an open EXIF reader and a two-element latitude and longitude
		// array; saveAttributes then rewrites the file in place. A coordinate of exactly 0 is
		// tagged S or W.
		if (exif != null && location != null && location.length == 2) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifCoordinate(location[0]));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location[0] > 0 ? "N" : "S");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifCoordinate(location[1]));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location[1] > 0 ? "E" : "W");

			try {
				exif.saveAttributes();
			} catch (IOException ex) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logWarning(TAG, "Saving gps is failed.");
			}
		}
	}

	/**
	 * Requires an MP4 whose retriever opened and that carries a duration; otherwise the call
	 * throws.
	 */
	public long getDuration() {

		return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
	}

	/**
	 * The sign is dropped here and carried by the reference tag instead. Location.convert gives
	 * degrees:minutes:seconds and the fractional seconds are cut off, so 12.5, which is 12 degrees
	 * and 30 minutes, ends as 12/1,30/1,0/1.
	 */
	private String toExifCoordinate(double c) {

		c = Math.abs(c);
		String value = Location.convert(c, Location.FORMAT_SECONDS);
		String[] parts = value.split(":");
		String[] items = parts[2].split("\\.");
		String seconds = items.length == 0 ? parts[2] : items[0];

		return parts[0] + "/1," + parts[1] + "/1," + seconds + "/1";
	}
}
