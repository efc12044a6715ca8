package com.alraro.lollicam.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alraro.lollicam.LollicamApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Analytics.init runs in the Application; the Firebase and Google Analytics stand-ins log each
 * event they are handed.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void eventGoesToFirebaseAndGoogleAnalytics() {
		Analytics.sendEventWithLabel("Preview", "Preview_Sound", "1");

		assertEquals("Logging event: Preview_Sound { Label=1 }", lastMessage("FA"));
		String hit = lastMessage("GAv4");
		assertTrue(hit, hit.contains("&ec=Preview") && hit.contains("&ea=Preview_Sound") && hit.contains("&el=1"));

		// no label: the hit leaves it out
		Analytics.sendEvent("Main", "Main_Ratio");
		assertTrue(!lastMessage("GAv4").contains("&el="));
	}

	@Test
	public void stickerDownloadIsTrackedWithMembership() {
		FirebaseEventTracker.getInstance(LollicamApplication.getInstance()).logStickerDownload("ID_42", true);
		String event = lastMessage("FA");
		assertTrue(event, event.startsWith("Logging event: AMWAY_STICKER_DOWNLOAD {")
				&& event.contains("AMWAY_MEMBER=1") && event.contains("AMWAY_STICKER_ID=ID_42"));
	}

	private static String lastMessage(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		assertTrue(tag, logs.size() > 0);
		return logs.get(logs.size() - 1).msg;
	}
}
