/*
 * Sends Google Analytics event hits through one shared tracker. init stores the GoogleAnalytics
 * instance, and the Tracker is built from R.xml.ga_tracker on the first hit. track checks that
 * category and action are present, then sendHit builds the event. If getInstance runs before init,
 * the instance has no GoogleAnalytics, so getTracker stays null and hits are dropped.
 */
package com.alraro.lollicam.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker instance;
	private GoogleAnalytics analytics;
	private Tracker tracker;
	private String tag = "GoogleAnalytics";

	/**
	 * Replaces any existing instance, including one made earlier by getInstance, together with the
	 * tracker it held.
	 */
	public static void init(Context context) {
		instance = new GoogleAnalyticsTracker();
		instance.analytics = GoogleAnalytics.getInstance(context);
	}

	public static GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	/**
	 * Synchronized so that concurrent first hits create a single tracker. It returns null for as
	 * long as analytics is unset.
	 */
	private synchronized Tracker getTracker() {

		if (tracker == null && analytics != null) {
			tracker = analytics.newTracker(R.xml.ga_tracker);
			tracker.enableAdvertisingIdCollection(true);
		}

		return tracker;
	}

	private void sendHit(String category, String action, String label, int value) {

		Tracker t = getTracker();

		if (t != null) {
			HitBuilders.EventBuilder builder;
			builder = new HitBuilders.EventBuilder();
			builder.setCategory(category).setAction(action);

			// Both null and empty labels are left off the hit.
			if (label != null && !label.isEmpty()) {
				builder.setLabel(label);
			}

			// Zero is treated as "no value"; Analytics always passes 0.
			if (value != 0) {
				builder.setValue(value);
			}

			t.send(builder.build());

			// With logging on, queued hits are dispatched right away instead of waiting for the
			// periodic dispatch.
			if (SLConfig.isLoggingEnabled()) {
				analytics.dispatchLocalHits();
			}

			if (SLConfig.isLoggingEnabled()) {
				SLLog.logInfo(tag, "category=" + category + ", action=" + action + ", label=" + label + ", value=" + value);
			}
		}
	}

	public void track(String category, String action, String label, int value) {

		if (!isValid(category, action)) {
			return;
		}

		sendHit(category, action, label, value);
	}

	/**
	 * Returns false and prints a stack trace when either argument is null; the exception never
	 * leaves this method.
	 */
	private boolean isValid(String category, String action) {
		try {
			if (category != null && action != null)
				return true;

			throw new Exception("GA, category or action is NULL");

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
