/*
 * Base activity that logs each lifecycle callback, tagged with the subclass's getScreenName, and
 * keeps the screen on while its window is shown. getScreenName is called in onCreate before
 * super.onCreate, so it must not rely on state set up during creation.
 */
package com.alraro.lollicam.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.alraro.lollicam.debug.SLLog;

public abstract class SLActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SLLog.logDebug("SLActivity", getScreenName() + ":onCreate");
		super.onCreate(savedInstanceState);
		// The keep-screen-on flag applies to this activity's window only.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		SLLog.logDebug("SLActivity", getScreenName() + ":onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		SLLog.logDebug("SLActivity", getScreenName() + ":onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		SLLog.logDebug("SLActivity", getScreenName() + ":onResume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		SLLog.logDebug("SLActivity", getScreenName() + ":onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		SLLog.logDebug("SLActivity", getScreenName() + ":onStop");
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		SLLog.logDebug("SLActivity", getScreenName() + ":onBackPressed");
		super.onBackPressed();
	}

	/**
	 * Reports whether the activity can still be used, with the same API 17 split as BaseFragment.
	 */
	protected boolean isAlive() {
		if (Build.VERSION.SDK_INT >= 17)
			return !isFinishing() && !isDestroyed();

		return !isFinishing();
	}

	/**
	 * Used in every lifecycle log line, including the one logged before super.onCreate.
	 */
	public abstract String getScreenName();
}
