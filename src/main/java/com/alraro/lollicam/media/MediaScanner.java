package com.alraro.lollicam.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.util.List;

/**
 * Announces added, changed or deleted media files to the system media store. A path whose file is
 * gone is dropped from the store by the scan. utils/MediaScannerHelper does the same for one File
 * through its own connection.
 */
public class MediaScanner implements MediaScannerConnection.OnScanCompletedListener {

	private static final String TAG		= "MediaScanner";
	private final Context context;

	public MediaScanner(Context context) {

		this.context = context.getApplicationContext();
	}

	public void scan(List<String> paths) {

		if (paths == null || paths.isEmpty()) {
			return;
		}

		// A null MIME type list lets the scanner infer each type from the extension.
		MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, this);
	}

	public void scanFile(String path) {

		if (path == null) {
			return;
		}

		MediaScannerConnection.scanFile(context, new String[] {path}, null, this);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {

		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug(TAG, "scanned " + path + " -> " + uri);
	}
}
