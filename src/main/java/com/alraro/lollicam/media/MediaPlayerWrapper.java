/*
 * Wraps a MediaPlayer and mirrors its state machine in state. Each control call first checks that
 * the current state allows it and otherwise returns without touching the player, rather than
 * letting MediaPlayer throw. Preparation is asynchronous: prepare moves to PREPARING, and the
 * onPrepared callback moves to PREPARED, then hands off to the listener or, with none, starts
 * playback itself. After release the player is null and every method becomes a no-op.
 */
package com.alraro.lollicam.media;

import android.media.MediaPlayer;
import android.support.annotation.Nullable;

import com.alraro.lollicam.debug.SLLog;

import java.io.IOException;

public class MediaPlayerWrapper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
											MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener{


	@Nullable
	private MediaPlayer player = new MediaPlayer();
	public enum MP_STATES {
		MPS_IDLE,
		MPS_INITIALIZED,
		MPS_PREPARING,
		MPS_PREPARED,
		MPS_STARTED,
		MPS_STOPPED,
		MPS_PAUSED,
		MPS_PLAYBACK_COMPLETED,
		MPS_ERROR,
		MPS_END
	}
	public interface PlaybackListener {
		void onPrepared2(MediaPlayerWrapper player);
		void onCompletion2(MediaPlayerWrapper player);
		void onSeekComplete2(MediaPlayerWrapper player);
	}
	@Nullable
	private final PlaybackListener listener;
	private MP_STATES state;

	public MediaPlayerWrapper() {
		this(null);
	}
	public MediaPlayerWrapper(@Nullable PlaybackListener listener) {
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnErrorListener(this);
		state = MP_STATES.MPS_IDLE;
		this.listener = listener;
	}

	/**
	 * Valid only from IDLE; after an earlier source, reset must come first to return to IDLE.
	 */
	public void setDataSource(String filePath)
			throws IOException, IllegalStateException, IllegalArgumentException, SecurityException {
		if (player == null || !state.equals(MP_STATES.MPS_IDLE))
			return;

		player.setDataSource(filePath);
		state = MP_STATES.MPS_INITIALIZED;
	}

	public void prepare() throws IllegalStateException {
		// Accepts STOPPED too, so a stopped player can be prepared again without a reset.
		if (player == null || !(state.equals(MP_STATES.MPS_INITIALIZED)||state.equals(MP_STATES.MPS_STOPPED)))
			return;

		player.prepareAsync();
		state = MP_STATES.MPS_PREPARING;
	}

	public void start() throws IllegalStateException {
		if (player == null ||
				!(state.equals(MP_STATES.MPS_PREPARED)||state.equals(MP_STATES.MPS_STARTED)||state.equals(MP_STATES.MPS_PLAYBACK_COMPLETED)
				||state.equals(MP_STATES.MPS_PAUSED)))
			return;

		player.start();
		state = MP_STATES.MPS_STARTED;
	}

	public void pause() throws IllegalStateException {
		if (player == null || !(state.equals(MP_STATES.MPS_STARTED)||state.equals(MP_STATES.MPS_PAUSED)))
			return;

		player.pause();
		state = MP_STATES.MPS_PAUSED;
	}

	public void stop() throws IllegalStateException {
		// PREPARING is excluded, so stopping while asynchronous preparation is still running does
		// nothing.
		if (player == null || !(state.equals(MP_STATES.MPS_STARTED)||state.equals(MP_STATES.MPS_PREPARED)
				||state.equals(MP_STATES.MPS_STOPPED)||state.equals(MP_STATES.MPS_PLAYBACK_COMPLETED)
				||state.equals(MP_STATES.MPS_PAUSED)))
			return;

		player.stop();
		state = MP_STATES.MPS_STOPPED;
	}

	/**
	 * This is the way out of ERROR: reset returns the player to IDLE from any state except END.
	 */
	public void reset() {
		if (player == null || state.equals(MP_STATES.MPS_END))
			return;

		player.reset();
		state = MP_STATES.MPS_IDLE;
	}

	public void release() {
		if (player == null)
			return;

		player.release();
		player = null;
		state = MP_STATES.MPS_END;
	}

	public void setLooping(boolean looping) {
		if (player == null || state.equals(MP_STATES.MPS_ERROR))
			return;

		player.setLooping(looping);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		state = MP_STATES.MPS_PREPARED;
		if (listener != null)
			listener.onPrepared2(this);
		else
			start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		state = MP_STATES.MPS_PLAYBACK_COMPLETED;
		if (listener != null)
			listener.onCompletion2(this);
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		if (listener != null)
			listener.onSeekComplete2(this);
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
	 * state stays ERROR until reset.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
		state = MP_STATES.MPS_ERROR;
		SLLog.logDebug(getClass().getSimpleName(), "Error occurred. - " + i);
		return true;
	}
}
