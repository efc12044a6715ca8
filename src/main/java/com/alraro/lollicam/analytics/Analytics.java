/*
 * Fans each app event out to two back ends: the Google Analytics tracker and Firebase Analytics.
 * init must run before any send call, because sendLabeledEvent reads the Firebase instance that
 * init stores. The convenience senders all funnel into sendLabeledEvent with a null label or a
 * false flag.
 */
package com.alraro.lollicam.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class Analytics {

	private static final String tag = "a";

	/**
	 * Set only by init; it stays null until init has run.
	 */
	private static FirebaseAnalytics firebase;

	public static void init(Application application, Context context) {
		GoogleAnalyticsTracker.init(context);
		firebase = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * The category reaches only Google Analytics, while Firebase logs an event named after the
	 * action, with the label under "Label". The sticker flag appears only in the debug log line.
	 */
	public static void sendLabeledEvent(String category, String action, String label, boolean sticker) {
		if (SLConfig.isLoggingEnabled()) {
			SLLog.logDebug(tag, "sendAnalyticsEvent " + category + " " + action + " " + label + " " + sticker);
		}

		// Passing 0 as the value makes sendHit leave the value unset on the hit.
		GoogleAnalyticsTracker.getInstance().track(category, action, label, 0);

		Bundle params = new Bundle();
		params.putString("Label", label);
		firebase.logEvent(action, params);
	}

	public static void sendEventWithLabel(String category, String action, String label) {
		sendLabeledEvent(category, action, label, false);
	}

	public static void sendEvent(String category, String action) {
		// With a null label, Google Analytics omits the label and the Firebase bundle holds a null
		// string under "Label".
		sendLabeledEvent(category, action, null, false);
	}

	public static void sendFlaggedEvent(String category, String action, boolean sticker) {
		sendLabeledEvent(category, action, null, sticker);
	}

	public static void reset() {

	}
}
