/*
 * Tests TextureVideoView against Robolectric's ShadowMediaPlayer: each test registers media info
 * or an opening failure for a file path, drives the view through its surface texture listener, and
 * checks which prepared or error events reach the view's listeners. setUp records every
 * MediaPlayer the view creates in players and makes each shadow throw on calls made in a wrong
 * state. The events list keeps listener calls in order, so one string comparison checks both which
 * events came and how many. One test replaces the ThreadUtils.executor field to hold back worker
 * tasks, and tearDown sets it back to null after every test.
 */
package com.alraro.lollicam.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;

import com.alraro.lollicam.base.ThreadUtils;

import org.junit.After;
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

/** An album video in TextureVideoView on Robolectric's media player. */
@RunWith(RobolectricTestRunner.class)
public class TextureVideoViewTest {

    private Application app;
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The listener runs for each player created, so players.get(0) is the first player the
        // view opened.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // calls in a state MediaPlayer refuses throw, as on a device
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
    }

    @After
    public void tearDown() {
        ThreadUtils.executor = null;
    }

    /** The view opens its video once both the path and the texture are there. */
    private TextureVideoView open(String path) throws Exception {
        TextureVideoView view = new TextureVideoView(app);
        view.setOnPreparedListener(mp -> events.add("prepared"));
        // The lambda must yield a boolean, and the || keeps it true whatever add returns.
        view.setOnErrorListener((mp, what, extra) -> events.add("error " + what) || true);
        view.setVideoPath(path);
        view.start();
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        // the player is opened on a worker thread, then prepared on the main looper
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return view;
    }

    @Test
    public void playsPausesAndReleasesAVideo() throws Exception {
        String path = app.getFilesDir() + "/video_1.mp4";
        // MediaInfo(3000, 0) gives a 3000 ms duration and no preparation delay, which is where
        // getDuration's 3000 comes from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        TextureVideoView view = open(path);

        assertEquals("[prepared]", events.toString());
        assertTrue(view.isPlaying());
        assertTrue(players.get(0).isLooping());
        assertEquals(3000, view.getDuration());
        view.seekTo(1000);
        // The shadow finishes the seek on the main looper, so it is idled before pausing or the
        // position would not yet read 1000.
        ShadowLooper.idleMainLooper();
        view.pause();
        assertFalse(view.isPlaying());
        assertEquals(1000, view.getCurrentPosition());

        // Destroying the texture releases the player: the shadow ends in END and the view then
        // reports a duration of -1.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(-1, view.getDuration());
    }

    @Test
    public void secondVideoSetBeforeTheFirstOpensIsTheOnePlayed() throws Exception {
        String first = app.getFilesDir() + "/video_1.mp4";
        String second = app.getFilesDir() + "/video_2.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // the worker thread is slow: both openings wait for it
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected rather than run, so both setVideoPath calls queue their openings
        // before either one opens.
        ThreadUtils.executor = tasks::add;
        TextureVideoView view = new TextureVideoView(app);
        view.setOnPreparedListener(mp -> events.add("prepared"));
        view.setOnErrorListener((mp, what, extra) -> events.add("error " + what) || true);
        // Unlike open(), the texture is available first, so each setVideoPath starts an opening at
        // once.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        view.setVideoPath(first);
        view.setVideoPath(second);
        // Both queued openings run in order; the single prepared event and the 5000 ms duration
        // show that only the second video's opening took effect.
        for (Runnable task : tasks) {
            task.run();
        }
        ShadowLooper.idleMainLooper();

        assertEquals("[prepared]", events.toString());
        assertEquals(5000, view.getDuration());
    }

    @Test
    public void videoThatCannotBeOpenedReportsAnError() throws Exception {
        String path = app.getFilesDir() + "/missing.mp4";
        // setDataSource for this path throws the IOException, and the view turns it into
        // MEDIA_ERROR_UNKNOWN.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("no such file"));
        TextureVideoView view = open(path);

        assertEquals("[error " + MediaPlayer.MEDIA_ERROR_UNKNOWN + "]", events.toString());
        assertFalse(view.isPlaying());
    }
}
