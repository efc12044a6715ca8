package com.alraro.lollicam.media;

import android.content.Context;

import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.MediaContentsModel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide index of the album media whose thumbnail has been made. Each path added is looked
 * up in the media database and the listener is shown the stored item, so the album can refresh
 * that entry. Like MediaManager, initialize keeps the first context and replaces the listener;
 * getInstance returns null before initialize.
 */
public class MediaIndex {

	private static final String TAG				= "MediaIndex";
	private static MediaIndex instance			= null;
	private static Context context				= null;
	private static MediaSessionListener listener	= null;

	private final Set<String> indexedPaths		= new LinkedHashSet<>();

	public interface MediaSessionListener {

		/**
		 * Called on the thread that added the path.
		 */
		void showMediaItem(MediaContentsModel contentsModel);
	}

	private MediaIndex() {
	}

	public static MediaIndex initialize(Context appContext, MediaSessionListener sessionListener) {

		if (instance == null) {
			instance = new MediaIndex();
			context = appContext;
		}

		listener = sessionListener;
		return instance;
	}

	public static MediaIndex getInstance() {

		return instance;
	}

	/**
	 * Indexes one media file. A path with no database row is kept but not shown.
	 */
	public void add(String path) {

		if (path == null) {
			return;
		}

		synchronized (indexedPaths) {
			indexedPaths.add(path);
		}

		MediaContentsModel model = PixbeeDatabaseHelper.getInstance(context).getContentsByPath(path);
		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug(TAG, "add " + path + " " + (model != null));

		if (model != null && listener != null) {
			listener.showMediaItem(model);
		}
	}

	/**
	 * Indexes every path in the list, in order.
	 */
	public void registerPaths(List<String> paths) {

		for (String path : paths) {
			add(path);
		}
	}

	public boolean contains(String path) {

		synchronized (indexedPaths) {
			return indexedPaths.contains(path);
		}
	}
}
