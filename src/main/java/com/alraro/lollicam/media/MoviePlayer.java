package com.alraro.lollicam.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the video track of a movie file onto a Surface, frame by frame, on the caller's
 * thread. The RenderCallback paces the frames (preRender runs before a frame is released to the
 * surface) and hears about each rendered frame and each loop restart. PlayTask runs a player on
 * a thread of its own.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MoviePlayer {

	private static final String TAG = "MoviePlayer";

	private static final int TIMEOUT_USEC = 10000;

	/**
	 * Called on the player thread around every rendered frame.
	 */
	public interface RenderCallback {
		/**
		 * Before the frame with this time stamp is rendered. May block to pace playback.
		 */
		void preRender(long presentationTimeUsec, int position, MoviePlayer moviePlayer);

		/**
		 * After the frame was sent to the surface.
		 */
		void postRender(Surface surface, int position);

		/**
		 * The movie starts over from its first frame.
		 */
		void loopReset();
	}

	public interface PlaybackCallback {
		void playbackStopped();
	}

	private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private final File sourceFile;
	private final Surface outputSurface;
	private final int position;
	private final RenderCallback renderCallback;
	private volatile boolean isStopRequested;
	private volatile boolean endOfStream;
	private boolean loop;
	private int videoWidth;
	private int videoHeight;

	/**
	 * Reads the video size from the file, so the caller knows it before playback.
	 *
	 * @param position the player's slot, handed back to the callback
	 */
	public MoviePlayer(File sourceFile, Surface outputSurface, int position, RenderCallback renderCallback)
			throws IOException {
		this.sourceFile = sourceFile;
		this.outputSurface = outputSurface;
		this.position = position;
		this.renderCallback = renderCallback;

		MediaExtractor extractor = null;
		try {
			extractor = new MediaExtractor();
			extractor.setDataSource(sourceFile.toString());
			int trackIndex = selectTrack(extractor);
			if (trackIndex < 0) {
				throw new IOException("No video track found in " + sourceFile);
			}
			extractor.selectTrack(trackIndex);

			MediaFormat format = extractor.getTrackFormat(trackIndex);
			videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
			videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug(TAG, "Video size is " + videoWidth + "x" + videoHeight);
			}
		} finally {
			if (extractor != null) {
				extractor.release();
			}
		}
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setLoopMode(boolean loopMode) {
		loop = loopMode;
	}

	/**
	 * Asks the player to stop; it stops after the frame it is working on.
	 */
	public void requestStop() {
		isStopRequested = true;
	}

	/**
	 * True once the last frame has been decoded and the player is not going to loop.
	 */
	public boolean isEndOfStream() {
		return endOfStream;
	}

	/**
	 * Decodes the whole movie onto the surface, looping if asked, until the end or a stop
	 * request. Blocks the calling thread.
	 */
	public void play() throws IOException {
		MediaExtractor extractor = null;
		MediaCodec decoder = null;

		// The file may have been deleted since the constructor ran.
		if (!sourceFile.canRead()) {
			throw new FileNotFoundException("Unable to read " + sourceFile);
		}

		try {
			extractor = new MediaExtractor();
			extractor.setDataSource(sourceFile.toString());
			int trackIndex = selectTrack(extractor);
			if (trackIndex < 0) {
				throw new RuntimeException("No video track found in " + sourceFile);
			}
			extractor.selectTrack(trackIndex);

			MediaFormat format = extractor.getTrackFormat(trackIndex);

			String mime = format.getString(MediaFormat.KEY_MIME);
			decoder = MediaCodec.createDecoderByType(mime);
			decoder.configure(format, outputSurface, null, 0);
			decoder.start();

			doExtract(extractor, trackIndex, decoder);
		} finally {
			if (decoder != null) {
				try {
					decoder.stop();
				} catch (IllegalStateException e) {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logWarning(TAG, "decoder stop failed " + e);
					}
				}
				decoder.release();
			}
			if (extractor != null) {
				extractor.release();
			}
		}
	}

	/**
	 * Returns the first video track, or -1.
	 */
	private static int selectTrack(MediaExtractor extractor) {
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime != null && mime.startsWith("video/")) {
				return i;
			}
		}

		return -1;
	}

	private void doExtract(MediaExtractor extractor, int trackIndex, MediaCodec decoder) {
		ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
		int inputChunk = 0;

		boolean outputDone = false;
		boolean inputDone = false;
		endOfStream = false;
		while (!outputDone) {
			if (isStopRequested) {
				if (SLConfig.isLoggingEnabled()) {
					SLLog.logDebug(TAG, "Stop requested " + position);
				}
				return;
			}

			// Feed more data to the decoder.
			if (!inputDone) {
				int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
				if (inputBufIndex >= 0) {
					ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
					int chunkSize = extractor.readSampleData(inputBuf, 0);
					if (chunkSize < 0) {
						// End of stream: send an empty frame with the EOS flag set.
						decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
					} else {
						if (extractor.getSampleTrackIndex() != trackIndex) {
							if (SLConfig.isLoggingEnabled()) {
								SLLog.logWarning(TAG, "WEIRD: got sample from track " +
										extractor.getSampleTrackIndex() + ", expected " + trackIndex);
							}
						}
						long presentationTimeUs = extractor.getSampleTime();
						decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
								presentationTimeUs, 0 /*flags*/);
						inputChunk++;
						extractor.advance();
					}
				}
			}

			if (!outputDone) {
				int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
				if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet
				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// not important for us, since we're using Surface
				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat newFormat = decoder.getOutputFormat();
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logDebug(TAG, "decoder output format changed: " + newFormat);
					}
				} else if (decoderStatus < 0) {
					throw new RuntimeException(
							"unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
				} else {
					boolean doLoop = false;
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						if (loop) {
							doLoop = true;
						} else {
							outputDone = true;
							endOfStream = true;
						}
					}

					boolean doRender = (bufferInfo.size != 0);

					// The callback may sleep here to hold the frame until it is due.
					if (doRender && renderCallback != null) {
						renderCallback.preRender(bufferInfo.presentationTimeUs, position, this);
					}
					decoder.releaseOutputBuffer(decoderStatus, doRender);
					if (doRender && renderCallback != null) {
						renderCallback.postRender(outputSurface, position);
					}

					if (doLoop) {
						extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
						inputDone = false;
						decoder.flush();    // reset decoder state
						if (renderCallback != null) {
							renderCallback.loopReset();
						}
					}
				}
			}
		}
		if (SLConfig.isLoggingEnabled()) {
			SLLog.logDebug(TAG, "played " + inputChunk + " chunks " + position);
		}
	}

	/**
	 * Plays a movie on a thread of its own.
	 */
	public static class PlayTask implements Runnable {
		private final MoviePlayer player;
		private final PlaybackCallback callback;
		private boolean doLoop;
		private Thread thread;

		public PlayTask(MoviePlayer player, PlaybackCallback callback) {
			this.player = player;
			this.callback = callback;
		}

		public void setLooping(boolean loopMode) {
			doLoop = loopMode;
		}

		/**
		 * Starts playback on a new thread and returns at once.
		 */
		public void play() {
			player.setLoopMode(doLoop);
			thread = new Thread(this, "MoviePlayer");
			thread.start();
		}

		/**
		 * Asks the player to stop and returns without waiting.
		 */
		public void stop() {
			player.requestStop();
		}

		@Override
		public void run() {
			try {
				player.play();
			} catch (IOException | RuntimeException e) {
				if (SLConfig.isLoggingEnabled()) {
					SLLog.logErrorWithTrace(TAG, "movie playback failed", e);
				}
			} finally {
				if (callback != null) {
					callback.playbackStopped();
				}
			}
		}
	}
}
