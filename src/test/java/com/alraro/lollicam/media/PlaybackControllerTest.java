package com.alraro.lollicam.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.IDLE;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;

import android.media.MediaPlayer;

import com.alraro.lollicam.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** An effect's background music: PlaybackController over MediaPlayerWrapper on Robolectric's media player. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {

	/**
	 * Filled by the create listener in the order players are built, so index 0 is the player the
	 * controller's constructor made.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// FileUtils must be initialised before music() builds paths from its images folder.
		FileUtils.init(RuntimeEnvironment.getApplication());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * The same path the controller should build from an item folder and a file name, for example
	 * images dir + "item1/song.mp3".
	 */
	private static DataSource music(String folder, String name) {
		return DataSource.toDataSource(FileUtils.getImagesDir() + folder + "/" + name);
	}

	@Test
	public void playsLoopsAndSwitchesTheEffectsMusic() {
		// Gives the shadow player a fake file 5000 ms long, so that setDataSource and prepare
		// succeed for this path.
		ShadowMediaPlayer.addMediaInfo(music("item1", "song.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(music("item2", "beat.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		PlaybackController controller = new PlaybackController();
		MediaPlayer mediaPlayer = players.get(0);
		ShadowMediaPlayer player = shadowOf(mediaPlayer);

		assertTrue(controller.setSource("item1", "song.mp3", "-1"));
		// The same folder, file and repeat value a second time returns false, so an unchanged
		// source counts as no change.
		assertFalse(controller.setSource("item1", "song.mp3", "-1"));
		controller.prepare();
		ShadowLooper.idleMainLooper();
		// prepared with no listener: it starts by itself, repeating (-1)
		assertEquals(STARTED, player.getState());
		assertEquals(music("item1", "song.mp3"), player.getDataSource());
		// The repeat value "-1" shows up as looping, while "1" below plays once without looping.
		assertTrue(mediaPlayer.isLooping());
		controller.pause();
		assertEquals(PAUSED, player.getState());

		// another effect's music stops the first and plays once
		assertTrue(controller.setSource("item2", "beat.mp3", "1"));
		// Switching source stops the running player at once, before the next prepare is called.
		assertEquals(STOPPED, player.getState());
		controller.prepare();
		ShadowLooper.idleMainLooper();
		assertEquals(STARTED, player.getState());
		assertEquals(music("item2", "beat.mp3"), player.getDataSource());
		assertFalse(mediaPlayer.isLooping());

		// an effect without music clears the source
		assertFalse(controller.setSource("item2", "", "0"));
		assertEquals(STOPPED, player.getState());
		controller.release();
		assertEquals(END, player.getState());
	}

	@Test
	public void musicThatCannotBeOpenedIsNotPlayed() {
		// setDataSource on this path throws, so the player never leaves IDLE even though prepare
		// and start are called.
		ShadowMediaPlayer.addException(music("item3", "gone.mp3"), new IOException("no such file"));
		PlaybackController controller = new PlaybackController();

		assertTrue(controller.setSource("item3", "gone.mp3", "-1"));
		controller.prepare();
		controller.start();
		ShadowLooper.idleMainLooper();
		// start after a failed open leaves the player untouched instead of starting it.
		assertEquals(IDLE, shadowOf(players.get(0)).getState());
		controller.release();
	}
}
