/*
 * Picks an effect file from a folder under the images directory and plays it through one
 * MediaPlayerWrapper. setSource decides whether the source changed and records it, and prepare
 * must follow to load it. Because the wrapper has no listener, playback starts by itself once
 * preparation completes.
 */
package com.alraro.lollicam.media;

import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.FileUtils;

import java.io.IOException;

public class PlaybackController {

	private static String TAG									= "b";
	private String folder										= null;
	private String filePath										= null;
	private String fileName										= null;
	private int repeatCount										= -1;

	private MediaPlayerWrapper player									= new MediaPlayerWrapper();


	public PlaybackController() {	}

	public boolean setSource(String effectFolder, String imageName, String repeat) {

		// Returns false with no change when nothing is loaded and the name is empty, or when the
		// same name and folder are already set.
		if(fileName == null && imageName.isEmpty() || (fileName != null && fileName.equals(imageName) && folder.equals(effectFolder))) {
			return false;
		}

		if((fileName != null && imageName.isEmpty()) || (fileName != null && !fileName.equals(imageName))) {
			stop();
		}

		if (imageName.isEmpty()) {
			folder = null;
			filePath = null;
			fileName = null;
			repeatCount = -1;
			return false;
		}

		folder = effectFolder;
		filePath = FileUtils.getImagesDir() + effectFolder + System.getProperty("file.separator") + imageName;
		fileName = imageName;
		// Integer.valueOf throws NumberFormatException for a non-numeric repeat; a value of -1
		// later means loop forever.
		repeatCount = Integer.valueOf(repeat);

		return true;
	}

	public void prepare() {
		try {
			// Resets first, because the wrapper accepts a new data source only in IDLE.
			player.reset();
			player.setDataSource(filePath);
			player.setLooping(repeatCount == -1);
			player.prepare();
		} catch (IOException |  //setDataSource
				IllegalStateException |	//prepare
				IllegalArgumentException |//setDataSource
				SecurityException ex) { //setDataSource
			SLLog.logErrorWithTrace(TAG, "setDataSource failed.", ex);
		}
	}

	public void stop() {
	    player.stop();
	}

	public void pause() {
	    player.pause();
	}

	public void start() {
	    player.start();
	}

	public void release() {

	    player.release();
	}
}
