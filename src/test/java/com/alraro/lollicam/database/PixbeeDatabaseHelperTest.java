/*
 * Checks the album's media rows in PixbeeDatabaseHelper. The test empties the shared database
 * first, then inserts three rows through a helper that fills them as the app does. Listing drops
 * one storage type and orders the rest with the newest creation time first, and deleting a listed
 * row removes it.
 */
package com.alraro.lollicam.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alraro.lollicam.models.MediaContentsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/** The album's media rows. */
@RunWith(RobolectricTestRunner.class)
public class PixbeeDatabaseHelperTest {

	/** Filled as MediaManager fills a saved picture or video. */
	private MediaContentsModel media(String name, String mimeType, long createdAt, int storageType) {
		MediaContentsModel model = new MediaContentsModel();
		// The mime type goes in through setLocalPath and comes back from getMimeType. The name set
		// as the remote path comes back from getFileName, and the file path comes back from
		// getPath.
		model.setLocalPath(mimeType);
		model.setFilePath("/album/" + name);
		model.setRemotePath(name);
		model.setCreatedAt(new Date(createdAt));
		model.setWidth(720);
		model.setHeight(1280);
		model.setDuration(3000);
		model.storageType = storageType;
		return model;
	}

	@Test
	public void mediaRowsAreListedNewestFirstAndDeletedByFileName() {
		Context context = RuntimeEnvironment.getApplication();
		PixbeeDatabaseHelper db = PixbeeDatabaseHelper.getInstance(context);
		// The helper is a singleton over one database, so rows from earlier tests are removed
		// before anything is counted.
		for (MediaContentsModel old : db.getAllContents()) {
			db.deleteContents(old);
		}
		db.insertContents(media("a.jpg", "image/jpeg", 1000000000000L, 0));
		db.insertContents(media("b.mp4", "video/mp4", 1500000000000L, 0));
		// rows whose storage type is 3 are not listed
		db.insertContents(media("c.gif", "image/gif", 1600000000000L, 3));

		List<MediaContentsModel> all = db.getAllContents();
		assertEquals(2, all.size());
		// b.mp4 was created at 1500000000000 ms, after a.jpg at 1000000000000 ms, so it comes
		// first.
		assertEquals("b.mp4", all.get(0).getFileName());
		assertEquals("video/mp4", all.get(0).getMimeType());
		assertEquals("/album/b.mp4", all.get(0).getPath());
		assertEquals(1280, all.get(0).getHeight());
		assertEquals("a.jpg", all.get(1).getFileName());
		assertEquals(2, db.getContentsPaths().size());

		// Deleting the older row leaves only b.mp4.
		db.deleteContents(all.get(1));
		all = db.getAllContents();
		assertEquals(1, all.size());
		assertEquals("b.mp4", all.get(0).getFileName());
	}
}
