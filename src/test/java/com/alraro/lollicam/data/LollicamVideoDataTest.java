/*
 * Checks LollicamVideoData's clip bookkeeping. Each addClip starts a clip whose length is set
 * afterwards by updateLastClipDuration, and the total duration is the sum of the kept clips.
 * undoLastClip takes the last clip and its length off. The second test writes every setting and
 * two clips to a Parcel, reads them back through CREATOR, and checks that the copy still undoes
 * correctly.
 */
package com.alraro.lollicam.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.alraro.lollicam.LollicamConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LollicamVideoDataTest {

	@Test
	public void clipsAddUpAndUndoTakesTheLastOff() {
		LollicamVideoData video = new LollicamVideoData();
		video.addClip(0, "/music/a.mp3");
		video.updateLastClipDuration(1500);
		video.addClip(0, "/music/a.mp3");
		video.updateLastClipDuration(800);
		// a recording stopped at once leaves no clip
		video.addClip(0, "/music/a.mp3");
		video.updateLastClipDuration(0);
		assertEquals(2, video.getClipCount());
		// 1500 + 800 = 2300. The zero-length third clip adds nothing and is not counted.
		assertEquals(2300, video.getTotalDuration());

		video.undoLastClip();
		assertEquals(1, video.getClipCount());
		assertEquals(1500, video.getTotalDuration());
		// The second undo empties the list and the third finds nothing to take, so count and total
		// stay at zero.
		video.undoLastClip();
		video.undoLastClip();
		assertEquals(0, video.getClipCount());
		assertEquals(0, video.getTotalDuration());
	}

	@Test
	public void parcelRoundTripKeepsSettingsAndClips() {
		LollicamVideoData video = new LollicamVideoData();
		video.setOutputPath("/album/v.mp4");
		video.setSpeed(2f);
		video.setAudioEnabled(true);
		video.setSaveType(LollicamVideoData.SaveType.GIF);
		video.setShutterMode(LollicamConstant.ShutterMode.MOVIE);
		video.setPreviewSize(720, 1280);
		video.addClip(300, "/music/a.mp3");
		video.updateLastClipDuration(1000);
		// An empty music path gives this clip an empty path list after the trip, not a list that
		// holds the empty string.
		video.addClip(0, "");
		video.updateLastClipDuration(400);

		Parcel parcel = Parcel.obtain();
		video.writeToParcel(parcel, 0);
		// This rewinds the parcel so createFromParcel reads from the first field written.
		parcel.setDataPosition(0);
		LollicamVideoData copy = LollicamVideoData.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals("/album/v.mp4", copy.getOutputPath());
		assertEquals(2f, copy.getSpeed(), 0f);
		assertTrue(copy.isAudioEnabled());
		assertEquals(LollicamVideoData.SaveType.GIF, copy.getSaveType());
		assertEquals(LollicamConstant.ShutterMode.MOVIE, copy.getShutterMode());
		assertEquals(1280, copy.getPreviewHeight());
		assertEquals(2, copy.getClipCount());
		assertEquals(300, copy.getClips().get(0).getMusicStartTime());
		assertArrayEquals(new Object[] {"/music/a.mp3"}, copy.getClips().get(0).getMusicFilePaths().toArray());
		assertEquals(Collections.emptyList(), copy.getClips().get(1).getMusicFilePaths());

		// undo after the trip takes the right amount off
		assertEquals(1400, copy.getTotalDuration());
		copy.undoLastClip();
		// The total was 1000 + 400 = 1400, so removing the 400 ms clip leaves 1000.
		assertEquals(1000, copy.getTotalDuration());
	}
}
