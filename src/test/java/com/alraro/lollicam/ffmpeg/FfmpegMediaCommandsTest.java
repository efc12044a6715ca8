/*
 * Runs FfmpegMediaCommands on clips and tones that MediaFiles makes with the host's ffmpeg, then
 * measures each output with ffprobe through the same helper. Each test builds its inputs in a
 * fresh temporary folder and calls one or more commands, which return true on success. It checks
 * durations within a tolerance, the order of stream types or the frame size. In the join test each
 * command's output feeds the next, so a failure early in that chain also shows up in the steps
 * after it.
 */
package com.alraro.lollicam.ffmpeg;

import static com.alraro.lollicam.ffmpeg.MediaFiles.clip;
import static com.alraro.lollicam.ffmpeg.MediaFiles.duration;
import static com.alraro.lollicam.ffmpeg.MediaFiles.microphone;
import static com.alraro.lollicam.ffmpeg.MediaFiles.size;
import static com.alraro.lollicam.ffmpeg.MediaFiles.streams;
import static com.alraro.lollicam.ffmpeg.MediaFiles.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alraro.lollicam.utils.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/** Video editing: FfmpegMediaCommands' argument lists run through FfmpegExecutor on the ffmpeg resource. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegMediaCommandsTest {

	@Rule public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Built fresh in setUp for each test, after FileUtils has been initialized with the
	 * application context.
	 */
	private FfmpegMediaCommands ffmpeg;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		FileUtils.init(context);
		ffmpeg = new FfmpegMediaCommands(context, 0);
	}

	/**
	 * Names a file in this test's temporary folder without creating it; MediaFiles or the command
	 * under test writes it.
	 */
	private File file(String name) {
		return new File(dir.getRoot(), name);
	}

	@Test
	public void joinsClipsThenSplitsAndRemuxesTheirSound() throws Exception {
		File list = file("list.txt");
		// Each line follows ffmpeg's concat list syntax, file 'path', and names a 1-second 160x120
		// clip with sound.
		try (FileWriter writer = new FileWriter(list)) {
			writer.write("file '" + clip(file("a.mp4"), 1, 160, 120, true) + "'\n");
			writer.write("file '" + clip(file("b.mp4"), 1, 160, 120, true) + "'\n");
		}
		assertTrue(ffmpeg.concatCopy(list.getPath(), file("joined.mp4").getPath()));
		// Two 1-second clips joined give 2 s, within 0.1 s.
		assertEquals(2.0, duration(file("joined.mp4")), 0.1);

		// removeAudio and extractAudio both read joined.mp4 and keep one stream each;
		// muxAudioVideo then puts them back together with video first.
		assertTrue(ffmpeg.removeAudio(file("joined.mp4").getPath(), file("video.mp4").getPath()));
		assertTrue(ffmpeg.extractAudio(file("joined.mp4").getPath(), file("audio.mp4").getPath()));
		assertEquals("video", streams(file("video.mp4")));
		assertEquals("audio", streams(file("audio.mp4")));
		assertTrue(ffmpeg.muxAudioVideo(file("video.mp4").getPath(), file("audio.mp4").getPath(), file("muxed.mp4").getPath()));
		assertEquals("video,audio", streams(file("muxed.mp4")));

		// two music pieces of one clip are joined before they are laid under it
		assertTrue(ffmpeg.concatAudioFiles(Arrays.asList(tone(file("m1.mp3"), 1).getPath(), tone(file("m2.mp3"), 0.5).getPath()),
				file("music.mp3").getPath()));
		// The 1 s and 0.5 s tones joined last 1.5 s.
		assertEquals(1.5, duration(file("music.mp3")), 0.1);
	}

	@Test
	public void cutSegmentTakesMillisecondTimes() throws Exception {
		clip(file("clip.mp4"), 4, 160, 120, false);
		tone(file("music.mp3"), 5);
		// 3050 ms must reach ffmpeg as 3.050 s, not 3.5 s (the copied video ends on its next frame)
		assertTrue(ffmpeg.cutSegment(file("clip.mp4").getPath(), file("music.mp3").getPath(), file("cut.mp4").getPath(), 1000, 3050));
		// The length is checked against the last argument, 3050 ms, with 0.2 s of slack.
		assertEquals(3.05, duration(file("cut.mp4")), 0.2);
		// The clip was made silent, so the audio stream can only have come from music.mp3.
		assertEquals("video,audio", streams(file("cut.mp4")));
	}

	@Test
	public void speedRotationAndGifCommands() throws Exception {
		clip(file("clip.mp4"), 2, 160, 120, true);

		// 90 degrees turns the frame and swaps its sides; speed 2 halves the length
		assertTrue(ffmpeg.changeVideoSpeed(file("clip.mp4").getPath(), file("fast.mp4").getPath(), 2.0f, 90));
		// A 160x120 frame turned 90 degrees reads 120x160.
		assertEquals("120x160", size(file("fast.mp4")));
		// A 2-second clip at speed 2 lasts 1.0 s.
		assertEquals(1.0, duration(file("fast.mp4")), 0.15);
		// with its sound (the merger's path when sound is kept)
		assertTrue(ffmpeg.changeVideoSpeedRotate(file("clip.mp4").getPath(), file("fastsound.mp4").getPath(), 2.0f, 90));
		assertEquals("video,audio", streams(file("fastsound.mp4")));
		assertEquals(1.0, duration(file("fastsound.mp4")), 0.15);

		// tempo 3 is beyond atempo's range and is chained as 2.0 * 1.5
		assertTrue(ffmpeg.changeAudioTempo(file("clip.mp4").getPath(), file("tempo.mp4").getPath(), 3.0f));
		// Tempo 3 on a 2-second clip leaves 2/3 s, about 0.67 s.
		assertEquals(2.0 / 3, duration(file("tempo.mp4")), 0.1);

		assertTrue(ffmpeg.scaleAndSpeed(file("clip.mp4").getPath(), file("thumb.gif").getPath(), 160, 120, -1));
		// Asked for 160x120 from a 160x120 clip, the GIF comes out 320x240, twice each side.
		assertEquals("320x240", size(file("thumb.gif")));
		assertTrue(ffmpeg.extractFrames(file("clip.mp4").getPath(), file("clip.gif").getPath(), -1));
		// extractFrames keeps the source's 160x120 size.
		assertEquals("160x120", size(file("clip.gif")));
	}

	/**
	 * The 60-second timeout turns a command that never returns into a test failure.
	 */
	@Test(timeout = 60000)
	public void muxingOverAnEarlierFileReplacesIt() throws Exception {
		clip(file("clip.mp4"), 1, 160, 120, false);
		// The .mp3 name does not match its ADTS AAC content.
		microphone(file("audio_0.mp3"), 1);
		// a silent take already saved under the same name
		clip(file("out.mp4"), 1, 160, 120, false);
		assertTrue(ffmpeg.muxAudioVideo(file("clip.mp4").getPath(), file("audio_0.mp3").getPath(), file("out.mp4").getPath()));
		// The earlier out.mp4 had video only, so finding both streams shows it was replaced.
		assertEquals("video,audio", streams(file("out.mp4")));
	}

	@Test
	public void missingInputMakesTheCommandFail() throws Exception {
		// With no input file the command returns false and leaves no output behind.
		assertFalse(ffmpeg.removeAudio(file("missing.mp4").getPath(), file("out.mp4").getPath()));
		assertFalse(file("out.mp4").exists());
	}
}
