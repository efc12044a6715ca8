/*
 * Lazily creates one shared wrapper around Firebase Analytics. Event helpers build string maps of
 * parameters, and logEvent copies each map entry into a Bundle before logging it. A call with no
 * parameters is dropped rather than logged.
 */
package com.alraro.lollicam.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseEventTracker {
	private static FirebaseEventTracker instance;
	private FirebaseAnalytics firebase;

	private FirebaseEventTracker(Context context) {
		firebase = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Only the context of the first call is used; context arguments on later calls are ignored.
	 */
	public static FirebaseEventTracker getInstance(Context context) {
		if (instance == null) {
			synchronized (FirebaseEventTracker.class) {
				if (instance == null) {
					instance = new FirebaseEventTracker(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Returns early for a null or empty map, so a parameterless event never reaches Firebase.
	 * Every value goes in as a string parameter.
	 */
	public void logEvent(String event, Map<String, String> properties) {
		if (properties == null || properties.size() == 0) {
			return;
		}

		Bundle params = new Bundle();

		for (String key : properties.keySet()) {
			params.putString(key, properties.get(key));
		}

		firebase.logEvent(event, params);
	}

	public void logSignup(String code) {
		Map<String, String> properties = new HashMap<String, String>();
		// String.valueOf turns a null code into the text "null", so the signup event is still
		// logged with that value.
		properties.put("AMWAY_CODE", String.valueOf(code));
		logEvent("AMWAY_SIGNUP", properties);
	}

	public void logStickerDownload(String stickerId, boolean isMember) {
		Map<String, String> properties = new HashMap<String, String>();
		// The membership flag is sent as "1" or "0". Each of these maps has two entries, so
		// logEvent never drops these events.
		properties.put("AMWAY_MEMBER", isMember ? "1" : "0");
		properties.put("AMWAY_STICKER_ID", stickerId);
		logEvent("AMWAY_STICKER_DOWNLOAD", properties);
	}

	public void logStickerPreviewSave(String stickerId, boolean isMember) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("AMWAY_MEMBER", isMember ? "1" : "0");
		properties.put("AMWAY_STICKER_ID", stickerId);
		logEvent("AMWAY_STICKER_PREVIEW_SAVE", properties);
	}
}
