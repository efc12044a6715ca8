package com.alraro.lollicam.media;

import android.media.MediaRecorder;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.IOException;

public class RecordingSession {

	private final String TAG							= getClass().getCanonicalName();

	private final int formatId							= 6;
	private final int sourceId							= 1;
	private final int encoderId							= 3;
	private MediaRecorder recorder						= null;
	private Object lock									= new Object();
	private boolean finished							= false;

	/**
	 * Records the microphone into path (AAC in ADTS) until stopRecording. A recorder that fails to
	 * set up or start is logged and left for stopRecording to release.
	 */
	public void startRecording(String path) {
		synchronized (lock) {
			recorder = new MediaRecorder();
			try {
				recorder.setAudioSource(sourceId);
				recorder.setOutputFormat(formatId);
				recorder.setAudioEncoder(encoderId);
				recorder.setOutputFile(path);
				recorder.prepare();
				recorder.start();
			} catch (IOException | RuntimeException startException) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logErrorMessage(TAG, "Starting recorder fails.\n" + startException);
			}
		}
	}

	/**
	 * Returns false only when MediaRecorder.stop throws, as it does when no valid data was
	 * recorded; the recorder is released either way. After markFinished it returns true and
	 * releases any recorder without stopping it; with no recorder it returns true.
	 */
	public boolean stopRecording() {
		synchronized (lock) {
			if (SLConfig.isLoggingEnabled())
				SLLog.logDebug(TAG, "stopRecording");

			boolean stopSignal = true;
			if (recorder != null) {
				try {
					if (!finished)
						recorder.stop();
				} catch (RuntimeException stopException) {
					if (SLConfig.isLoggingEnabled())
						SLLog.logErrorMessage(TAG, "Stopping recorder fails.\n" + stopException);
					stopSignal = false;
				} finally {
					recorder.release();
					recorder = null;
				}
			}

			return stopSignal;
		}
	}

	public void markFinished() {
		finished = true;
	}
}
