/*
 * Checks that a clip list written as a JsonArgs array of per-clip JSON strings parses back field
 * by field through JsonBuilder, and how JsonArgs and JsonBuilder handle raw array text and text
 * that is not valid JSON.
 */
package com.alraro.lollicam.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.MediaClipData;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonArgsTest {

	@Test
	public void clipListWrittenAsJsonReadsBack() throws Exception {
		LollicamVideoData video = new LollicamVideoData();
		// The first clip gets a music start of 250 and a path, and the second an empty path; the
		// assertions below expect MusicFileSize 1 and 0 for them.
		video.addClip(250, "/music/a.mp3");
		video.updateLastClipDuration(1500);
		video.addClip(0, "");
		video.updateLastClipDuration(700);

		// as AppPreferences stores the clip list
		JsonArgs args = new JsonArgs();
		for (MediaClipData clip : video.getClips()) {
			args.add(MediaClipData.toJson(clip));
		}

		// Reparsing the text from toString means the assertions cover both writing and reading the
		// list.
		JsonArgs read = new JsonArgs(args.toString());
		JsonBuilder first = new JsonBuilder(read.getArg(0));
		assertEquals(1500, first.getInt("ClipTime"));
		assertEquals(250, first.getInt("MusicStartTime"));
		assertEquals(1, first.getInt("MusicFileSize"));
		assertEquals(0, new JsonBuilder(read.getArg(1)).getInt("MusicFileSize"));
		// Index 2 is past the two clips, and an empty string is expected rather than an exception.
		assertEquals("", read.getArg(2));
	}

	@Test
	public void pushArgumentsAndBadText() {
		assertEquals("Ann", new JsonArgs("[\"Ann\", 3]").getArg(0));
		// A number in the array comes back in its string form.
		assertEquals("3", new JsonArgs("[\"Ann\", 3]").getArg(1));
		// Text that is not a JSON array also yields an empty string instead of throwing.
		assertEquals("", new JsonArgs("Ann").getArg(0));
		try {
			new JsonBuilder("{\"count\": ").getInt("count");
			fail();
		} catch (JSONException expected) {
		}
	}
}
